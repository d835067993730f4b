/*
 * Shows a map of SkWExtDBScript rows in a single-selection SWT table with seven columns, and sorts
 * them when the user clicks a header. setScripts and refresh pass the map's values to the viewer
 * as an Object[], which ContentProvider passes through unchanged and LabelProv turns into cell
 * text by column index. Each header's listener tells the shared DBScriptViewerComparator which
 * column was clicked, sets the header's sort arrow from its direction and refreshes, so the viewer
 * re-sorts through compare. The column index constants tie together the constructor's column
 * order, the label switch and the comparator switch.
 */
package br.com.meldaria.skwextool.cmp;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ScriptGrid extends Composite {

	/**
	 * Column indexes must match the order in which the constructor creates the columns. SWT
	 * numbers columns by creation order even after the user drags them, and both the label switch
	 * and the comparator switch rely on these indexes.
	 */
	private final static int COL_ID = 0;
	private final static int COL_ORDEM = 1;
	private final static int COL_OBJETO = 2;
	private final static int COL_TABELA = 3;
	private final static int COL_TIPO = 4;
	private final static int COL_EXECUTAR = 5;
	private final static int COL_OBSERVACAO = 6;

	private TableViewer tabView;
	private Table tableScripts;
	/**
	 * One comparator serves every column, and its propertyIndex and direction are the only sort
	 * state shared by all header listeners.
	 */
	private DBScriptViewerComparator tabViewComparator;

	/**
	 * Starts as an empty TreeMap, so before setScripts is called getNextOrdem gives 1 and refresh
	 * shows no rows.
	 */
	private Map<Integer, SkWExtDBScript> scripts = new TreeMap<>();

	public ScriptGrid(Composite parent) {
		super(parent, SWT.NONE);
		this.setLayout(new FillLayout());
		
		tabViewComparator = new DBScriptViewerComparator();

		tabView = new TableViewer(this, SWT.SINGLE | SWT.FULL_SELECTION);
		tabView.setComparator(this.tabViewComparator);
		
		TableViewerColumn colId = new TableViewerColumn(tabView, SWT.NONE);
		colId.getColumn().setText("ID");
		colId.getColumn().setWidth(50);
		colId.getColumn().setResizable(true);
		colId.getColumn().setMoveable(true);
		colId.getColumn().addSelectionListener( getColumnAdapter(colId.getColumn(), COL_ID));
		
		TableViewerColumn colOrdem = new TableViewerColumn(tabView, SWT.NONE);
		colOrdem.getColumn().setText("Ordem");
		colOrdem.getColumn().setWidth(80);
		colOrdem.getColumn().setResizable(true);
		colOrdem.getColumn().setMoveable(true);
		colOrdem.getColumn().addSelectionListener( getColumnAdapter(colOrdem.getColumn(), COL_ORDEM));

		TableViewerColumn colObjeto = new TableViewerColumn(tabView, SWT.NONE);
		colObjeto.getColumn().setText("Nome Objeto");
		colObjeto.getColumn().setWidth(200);
		colObjeto.getColumn().setResizable(true);
		colObjeto.getColumn().setMoveable(true);
		colObjeto.getColumn().addSelectionListener( getColumnAdapter(colObjeto.getColumn(), COL_OBJETO));
		
		
		TableViewerColumn colNomeTab = new TableViewerColumn(tabView, SWT.NONE);
		colNomeTab.getColumn().setText("Tabela");
		colNomeTab.getColumn().setWidth(250);
		colNomeTab.getColumn().setResizable(true);
		colNomeTab.getColumn().setMoveable(true);
		colNomeTab.getColumn().addSelectionListener( getColumnAdapter(colNomeTab.getColumn(), COL_TABELA));
		
		TableViewerColumn colTipo = new TableViewerColumn(tabView, SWT.NONE);
		colTipo.getColumn().setText("Tipo");
		colTipo.getColumn().setWidth(200);
		colTipo.getColumn().setResizable(true);
		colTipo.getColumn().setMoveable(true);
		colTipo.getColumn().addSelectionListener( getColumnAdapter(colTipo.getColumn(), COL_TIPO));

		TableViewerColumn colExecutar = new TableViewerColumn(tabView, SWT.NONE);
		colExecutar.getColumn().setText("Executar");
		colExecutar.getColumn().setWidth(150);
		colExecutar.getColumn().setResizable(true);
		colExecutar.getColumn().setMoveable(true);
		colExecutar.getColumn().addSelectionListener( getColumnAdapter(colExecutar.getColumn(), COL_EXECUTAR));
		
		TableViewerColumn colObservacao = new TableViewerColumn(tabView, SWT.NONE);
		colObservacao.getColumn().setText("Observação");
		colObservacao.getColumn().setWidth(150);
		colObservacao.getColumn().setResizable(true);
		colObservacao.getColumn().setMoveable(true);
		colObservacao.getColumn().addSelectionListener( getColumnAdapter(colObservacao.getColumn(), COL_OBSERVACAO));

		tableScripts = tabView.getTable();
		tableScripts.setHeaderVisible(true);
		tableScripts.setLinesVisible(true);

		tabView.setContentProvider(new ContentProvider());
		tabView.setLabelProvider(new LabelProv());

		// Marca a coluna ID como coluna de ordenação inicial
		tabView.getTable().setSortDirection(tabViewComparator.getDirection());
		tabView.getTable().setSortColumn(tabView.getTable().getColumn(COL_ID));
	
		tabView.refresh();
	}

	// This class provides the content for the table
	private class ContentProvider implements IStructuredContentProvider {
		/**
		 * Expects the input to be the Object[] built in refresh; any other input type fails this
		 * cast.
		 */
		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	// This class provides the labels for the table
	private class LabelProv implements ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			// Rows need a non-null id and ordem because toString is called on them directly; the
			// text columns go through StringUtils.getNullAsEmpty.
			SkWExtDBScript dbs = (SkWExtDBScript) element;
			switch (columnIndex) {
			case COL_ID:
				return dbs.getId().toString();
			case COL_ORDEM:
				return dbs.getOrdem().toString();
			case COL_OBJETO:
				return StringUtils.getNullAsEmpty( dbs.getNomeObj() );
			case COL_TABELA:
				return StringUtils.getNullAsEmpty( dbs.getNomeTab() );
			case COL_TIPO:
				return StringUtils.getNullAsEmpty( dbs.getTipo() );
			case COL_EXECUTAR:
				return StringUtils.getNullAsEmpty( dbs.getExecutar() );
			case COL_OBSERVACAO:
				return StringUtils.getNullAsEmpty( dbs.getObservacao() );
			}

			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}
	}

	/**
	 * Builds the header click listener for one column. setColumn runs first because it may flip
	 * the direction that getDirection then reads, and refresh re-runs the comparator so the rows
	 * follow the new order. Example: with ID ascending, clicking ID flips it to descending with a
	 * down arrow, while clicking Tabela switches to Tabela descending.
	 */
	private SelectionAdapter getColumnAdapter(final TableColumn column, final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tabViewComparator.setColumn(index);
				int dir = tabViewComparator.getDirection();
				
				tabView.getTable().setSortDirection(dir);
				tabView.getTable().setSortColumn(column);
				
				tabView.refresh();
			}
		};
		
		return selectionAdapter;
	}

	// Esta classe faz o compare das colunas da tabela
	private class DBScriptViewerComparator extends ViewerComparator {
		private int propertyIndex;
		/**
		 * These two values only mark the direction; the compare helpers swap their operands for
		 * descending instead of multiplying by them.
		 */
		private static final int DESCENDING = 1;
		private static final int ASCENDING = -1;
		private int direction = DESCENDING;

		/**
		 * Starts on the ID column ascending, which the ScriptGrid constructor shows as an up arrow
		 * on ID.
		 */
		public DBScriptViewerComparator() {
			this.propertyIndex = 0;
			direction = ASCENDING;
		}

		public int getDirection() {
			return direction == DESCENDING ? SWT.DOWN : SWT.UP;
		}

		public void setColumn(int column) {
			if (column == this.propertyIndex) { // Same column as last sort; toggle the direction
				direction = (direction == DESCENDING) ? ASCENDING : DESCENDING;
			} else {
				// New column; do a descending sort
				this.propertyIndex = column;
				direction = DESCENDING;
			}
		}
		
		/**
		 * Values that StringUtils.getEmptyAsNull maps to null sort as an empty string, ahead of
		 * any text when ascending. All other values are upper-cased so letter case does not change
		 * the order; for example "abc" sorts before "ABD".
		 */
		private String normalize(String s) {
			if( StringUtils.getEmptyAsNull(s) == null )
				return "";
			
			return s.toUpperCase();
		}
		
		private int compareString(String s1, String s2) {
			if (direction == DESCENDING)
				return normalize(s2).compareTo( normalize(s1) );
			else
				return normalize(s1).compareTo( normalize(s2) );
		}
		
		/**
		 * Both values must be non-null because Integer.compareTo is called on them directly.
		 * Descending swaps the operands, so ids 2 and 5 compare as 5 against 2, which puts 5
		 * first.
		 */
		private int compareInteger(Integer s1, Integer s2) {
			if (direction == DESCENDING)
				return s2.compareTo(s1);
			else
				return s1.compareTo(s2);
		}

		@Override
		public int compare(Viewer viewer, Object o1, Object o2) {

			SkWExtDBScript s1 = (SkWExtDBScript) o1;
			SkWExtDBScript s2 = (SkWExtDBScript) o2;

			int rc = 0;
			
			// Any column without a case here compares every pair as equal.
			switch (this.propertyIndex) {
			case COL_ID:
				return this.compareInteger(s1.getId(), s2.getId());

			case COL_ORDEM:
				return this.compareInteger(s1.getOrdem(), s2.getOrdem());
				
			case COL_OBJETO:
				return this.compareString(s1.getNomeObj(), s2.getNomeObj());
				
			case COL_TABELA:
				return this.compareString(s1.getNomeTab(), s2.getNomeTab());

			case COL_TIPO:
				return this.compareString(s1.getTipo(), s2.getTipo());
				
			case COL_EXECUTAR:
				return this.compareString(s1.getExecutar(), s2.getExecutar());

			case COL_OBSERVACAO:
				return this.compareString(s1.getObservacao(), s2.getObservacao());

			default:
				rc = 0;
			}

			// If descending order, flip the direction
			if (direction == DESCENDING) {
				rc = -rc;
			}
			return rc;
		}
	}
	
	/**
	 * Returns the selected row, or null when nothing is selected, since getFirstElement gives null
	 * on an empty selection; SWT.SINGLE allows at most one selected row.
	 */
	public SkWExtDBScript getSelectedItem() {
		IStructuredSelection sel = (IStructuredSelection) this.tabView.getSelection();
		return (SkWExtDBScript) sel.getFirstElement();		
	}
	
	/**
	 * The grid keeps the given map itself, so later changes to that map show after the next
	 * refresh.
	 */
	public void setScripts(Map<Integer, SkWExtDBScript> scripts) {
		this.scripts = scripts;
		this.refresh();
	}
	
	/**
	 * Re-reads the whole map on each call, and a null map yields an empty table. Row order comes
	 * from the comparator, not from the map's key order.
	 */
	public void refresh() {
		if(scripts != null)
			tabView.setInput(scripts.values().toArray());
		else
			tabView.setInput(new Object[0]);
	}
	
	public TableViewer getTableViewer() {
		return tabView;
	}	

	public Map<Integer, SkWExtDBScript> getScripts() {
		return this.scripts;
	}
	
	public void addScriptTerminator() {
	}
	
	/**
	 * Counts entries instead of reading their ordem values, so three scripts give 4 whatever
	 * ordens they hold. The map must be non-null.
	 */
	public int getNextOrdem() {
		return this.scripts.size() + 1;
	}
}
