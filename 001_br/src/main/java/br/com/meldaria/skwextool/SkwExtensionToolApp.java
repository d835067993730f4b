/*
 * Runs the main desktop window: it settles on a workspace directory, loads the tool's
 * configuration, and then builds a row of toggle buttons over a stacked area holding five panels.
 * When `createContents` runs, it resolves the workspace through `WorkspaceManager`, either the
 * stored default or the one picked in a dialog, and loads `ConfMgr` from it before any widget
 * exists. The face buttons route to `changeFace`, which shows one panel and presses only its
 * button. The save and refresh buttons write the export and config forms and then reload every
 * form in a fixed order. `ApplicationContext` lets a panel read values held by other panels
 * without holding references to them.
 */
package br.com.meldaria.skwextool;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skwextool.cmp.ConfigsCmp;
import br.com.meldaria.skwextool.cmp.DBScriptDAO;
import br.com.meldaria.skwextool.cmp.DSComposite;
import br.com.meldaria.skwextool.cmp.ExportExtInfoCmp;
import br.com.meldaria.skwextool.cmp.MashupCmp;
import br.com.meldaria.skwextool.cmp.ScriptEditorComposite;
import br.com.meldaria.skwextool.cmp.WorkspaceMgrDialog;

import java.io.File;
import java.util.Properties;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jdom.Element;

public class SkwExtensionToolApp extends ApplicationWindow {
	
	/**
	 * A relative path, so the file is resolved against the process working directory.
	 */
	private static final File WORKSPACES_XML = new File("workspaces.xml");
	
	
	// Faces included in the application
	private Composite stackCmp;
	/**
	 * Only its `topControl` is visible inside `stackCmp`; `changeFace` sets it and relays out.
	 */
	private StackLayout layout;
	private DSComposite dsCmp;
	private ScriptEditorComposite scriptCmp;
	private ExportExtInfoCmp exportCmp;
	private ConfigsCmp configsCmp;
	private MashupCmp mashupsCmp;
	
	// Buttons for face control
	private Button btnExportExtAction;
	private Button btnMashupFaceAction;
	private Button btnScriptEditorAction;
	private Button btnDsFaceAction;
	private Button btnConfigFaceAction;
	private Button btnRefreshApp;
	private Button btnSaveConf;
	
	
	/**
	 * Passed to the script editor so it can read the export panel's `getNumOs` value and the
	 * config panel's developer data source; its methods only work once `createContents` has built
	 * those panels.
	 */
	private ApplicationContext context;
	
	/**
	 * Create the application window.
	 */
	public SkwExtensionToolApp() {
		// No parent shell, so this is a top-level window.
		super(null);
		// The toolbar, menu bar and status line must be requested here, before the window is
		// created, for JFace to build them.
		createActions();
		addToolBar(SWT.FLAT | SWT.WRAP);
		addMenuBar();
		addStatusLine();
		this.context = new ApplicationContext();
	}

