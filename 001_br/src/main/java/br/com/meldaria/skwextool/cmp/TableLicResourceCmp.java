/*
 * Edits a map of LicenseResource objects keyed by id, plus a default module number, inside one SWT
 * composite. A sortable two-column table shows the map's values, and a list beside it shows the
 * optionals of whichever row is selected. The add, remove and double-click handlers change the map
 * and then call refresh(), which gives the table resources.values() again. The optional handlers
 * instead change the selected resource's optionals collection in place and reload the list from a
 * fresh array. A caller that swaps the map with setResources must call refresh() afterwards for
 * the table to show it.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.pkgextension.LicenseResource;
import br.com.meldaria.skwextool.ImgMgr;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class TableLicResourceCmp extends Composite {
	/**
	 * Keyed by each resource's id, so adding a resource whose id already exists replaces the
	 * earlier entry instead of adding a second row.
	 */
	private Map<String,LicenseResource> resources;
	private Text txdefaultLicModule;
	
	private TableViewer tvResources;
	/**
	 * Shared by the table viewer and both column header listeners; a header click changes its
	 * column and direction before the viewer re-sorts.
	 */
	private TabViewerComparator tabComparator;
	private ListViewer lsOpcionais;
	private Button btnNewMod;
	private Button btnDelMod;
	private Button btnNewOpc;
	private Button btnDelOpc;

	private static final int COL_ID = 0;
	private static final int COL_MODULE = 1;

	/**
	 * Empty input given to the optionals list when no table row is selected, so the list is
	 * cleared instead of keeping the previous row's values.
	 */
	private static final String[] ARRAY_INPUT_VAZIO = new String[0];
	
	TableLicResourceCmp(Composite parent) {
		super(parent, SWT.NONE);
		
		// Seven columns match the top row: a label, the text, add and remove for resources, a
		// label, and add and remove for optionals. Below it the table spans 4 and the list spans
		// 3, again 7 in all.
		this.setLayout(new GridLayout(7,false));
		
		Label lb = new Label(this,SWT.NONE);
		lb.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		lb.setText("Módulo Padrão: ");
		
		txdefaultLicModule = new Text(this,SWT.BORDER);
		txdefaultLicModule.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		ExtToolUtils.addNumberVerifiyListener(txdefaultLicModule);
		
		this.resources = new HashMap<String, LicenseResource>();
		
		btnNewMod = new Button(this,SWT.NONE);
		btnNewMod.setImage(ImgMgr.getImage("add.gif"));
		btnNewMod.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false));
		btnNewMod.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				EditLicenseResourceDialog dialog = new EditLicenseResourceDialog(getShell());
				dialog.open();
				LicenseResource resource = dialog.getLicenseResource();
				if (resource != null) {
					// The map is the only store; refresh() rebuilds the table from its values, so
					// a new resource appears only after this put.
					TableLicResourceCmp.this.resources.put(resource.getId(),resource);
					refresh();
				}
			}
		});
		
		btnDelMod = new Button(this,SWT.NONE);
		btnDelMod.setImage(ImgMgr.getImage("remove.gif"));
		// Only this button grabs extra horizontal space, which pushes the optionals label and its
		// buttons toward the right end of the row.
		btnDelMod.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,true,false));
		btnDelMod.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				IStructuredSelection sel = (IStructuredSelection) tvResources.getSelection();
				// The table is SWT.SINGLE, so at most one row is selected; an empty selection
				// yields null and nothing is removed.
				LicenseResource resource = (LicenseResource) sel.getFirstElement();
				if (resource != null) {
					TableLicResourceCmp.this.resources.remove(resource.getId());
					refresh();
				}
			}
		});

		lb = new Label(this,SWT.NONE);
		lb.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));
		lb.setText("Opcionais:");

		btnNewOpc = new Button(this,SWT.NONE);
		btnNewOpc.setImage(ImgMgr.getImage("add.gif"));
		btnNewOpc.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false));
		btnNewOpc.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				LicenseResource resource = getSelectedResource();
				
				if (resource == null) {
					MessageDialog.openWarning(getShell(), "Selecione um controle!", "Selecione o controle para adicionar um novo opcional.");
					return;
				}
				
				EditOpcionalLicenseResourceDialog dialog = new EditOpcionalLicenseResourceDialog(getShell());
				dialog.open(resource.getId(),null);
				BigDecimal opcional = dialog.getOpcional();
				if (opcional == null) return;
				// The resource's own collection is changed in place, so the map entry sees the new
				// optional without another put.
				resource.getOptionals().add(opcional);
				// The list's input is an array copied from the collection at this moment, so it is
				// set again after each change.
				lsOpcionais.setInput(resource.getOptionals().toArray());
				lsOpcionais.refresh();
				
			}
		});
		
		btnDelOpc = new Button(this,SWT.NONE);
		btnDelOpc.setImage(ImgMgr.getImage("remove.gif"));
		btnDelOpc.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false));
		btnDelOpc.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				LicenseResource resource = getSelectedResource();
				if (resource == null) return;
				// The list is SWT.SINGLE, so the first element is the only selected optional; null
				// means none is selected.
				BigDecimal opcional = (BigDecimal) ((IStructuredSelection) lsOpcionais.getSelection()).getFirstElement();
				if (opcional == null) return;
				
				// remove() returns false when the value is not in the collection, and the list is
				// then left as it is.
				if (resource.getOptionals().remove(opcional)) {
					lsOpcionais.setInput(resource.getOptionals().toArray());
					lsOpcionais.refresh();					
				}
				
			}
		});
		
		tabComparator = new TabViewerComparator();
		tvResources = new TableViewer(this,SWT.FULL_SELECTION|SWT.SINGLE|SWT.BORDER);
		tvResources.setComparator(tabComparator);
		tvResources.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				LicenseResource resource = getSelectedResource();
				if (resource == null) return;
				
				EditLicenseResourceDialog dialog = new EditLicenseResourceDialog(getShell());
				dialog.setLicenseResource(resource);
				dialog.open();
				LicenseResource resourceNew = dialog.getLicenseResource();
				if (resourceNew != null) {
					// The old key is removed before the id changes; changing the id first would
					// leave the object stored under its previous key as well. If the new id
					// belongs to another resource, the put below replaces that entry.
					TableLicResourceCmp.this.resources.remove(resource.getId());
					// The existing object is updated rather than replaced, so its optionals are
					// kept; only id and module are copied from the dialog's result.
					resource.setId(resourceNew.getId());
					resource.setModule(resourceNew.getModule());
					TableLicResourceCmp.this.resources.put(resource.getId(),resource);
					refresh();
				}
				
			}
		});
		
		TableViewerColumn tabVCol = new TableViewerColumn(tvResources, SWT.NONE);
		tabVCol.getColumn().setText("Identificador");
		tabVCol.getColumn().setWidth(400);
		tabVCol.getColumn().setResizable(true);
		tabVCol.getColumn().setMoveable(true);
		// Each header gets its own listener carrying the column constant that the comparator
		// switches on.
		tabVCol.getColumn().addSelectionListener(getColumnAdapter(tabVCol.getColumn(), COL_ID));

		tabVCol = new TableViewerColumn(tvResources, SWT.NONE);
		tabVCol.getColumn().setText("Módulo");
		tabVCol.getColumn().setWidth(150);
		tabVCol.getColumn().setResizable(true);
		tabVCol.getColumn().setMoveable(true);
		tabVCol.getColumn().addSelectionListener(getColumnAdapter(tabVCol.getColumn(), COL_MODULE));

		Table table = tvResources.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		tvResources.setContentProvider(new ContentProvider());
		tvResources.setLabelProvider(new LabelProv());
		
		table.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,1));
		
		this.lsOpcionais = new ListViewer(this,SWT.SINGLE);
		this.lsOpcionais.getList().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,3,1));
		this.lsOpcionais.setContentProvider(new GenericContentProvider());
		
		tvResources.addSelectionChangedListener(new ISelectionChangedListener() {			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) tvResources.getSelection();
				LicenseResource resource = (LicenseResource) selection.getFirstElement(); 
				if (resource == null) {
					lsOpcionais.setInput(ARRAY_INPUT_VAZIO);
				} else {
					lsOpcionais.setInput(resource.getOptionals().toArray());
				}
				lsOpcionais.refresh();				
			}
		});
		
		// Gives the table its first input, the values of the still empty map.
		refresh();
	}

	/**
	 * Returns the single selected row, or null when nothing is selected; the button and
	 * double-click handlers stop early on that null.
	 */
	public LicenseResource getSelectedResource() {
		IStructuredSelection sel = (IStructuredSelection) tvResources.getSelection();
		return (LicenseResource) sel.getFirstElement();
	}
	
	public void refresh() {
		// ContentProvider casts this input to a Collection and copies it to an array, so the rows
		// are the map's values as of this call.
		tvResources.setInput(resources.values());
		tvResources.refresh();
	}
	
	public Map<String, LicenseResource> getResources() {
		return resources;
	}

	/**
	 * Only swaps the reference; the table keeps showing the old values until refresh() is called.
	 */
	public void setResources(Map<String, LicenseResource> resources) {
		this.resources = resources;
	}

	public String getDefaultModule() {
		return txdefaultLicModule.getText();
	}

	public void setDefaultModule(String module) {
		// A null module leaves the text as it was.
		if (module != null) {
			txdefaultLicModule.setText(module);	
		}
	}

	/**
	 * A header click tells the comparator the column, then shows the resulting direction as that
	 * header's sort arrow and re-sorts. Example: the comparator starts on COL_ID descending, so a
	 * first click on Identificador flips it to ascending (SWT.UP), while a first click on Módulo
	 * selects that column descending (SWT.DOWN).
	 */
	private SelectionAdapter getColumnAdapter(TableColumn column, final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tabComparator.setColumn(index);
				int direction = tabComparator.getDirection();
				tvResources.getTable().setSortDirection(direction);
				tvResources.getTable().setSortColumn(column);
				tvResources.refresh();
				
			}
		};
		
		return selectionAdapter;
	}
	
	public class TabViewerComparator extends ViewerComparator {
		/**
		 * Propriedade a ser comparada do objeto.
		 */
	    private int propertyIndex;
	    
	    /**
	     * Ordem decrescente.
	     */
	    private static final int DESCENDING = 1;
	    
	    /**
	     * Direcao da ordenacao. Comeca na ordem decrescente
	     */
	    private int direction = DESCENDING;
	
	    /**
	     * Inicializa o Comparator com a primeira coluna
	     */
	    public TabViewerComparator() {
	        //Inicia a propriedade com a primeira coluna.
	        this.propertyIndex = COL_ID;
	        //comeca na ordem decrescente
	        direction = DESCENDING;
	    }
	
	    /**
	     * Direcao da ordenacao no formato do SWT.
	     * @return SWT.DOWN se decrescente, SWT.UP caso contrario
	     */
	    public int getDirection() {
	      return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	      		
	    }
	  
	    /**
	     * Define a propriedade a ser comparada (sortable).
	     */
	    public void setColumn(int column) {
	        // direction is either 1 (DESCENDING) or 0, so 1 - direction toggles between them: 1
	        // becomes 0 and 0 becomes 1.
	        if (column == this.propertyIndex) {
	            // Muda a ordenacao da coluna.
	            direction = 1 - direction;
	        } else {
	            // define a nova coluna
	            this.propertyIndex = column;
	            // A newly chosen column always starts descending, whatever the previous column's
	            // direction was.
	            direction = DESCENDING;
	        }
	    }
	
	    private String normalize(String s) {
	    	 
	    	// Values that StringUtils.getEmptyAsNull turns into null compare as an empty string;
	    	// the rest are upper-cased so letter case does not affect the order.
	    	if (StringUtils.getEmptyAsNull(s) == null) {
	    		return "";
	    	}else{
	    		return s.toUpperCase();
	    	}
	    }
	
	    private int compareString(String s1, String s2) {
	        if (direction == DESCENDING) {
	            // Descending swaps the arguments instead of negating the result. Example: ids "b"
	            // and "a" give "A".compareTo("B"), a negative value, so "b" is placed first.
	            return normalize(s2).compareTo(normalize(s1));
	        } else {
	            return normalize(s1).compareTo(normalize(s2));
	        }
	    }
	    
		/**
		 * Comparacao entre as propriedade inteiras.
		 * 
		 * @param b1
		 * @param b2
		 * @return um numero negativo, zero ou positvo e indicao a comparacao.
		 */
		private int compareBigDecimal(BigDecimal b1, BigDecimal b2) {

			if (b1 == null && b2 == null) return 0;
			
			// A null module sorts before every number when descending and after every number when
			// ascending.
			if (b1 == null) {
				return direction == DESCENDING ? -1 : 1;
			}
			
			if (b2 == null) {			
				return direction == DESCENDING ? 1 : -1;
			}
			
			// Only the int parts are compared, so 2.2 and 2.7 count as equal. Example, descending:
			// 5 against 3 takes the greater branch and returns -1, placing 5 first.
			if (b1.intValue() == b2.intValue()) {
				return 0;
			} else if (b1.intValue() > b2.intValue()) {
				return direction == DESCENDING ? -1 : 1;
			}
			return direction == DESCENDING ? 1 : -1;
		}
	    /**
	     * Compara as propriedades
	     */
	    public int compare(Viewer viewer, Object o1, Object o2) {
	        LicenseResource lR1 = (LicenseResource) o1;
	        LicenseResource lR2 = (LicenseResource) o2;
	        int rc = 0;
	        // Only the two column constants have a case; any other index leaves rc at 0, so all
	        // rows count as equal and the negation below keeps it 0.
	        switch (propertyIndex) {
	        	case COL_ID:
	        		return compareString(lR1.getId(), lR2.getId());
				case COL_MODULE:
					return compareBigDecimal(lR1.getModule(), lR2.getModule());
	            default:
	                rc = 0;
	        }
	        
	        /* If descending order, flip the direction*/
	        if (direction == DESCENDING) {
	            rc = -rc;
	        }
	        
	        return rc;
	    }
	}
	
	private class LabelProv implements ITableLabelProvider {
	
		@Override
		public void addListener(ILabelProviderListener listener) {}
	
		@Override
		public void dispose() {}
	
		@Override
		public boolean isLabelProperty(Object obj, String label) {return false;}
	
		@Override
		public void removeListener(ILabelProviderListener listener) {}
	
		@Override
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	
		@Override
		public String getColumnText(Object obj, int index) {
			// Text for each cell comes from the resource's id or module, with
			// StringUtils.getNullAsEmpty as the fallback; getColumnImage returns null, so no icons
			// are drawn.
			LicenseResource resource = (LicenseResource) obj;
			switch (index) {
				case COL_ID:
					return StringUtils.getNullAsEmpty(resource.getId());
				case COL_MODULE:
					return StringUtils.getNullAsEmpty(resource.getModule());
				default:
					break;
			}
	        		
			return "";
		}
	}
	
	private class ContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object input) {
			// The input must be a Collection, as refresh() passes the map's values; any other
			// input type fails this cast.
			return ((Collection<?>)input).toArray();
		}

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
	
	
}
