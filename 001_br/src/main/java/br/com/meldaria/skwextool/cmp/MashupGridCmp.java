/*
 * Shows mashups in a sortable two-column table (URL, description) and owns the map that holds
 * them, keyed by URL. Every mutator changes the map and then calls refresh, which hands the viewer
 * a fresh array of the map's values; ContentProvider relies on that input being an Object[].
 * LabelProv picks each column's text, and MashupViewerComparator orders rows by the column whose
 * header was clicked last, toggling direction on repeated clicks. Callers read and replace the
 * same map object through getMashups and setMashups.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skwextool.Mashup;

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

public class MashupGridCmp extends Composite {

	private static final int COL_URL = 0;
	private static final int COL_DESCR = 1;	

	/**
	 * A TreeMap until setMashups replaces it with whatever map the caller passes; getMashups
	 * exposes this instance directly.
	 */
	private Map<String, Mashup> mashups = new TreeMap<String, Mashup>();
	private TableViewer tvMashups;
	private Table table;	
	private MashupViewerComparator tabViewComparator;
	
	public MashupGridCmp(Composite parent) {
		super(parent, SWT.None);
		setLayout(new FillLayout());

		this.tabViewComparator = new MashupViewerComparator();

		this.tvMashups = new TableViewer(this, SWT.FULL_SELECTION | SWT.SINGLE);
		this.tvMashups.setContentProvider(new ContentProvider());
		this.tvMashups.setComparator(this.tabViewComparator);

		//Url do mashup
		TableViewerColumn colUrl = new TableViewerColumn(this.tvMashups, SWT.BORDER);
		colUrl.getColumn().setText("URL do Mashup");
		colUrl.getColumn().setWidth(600);
		colUrl.getColumn().setResizable(true);
		colUrl.getColumn().setMoveable(true);
		colUrl.getColumn().addSelectionListener(this.getColumnAdapter(colUrl.getColumn(), COL_URL));
		
		//Descrição do mashup
		TableViewerColumn colDescr = new TableViewerColumn(this.tvMashups, SWT.BORDER);
		colDescr.getColumn().setText("Descrição");
		colDescr.getColumn().setWidth(300);
		colDescr.getColumn().setResizable(true);
		colDescr.getColumn().setMoveable(true);
		colDescr.getColumn().addSelectionListener(this.getColumnAdapter(colDescr.getColumn(), COL_DESCR));

		this.table = this.tvMashups.getTable();
		this.table.setHeaderVisible(true);
		this.table.setLinesVisible(true);
		this.tvMashups.setContentProvider(new ContentProvider());
		this.tvMashups.setLabelProvider(new LabelProv());
		// The comparator already starts on column 0, so this call toggles its direction from
		// descending to ascending. The first display therefore sorts URLs A to Z, and the first
		// click on the URL header switches to descending.
		this.tabViewComparator.setColumn(COL_URL);
		
		this.refresh();
	}

	private class LabelProv implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			Mashup mashup = (Mashup) element;
			switch (columnIndex) {
				case COL_URL: return mashup.getUrl();
				case COL_DESCR: return mashup.getLabel();
				default: return "";
			}
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {				
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {				
		}		
	}	
	
	/**
	 * Each header click updates the comparator first, then mirrors its column and direction in the
	 * table's sort indicator, then re-sorts through refresh.
	 */
	private SelectionAdapter getColumnAdapter(final TableColumn column, final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MashupGridCmp.this.tabViewComparator.setColumn(index);
				int dir = MashupGridCmp.this.tabViewComparator.getDirection();
				MashupGridCmp.this.tvMashups.getTable().setSortDirection(dir);
				MashupGridCmp.this.tvMashups.getTable().setSortColumn(column);
				MashupGridCmp.this.tvMashups.refresh();
			}
		};
		return selectionAdapter;
	}
	
	private class ContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// The cast holds because refresh always sets an Object[] as the input.
			return (Object[])inputElement;
		}
		@Override
		public void dispose() {
		}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}		
	}
	
	private class MashupViewerComparator extends ViewerComparator {

		private int propertyIndex;
		/**
		 * direction holds 1 for descending and 0 for ascending; setColumn flips it with 1 -
		 * direction.
		 */
		private static final int DESCENDING = 1;
		private int direction = DESCENDING;

		public MashupViewerComparator() {
			this.propertyIndex = 0;
			direction = DESCENDING;
		}

		/**
		 * Maps the internal flag to the SWT arrow constant: 1 gives SWT.DOWN and 0 gives SWT.UP.
		 */
		public int getDirection() {
			return direction == 1 ? SWT.DOWN : SWT.UP;
		}

		/**
		 * Clicking the current column toggles direction, and choosing another column starts
		 * descending. For example, with URL ascending (0), a URL click gives 1, and a later
		 * Descrição click gives column 1 with direction 1.
		 */
		public void setColumn(int column) {
			if (column == this.propertyIndex) {
				this.direction = 1 - this.direction;
			} else {
				this.propertyIndex = column;
				this.direction = DESCENDING;
			}
		}

		/**
		 * Input that StringUtils.getEmptyAsNull treats as empty becomes "", and everything else is
		 * upper-cased so sorting ignores letter case; for example, "abc" and "ABD" compare as ABC
		 * before ABD.
		 */
		private String normalize(String s) {
			if (StringUtils.getEmptyAsNull(s) == null) {
				return "";
			}

			return s.toUpperCase();
		}

		/**
		 * Descending swaps the arguments instead of negating the result.
		 */
		private int compareString(String s1, String s2) {
			if (this.direction == DESCENDING) {
				return normalize(s2).compareTo(normalize(s1));
			} else {
				return normalize(s1).compareTo(normalize(s2));
			}
		}		

		@Override
		public int compare(Viewer viewer, Object o1, Object o2) {
			Mashup m1 = (Mashup) o1;
			Mashup m2 = (Mashup) o2;
			int rc = 0;
			switch (this.propertyIndex) {
				case COL_URL:
					return compareString(m1.getUrl(), m2.getUrl());
				case COL_DESCR:
					return compareString(m1.getLabel(), m2.getLabel());
				default:
					rc = 0;
			}

			// If descending order, flip the direction
			if (this.direction == DESCENDING) {
				rc = -rc;
			}

			return rc;
		}
	}

	/**
	 * SWT.SINGLE allows at most one selected row, so the first element is the whole selection; the
	 * result is null when nothing is selected.
	 */
	public Mashup getSelectedItem() {
		IStructuredSelection sel = (IStructuredSelection) this.tvMashups.getSelection();
		return (Mashup) sel.getFirstElement();
	}

	/**
	 * Passes a snapshot array of the map's values, so later map changes appear only after another
	 * refresh; a null map shows an empty table.
	 */
	public void refresh() {
		if (this.mashups != null) {
			this.tvMashups.setInput(this.mashups.values().toArray());
		} else {
			this.tvMashups.setInput(new Object[0]);
		}
		
		this.tvMashups.refresh();
	}

	public TableViewer getTableViewer() {
		return tvMashups;
	}

	public Map<String, Mashup> getMashups() {
		return mashups;
	}

	public void setMashups(Map<String, Mashup> mashups) {
		this.mashups = mashups;
		refresh();
	}

	/**
	 * put replaces any entry that already has the same URL.
	 */
	public void addMashup(Mashup mashup) {
		this.mashups.put(mashup.getUrl(), mashup);
		refresh();
	}

	/**
	 * Removes by URL, so whatever entry holds that URL is removed, not only this same object.
	 */
	public void removeMashup(Mashup selected) {
		this.mashups.remove(selected.getUrl());
		refresh();		
	}

	/**
	 * Does nothing when no row is selected.
	 */
	public void removeMashup() {
		Mashup selected = this.getSelectedItem();
		if (selected != null) {
			this.removeMashup(selected);
		}
	}
	
}
