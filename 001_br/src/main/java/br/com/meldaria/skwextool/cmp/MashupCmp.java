/*
 * Provides the screen for editing a list of mashups, each a URL with a label, and keeps that list
 * in mashups-cfg.xml in the working directory. The constructor builds a toolbar, a MashupFormCmp
 * for editing and a MashupGridCmp listing the entries, then reads the file into the grid. The
 * grid's URL-keyed map is the single store: save and delete change it and then rewrite the whole
 * file, and table selection copies the chosen row into the form. The field current remembers which
 * entry the form is editing, so a save can tell an edit from a new entry. getMashupsElem turns the
 * same map into a ui-mashups element for callers.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skwextool.ImgMgr;
import br.com.meldaria.skwextool.Mashup;
import br.com.meldaria.skwextool.Notificador;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MashupCmp extends Composite {

	private MashupFormCmp mashupForm;
	private MashupGridCmp mashupGrid;
	private Composite contentPanel;
	private Composite topBar;
	private Button btnNew;
	private Button btnSalvar;
	private Button btnDelete;
	
	/**
	 * Entry last picked in the grid or last saved; null means the form holds a new entry. Saving
	 * compares its URL with the form's URL to detect a renamed entry.
	 */
	private Mashup current;

	/**
	 * Relative path, so it resolves against the process working directory; it is read once in the
	 * constructor and fully rewritten on each save or delete.
	 */
	private static final File MASHUP_CFG_FILE = new File("mashups-cfg.xml");		
	
	public MashupCmp(Composite parent) {
		super(parent, SWT.None);
		setLayout(new GridLayout(1, true));
		
		this.topBar = new Composite(this, SWT.None);
		this.topBar.setLayout(new GridLayout(7, false));
		this.topBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// Empty label that takes the extra width, pushing the three buttons to the right edge of
		// the top bar.
		Label lb = new Label(this.topBar, SWT.None);
		lb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		this.btnNew = new Button(this.topBar, SWT.None);
		this.btnNew.setToolTipText("Novo Script");
        this.btnNew.setImage(ImgMgr.getImage("scriptAdd.png"));
        this.btnNew.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		this.btnNew.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Clearing current makes the next save add a new entry instead of replacing the
				// one last selected.
				current = null;
				mashupForm.novo();
			}
		});       
        
		this.btnSalvar = new Button(this.topBar, SWT.None);
		this.btnSalvar.setToolTipText("Salvar Script");
        this.btnSalvar.setImage(ImgMgr.getImage("scriptSave.png"));
        this.btnSalvar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		this.btnSalvar.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					// validateForm throws IllegalArgumentException on an empty field; the first
					// catch shows it as a warning and nothing is stored.
					mashupForm.validateForm();
					Mashup mashup = mashupForm.asMashup();
					// The grid map is keyed by URL, so when an edited entry's URL changed, the old
					// key must be removed first or both entries would remain. For example, editing
					// URL a to URL b removes key a and then adds key b. With the same URL, or with
					// a new entry whose URL already exists, the put in addMashup replaces the old
					// value.
					if (current != null && !current.getUrl().equals(mashup.getUrl())) {
						mashupGrid.removeMashup(current);
					}
					mashupGrid.addMashup(mashup);
					// saveMashups reports its own failures, so the catch below only sees errors
					// from the form or grid.
					saveMashups();
					// Later saves treat the stored entry as the one being edited.
					current = mashup;
				} catch (IllegalArgumentException ex) {
					MessageDialog.openWarning(getShell(), "Informações inválidas.", ex.getMessage());
				} catch(Exception e) {
					Notificador.open(getShell(), "Não foi possível salvar as informações!", 
							"Ocorreu uma falha ao tentar salvar Mashup.", e);
				}				
			}
		});   
        
		this.btnDelete = new Button(this.topBar, SWT.None);
		this.btnDelete.setToolTipText("Deletar Script");
        this.btnDelete.setImage(ImgMgr.getImage("scriptDelete.png"));
        this.btnDelete.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		this.btnDelete.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Removes only the selected row and does nothing when there is none; the form is
				// cleared and the file rewritten either way.
				mashupGrid.removeMashup();
				mashupForm.novo();
				saveMashups();
			}
		});     
		
		this.contentPanel = new Composite(this, SWT.None);
		this.contentPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.contentPanel.setLayout(new GridLayout(1, true));
		
		this.mashupForm = new MashupFormCmp(this.contentPanel);
		this.mashupForm.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label rule = new Label(this.contentPanel, SWT.SEPARATOR | SWT.HORIZONTAL);
	    rule.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		this.mashupGrid = new MashupGridCmp(this.contentPanel);
		this.mashupGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Double-click and selection change both copy the selected entry into the form and make it
		// current. An empty selection sets current to null but leaves the form's text as it was.
		final TableViewer tabView = this.mashupGrid.getTableViewer();
		tabView.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent arg0) {
				current = mashupGrid.getSelectedItem();
				if (current != null) {
					mashupForm.setCurrent(current); 
				}
			}
		});

		tabView.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				current = mashupGrid.getSelectedItem();
				if (current != null) {
					mashupForm.setCurrent(current); 
				}				
			}
		});
		
		// Runs after the grid exists, because loading replaces the grid's map.
		loadMashups();
	}
	
	/**
	 * Resets the form and current and redraws the grid from its map; the file is not read again.
	 */
	public void refresh() {
		try {
			this.current = null;
			this.mashupForm.novo();
			this.mashupGrid.refresh();
		} catch(Exception e) {
			Notificador.open(getShell(), "Erro ao criar novo Mashup", 
					"Ocorreu um erro ao tentar incluir um novo Mashup.", e);
		}
	}

	/**
	 * Serialises every entry of the grid's live map as mashup elements with url and label
	 * children, then overwrites the file with pretty-printed XML. The injection context is not
	 * written. Errors are shown in a notification instead of being thrown, and the stream is
	 * closed in finally even when opening or writing fails.
	 */
	private void saveMashups() {
		FileOutputStream fos = null;
		try {
			Element mashupsElem = new Element("mashups");
			for (Mashup m : this.mashupGrid.getMashups().values()) {
				Element mElem = new Element("mashup");
				XMLUtils.addContentElement(mElem, "url", m.getUrl());
				XMLUtils.addContentElement(mElem, "label", m.getLabel());
				mashupsElem.addContent(mElem);
			}

			// The file is opened only after the whole tree is built, so a failure while building
			// leaves the old file untouched.
			fos = new FileOutputStream(MASHUP_CFG_FILE);
		    XMLOutputter xout = new XMLOutputter(Format.getPrettyFormat());
		    xout.output(mashupsElem, fos);
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao salvar Mashup", 
					"Ocorreu um erro ao tentar salvar o Mashup.", e);
		} finally {
			EnvironmentUtil.close(fos);
		}
	}	
	
	@SuppressWarnings("unchecked")
	private void loadMashups() {
		try {
			if (MASHUP_CFG_FILE.exists()) {
				Map<String, Mashup> mashups = new HashMap<String, Mashup>();
				SAXBuilder builder = new SAXBuilder();
				// External entities are never resolved while reading the config file
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Element mashupsElem = builder.build(MASHUP_CFG_FILE).getRootElement();
				List<Element> mList = mashupsElem.getChildren("mashup");
				for (Element elem : mList) {
					Mashup mashup = new Mashup();
					mashup.setUrl(XMLUtils.getRequiredContentChildAsString(elem, "url"));
					mashup.setLabel(XMLUtils.getRequiredContentChildAsString(elem, "label"));
					mashups.put(mashup.getUrl(), mashup);
				}
				
				// Hands over the new HashMap, replacing the grid's map; row order comes from the
				// table's comparator, not from the map.
				this.mashupGrid.setMashups(mashups);
			}
		} catch(Exception e) {
			MessageDialog.openError(getShell(), "Erro ao carregar mashups salvos!", e.getMessage());
		}
	}	
	
	/**
	 * Builds a ui-mashups element with one content child per entry. Each child holds the URL in
	 * resource-url, an injection context that is always Central_Nota whatever the entry, and the
	 * label as a single param named label inside params. The returned element is newly created, so
	 * callers can attach it to their own document.
	 */
	public Element getMashupsElem() {
		Element mashupsElem = new Element("ui-mashups");
		for (Mashup m : this.mashupGrid.getMashups().values()) {
			Element contentElem = new Element("content");
			contentElem.setAttribute("resource-url", m.getUrl());
			contentElem.setAttribute("injection-context", Mashup.InjectionCtx.Central_Nota.getValue());
			
			Element param = new Element("param");
			param.setAttribute("name", "label");
			param.setText(m.getLabel());
			
			Element params = new Element("params");
			params.addContent(param);
			
			contentElem.addContent(params);
			mashupsElem.addContent(contentElem);
		}
		
		return mashupsElem;
	}

}