	/**
	 * Create contents of the application window.
	 * @param parent
	 */
	@Override
	protected Control createContents(Composite parent) {
		
		
		// Setup environment
		WorkspaceManager wksMgr = WorkspaceManager.getInstance();
		// The XML file must be set before `loadWorskpaces` reads it.
		wksMgr.setWorkspaceXml(WORKSPACES_XML);
		File workpaceDir = null;
		try {
			wksMgr.loadWorskpaces();
			// A default stored in the XML file skips the dialog; otherwise the user chooses, and
			// the selection can come back null.
			if(wksMgr.getDefault() != null){
				workpaceDir = wksMgr.getDefault();
			} else {
				WorkspaceMgrDialog workspaceDialog = new WorkspaceMgrDialog(getShell());
				workspaceDialog.open();
				workpaceDir = workspaceDialog.getSelectedWorkspace();
			}
		}catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), "Erro ao ler configurações", "Não foi possível carregar as configurações do diretório da extensão (ext-conf)");
		}
		
		// With no workspace from the file or the dialog, including after a load error, the process
		// exits with status 0 before any widget is built.
		if(workpaceDir == null){
			System.exit(0);
		}
		
		ConfMgr conf = ConfMgr.getInstance();
		// Config load failures are only printed so the window still opens; a later `refresh`
		// reports errors to the user.
		try{
			conf.setWorkspace(workpaceDir);
			conf.load();
		}catch (Exception ignored) {
			ignored.printStackTrace();
		}
		
		
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(new GridLayout(1, true));
		
		Composite buttonBar = new Composite(content, SWT.NONE);
		// Seven buttons sit in one row of this grid.
		GridLayout buttonBarLayout = new GridLayout(8, false);
		buttonBar.setLayout(buttonBarLayout);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		
		btnExportExtAction = new Button(buttonBar, SWT.TOGGLE);
		btnExportExtAction.setImage(ImgMgr.getImage("exportExt.png"));
		btnExportExtAction.setText("Exportação");
		btnExportExtAction.setToolTipText("Configurações da Ferramenta");
		btnExportExtAction.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		
		btnMashupFaceAction = new Button(buttonBar, SWT.TOGGLE);
		btnMashupFaceAction.setImage(ImgMgr.getImage("puzzle.png"));
		btnMashupFaceAction.setText("UI Mashups");
		btnMashupFaceAction.setToolTipText("Componentes personalizados para telas do sistema");
		btnMashupFaceAction.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		btnScriptEditorAction = new Button(buttonBar, SWT.TOGGLE);
		btnScriptEditorAction.setText("Scripts");
		btnScriptEditorAction.setImage(ImgMgr.getImage("editScript.gif"));
		btnScriptEditorAction.setToolTipText("Edição de Scripts de Banco de Dados");
		btnScriptEditorAction.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		
		btnDsFaceAction = new Button(buttonBar, SWT.TOGGLE);
		btnDsFaceAction.setText("DataSources");
		btnDsFaceAction.setImage(ImgMgr.getImage("dbassistant.gif"));
		btnDsFaceAction.setToolTipText("Gerenciar DataSources");
		btnDsFaceAction.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		
		btnConfigFaceAction = new Button(buttonBar, SWT.TOGGLE);
		btnConfigFaceAction.setImage(ImgMgr.getImage("settings.gif"));
		btnConfigFaceAction.setText("Configurações");
		btnConfigFaceAction.setToolTipText("Configurações da Ferramenta");
		btnConfigFaceAction.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		btnSaveConf = new Button(buttonBar, SWT.None);
		btnSaveConf.setImage(ImgMgr.getImage("floppyDisc.gif"));
		btnSaveConf.setToolTipText("Salvar configurações");
		// Grabbing the spare horizontal space pushes the save and refresh buttons to the right end
		// of the bar.
		btnSaveConf.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		
		btnRefreshApp = new Button(buttonBar, SWT.None);
		btnRefreshApp.setImage(ImgMgr.getImage("refresh.gif"));
		btnRefreshApp.setToolTipText("Recarregar Configurações");
		btnRefreshApp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		
		// Holds every panel and is returned as the window contents.
		stackCmp  = new Composite(content, SWT.BORDER);
		stackCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		
		layout = new StackLayout();
		stackCmp.setLayout(layout);
		
		
		// All five panels are children of `stackCmp`, so the `StackLayout` shows just one at a
		// time; only the script editor receives the shared context.
		dsCmp = new DSComposite(stackCmp);
		scriptCmp = new ScriptEditorComposite(stackCmp, context);
		exportCmp = new ExportExtInfoCmp(stackCmp);
		configsCmp = new ConfigsCmp(stackCmp);
		mashupsCmp = new MashupCmp(stackCmp);
		
		// Must run after every button and panel exists, because it attaches listeners to them and
		// calls `refresh`.
		initApp();
		return stackCmp;
	}
	
	/**
	 * Application Initialization
	 */
	private void initApp(){
		
		btnDsFaceAction.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeFace(Face.DataSource);
			}
		});
		
		btnScriptEditorAction.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeFace(Face.Scripts);
			}
		});
		
		btnConfigFaceAction.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeFace(Face.Configs);
			}
		});
		
		btnExportExtAction.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeFace(Face.Export);
			}
		});
		
		// Saving first and then refreshing reloads the forms from what was just written; if a save
		// throws, the refresh is not reached.
		btnSaveConf.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				saveConfigs();
				refresh();
			}
		});
		
		btnRefreshApp.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				refresh();
			}
		});
		
		btnMashupFaceAction.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeFace(Face.Mashup);
			}
		});
		
		// Mashups injector
		DescriptorElemInjector mushInj = new DescriptorElemInjector() {
			@Override
			public void inject(Element extensionRootElem) {
				extensionRootElem.addContent(mashupsCmp.getMashupsElem());
			}
		};
		
		exportCmp.addDescriptorElemInjector(mushInj);
		
		// Starts on the export face, then fills every form from disk.
		changeFace(Face.Export);
		refresh();
	}
	
	
	/**
	 * Order matters: the export form loads first, `ConfMgr` reloads from the workspace, and only
	 * then do the script and config panels refresh, since they read app configs. The first
	 * exception stops the remaining steps and is shown to the user.
	 */
	public void refresh(){
		try {
			exportCmp.loadExportForm();
			ConfMgr.getInstance().load();
			
			// Update forms depending on app configs
			scriptCmp.refresh();
			configsCmp.refresh();
			
		} catch (Exception e) {
			Notificador.open(getParentShell(), "Erro ao carregar configurações", 
					"Não foi possível carregar as configurações do diretório da extensão.", e);
		}
	}
	
	public  void saveConfigs(){
		// Shows a wait cursor during the save; the `finally` block restores the arrow even when a
		// save throws, and the exception still reaches the caller.
		getShell().setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT));
		try{
			exportCmp.saveExportForm();
			configsCmp.saveConfigs();
		}finally{
			getShell().setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
		}
	}

	/**
	 * Create the actions.
	 */
	private void createActions() {
	}

	/**
	 * Create the menu manager.
	 * @return the menu manager
	 */
	@Override
	protected MenuManager createMenuManager() {
		MenuManager menuManager = new MenuManager("menu");
		return menuManager;
	}

	/**
	 * Create the toolbar manager.
	 * @return the toolbar manager
	 */
	@Override
	protected ToolBarManager createToolBarManager(int style) {
		ToolBarManager toolBarManager = new ToolBarManager(style);
		return toolBarManager;
	}

	/**
	 * Create the status line manager.
	 * @return the status line manager
	 */
	@Override
	protected StatusLineManager createStatusLineManager() {
		StatusLineManager statusLineManager = new StatusLineManager();
		return statusLineManager;
	}

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			SkwExtensionToolApp window = new SkwExtensionToolApp();
			// Blocking makes `open` run the event loop until the window closes, so disposing the
			// display afterwards happens only at shutdown.
			window.setBlockOnOpen(true);
			window.open();
			Display.getCurrent().dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configure the shell.
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		StringBuilder title = new StringBuilder();
		title.append("Meldaria-W Extension Tool");
		
		try{
			Properties p = new Properties();
			// Version comes from the properties resource keys `versao` and `build`. For example,
			// versao=1.2 and build=34 give "Meldaria-W Extension Tool [1.2.34]". A missing key
			// appends "null". Any failure leaves just the plain title.
			p.load(SkwExtensionToolApp.class.getResourceAsStream("skwextensiontool.ivb"));
			title.append(" [");
			title.append(p.get("versao"));
			title.append(".");
			title.append(p.get("build"));
			title.append("]");
		}catch (Exception ignored) {}
		
		newShell.setText(title.toString());
	}

	/**
	 * Return the initial size of the window.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(1200, 700);
	}
	
	/**
	 * Clears every toggle and then presses one, so exactly one face button appears selected. Save
	 * is enabled only on the Export and Configs faces, the two forms `saveConfigs` writes.
	 */
	public void changeFace(Face face){
		
		btnDsFaceAction.setSelection(false);
		btnScriptEditorAction.setSelection(false);
		btnExportExtAction.setSelection(false);
		btnConfigFaceAction.setSelection(false);
		btnMashupFaceAction.setSelection(false);
		
		switch (face) {
		case Export:
			btnExportExtAction.setSelection(true);
			layout.topControl = exportCmp;
			btnSaveConf.setEnabled(true);
			break;
			
		case Mashup:
			btnMashupFaceAction.setSelection(true);
			layout.topControl = mashupsCmp;
			btnSaveConf.setEnabled(false);
			break;
			
		case Scripts:
			btnScriptEditorAction.setSelection(true);
			layout.topControl = scriptCmp;
			btnSaveConf.setEnabled(false);
			break;
		case DataSource:
			btnDsFaceAction.setSelection(true);
			layout.topControl = dsCmp;
			btnSaveConf.setEnabled(false);
			break;
		case Configs:
			btnConfigFaceAction.setSelection(true);
			layout.topControl = configsCmp;
			
			btnSaveConf.setEnabled(true);
			break;
		default:
			break;
		}
		
		// Without this relayout, the `StackLayout` would keep showing the previous `topControl`.
		stackCmp.layout();
	}
	
	
	/**
	 * Closes the database script access before closing; errors are ignored so the window can
	 * always close.
	 */
	@Override
	protected boolean canHandleShellCloseEvent() {
		
		try {
			DBScriptDAO.close();
		} catch (Exception ignored) {}
		
		return super.canHandleShellCloseEvent();
	}
	
	/**
	 * Each value maps to one panel and one toggle button in `changeFace`.
	 */
	public static enum Face {
		Export,		
		Mashup,
		Scripts,
		DataSource,
		Configs
	}
	
	/**
	 * 
	 * Access data shared between forms
	 *
	 */
	public class ApplicationContext {

		/**
		 * Both accessors delegate to panels created in `createContents` and need them to exist.
		 */
		public int getNumOs(){
			return exportCmp.getNumOs();
		}
		
		public DataSource getDeveloperDataSource(){
			return configsCmp.getDeveloperDataSource();
		}
	}
}
