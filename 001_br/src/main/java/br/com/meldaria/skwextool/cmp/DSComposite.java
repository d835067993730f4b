/*
 * An SWT scrolling panel that edits the named database connections kept by the ConfMgr singleton
 * and the JBoss file deploy/mge-ds.xml. A list on the left shows ConfMgr's entries, and selecting
 * one fills the form through fillForm. The add, delete, test, save and cancel buttons work on that
 * form, and getFormAsDS turns it back into a DataSource. A StackLayout switches between the form
 * face and an XML editor face for the file. The list is filled asynchronously: load() registers a
 * listener with ConfMgr, and only the most recently registered one updates the viewer, tracked
 * through the volatile activeListener.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.DataSourceModifyListner;
import br.com.meldaria.skwextool.ImgMgr;
import br.com.meldaria.skwextool.Notificador;
import br.com.meldaria.skwextool.XMLEditor;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DSComposite extends ScrolledComposite {

	/**
	 * Face ids passed to changeFace. Any value other than FACE_DS_XML shows the form.
	 */
	private static final int FACE_DS_XML = 0;

	private static final int FACE_DS_FORM = 1;

	private ConfMgr confMgr;

	/**
	 * The listener from the latest load() call. Older listeners compare themselves against it and
	 * do nothing. It is volatile so that onModify sees the newest value even if ConfMgr notifies
	 * from a thread other than the UI thread.
	 */
	private volatile DataSourceModifyListner activeListener;

	/**
	 * The choices in the database combo. values() is the combo input, and the label comes from
	 * dbType.getDbDescription(). fillForm maps a DataSource back to an option by comparing dbType.
	 */
	public enum DBOption {
		ORACLE(0, DBType.ORACLE), MSSQL(1, DBType.MS_SQLSERVER), MSSQL_JTDS(2, DBType.JTDS_SQLSERVER);

		private int index;

		private DBType dbType;

		private DBOption(int index, DBType dbType) {
			this.index = index;
			this.dbType = dbType;
		}
	}

	private final StackLayout stackLayout = new StackLayout();

	private Composite cmpStack;
	private Composite cmpStackFaceForm;
	private Composite cmpStackFaceEditor;

	private Button btnCloseXML;
	private Button btnSaveXML;
	private Button btnRefreshXML;
	private Label lbXMLEditorVersion;
	private Text lbXMLEditorPath;
	private XMLEditor xmlEditor;

	private List listDataSource;
	private ListViewer listViewerDs;

	private ComboViewer cvDB;
	private Text txConName;
	private Text txHost;
	private Text txSidInstance;
	private Spinner spPort;
	private Text txUser;
	private Text txDataBaseName;
	private Text txPass;
	private Spinner spMinPoolSize;
	private Spinner spMaxPoolSize;

	private Label lbComboDB;
	private Label lbConName;
	private Label lbHost;
	private Label lbSidInstance;
	private Label lbport;
	private Label lbUser;
	private Label lbBaseName;
	private Label lbPass;
	private Label lbMinPoolSize;
	private Label lbMaxPoolSize;

	private Button btnAdd;
	private Button btnDel;
	private Button btnCancel;
	private Button btnSave;
	private Button btnUpd;
	private Button btnTestConn;
	private Button btnXml;

	public DSComposite(Composite parent) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);

		final Composite content = new Composite(this, SWT.NONE);
		content.setLayout(new GridLayout(2, false));

		listViewerDs = new ListViewer(content, SWT.BORDER | SWT.V_SCROLL);
		listViewerDs.setLabelProvider(new DSLabelProvider());
		listViewerDs.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The viewer input is entrySet().toArray() from load(), so every element is a
				// Map.Entry of connection name to DataSource. An empty selection is ignored and
				// leaves the form unchanged.
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object[] itens = selection.toArray();

				if (itens.length == 0) {
					return;
				}

				@SuppressWarnings("unchecked")
				Map.Entry<String, DataSource> eDs = (Map.Entry<String, DataSource>) itens[0];
				if (eDs != null) {
					fillForm(eDs.getKey(), eDs.getValue());
				}

			}
		});
		listViewerDs.setContentProvider(new GenericContentProvider());

		listDataSource = listViewerDs.getList();
		// verticalSpan 2 lets the list run beside both the toolbar row and the stack row. The
		// small widthHint stops long names from widening the list's column.
		GridData gdListDS = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdListDS.verticalSpan = 2;
		gdListDS.widthHint = 10;
		listDataSource.setLayoutData(gdListDS);

		final Composite topBarForm = new Composite(content, SWT.NONE);
		topBarForm.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		topBarForm.setLayout(new RowLayout());

		btnAdd = new Button(topBarForm, SWT.NONE);
		btnAdd.setImage(ImgMgr.getImage("add.gif"));
		btnAdd.setToolTipText("Criar novo Datasource");

		btnDel = new Button(topBarForm, SWT.NONE);
		btnDel.setImage(ImgMgr.getImage("remove.gif"));
		btnDel.setToolTipText("Deletar Datasource");

		btnTestConn = new Button(topBarForm, SWT.NONE);
		btnTestConn.setImage(ImgMgr.getImage("dbtest.gif"));
		btnTestConn.setToolTipText("Efetuar teste de conexão com o Datasource");

		btnSave = new Button(topBarForm, SWT.NONE);
		btnSave.setImage(ImgMgr.getImage("floppyDisc.gif"));
		btnSave.setToolTipText("Salvar Datasource");

		btnCancel = new Button(topBarForm, SWT.NONE);
		btnCancel.setImage(ImgMgr.getImage("cancel.gif"));
		btnCancel.setToolTipText("Cancelar edição/inserção do Datasource");

		final Label lbSeparator = new Label(topBarForm, SWT.SEPARATOR);
		lbSeparator.setLayoutData(new RowData(2, 24));

		btnXml = new Button(topBarForm, SWT.NONE);
		btnXml.setImage(ImgMgr.getImage("xmltrunk.gif"));
		btnXml.setToolTipText("Editar mge-ds.xml");

		btnUpd = new Button(topBarForm, SWT.NONE);
		btnUpd.setImage(ImgMgr.getImage("sendTrunk.gif"));
		btnUpd.setToolTipText("Salva mge-ds.xml no deploy do JBoss");

		// Holds the editor face and the form face. StackLayout shows only topControl, so changing
		// faces means setting it and calling layout().
		cmpStack = new Composite(content, SWT.NONE);
		cmpStack.setLayout(stackLayout);
		cmpStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		cmpStackFaceEditor = new Composite(cmpStack, SWT.NONE);
		// Five columns: version label, path, refresh, save, close. The editor below spans all
		// five.
		cmpStackFaceEditor.setLayout(new GridLayout(5, false));

		lbXMLEditorVersion = new Label(cmpStackFaceEditor, SWT.NONE);
		lbXMLEditorVersion.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));

		lbXMLEditorPath = new Text(cmpStackFaceEditor, SWT.NONE);
		lbXMLEditorPath.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		lbXMLEditorPath.setEditable(false);

		btnRefreshXML = new Button(cmpStackFaceEditor, SWT.PUSH);
		btnRefreshXML.setImage(ImgMgr.getImage("refresh.gif"));
		btnRefreshXML.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

		btnSaveXML = new Button(cmpStackFaceEditor, SWT.PUSH);
		btnSaveXML.setImage(ImgMgr.getImage("floppyDisc.gif"));
		btnSaveXML.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

		btnCloseXML = new Button(cmpStackFaceEditor, SWT.PUSH);
		btnCloseXML.setImage(ImgMgr.getImage("cancel.gif"));
		btnCloseXML.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

		xmlEditor = new XMLEditor(cmpStackFaceEditor, SWT.BORDER);
		xmlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		cmpStackFaceForm = new Composite(cmpStack, SWT.NONE);
		// Four columns. Single-field rows use label + field spanning 3, and paired rows use label,
		// field, label, field.
		cmpStackFaceForm.setLayout(new GridLayout(4, false));

		lbComboDB = new Label(cmpStackFaceForm, SWT.NONE);
		lbComboDB.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbComboDB.setText("Banco de Dados:");

		cvDB = new ComboViewer(cmpStackFaceForm);
		cvDB.setContentProvider(new ArrayContentProvider());
		cvDB.setInput(DBOption.values());

		cvDB.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((DBOption) element).dbType.getDbDescription();
			}
		});
		cvDB.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Fills the fourth cell of the database row (label 1 + combo 2 + this 1 = 4) so the next
		// label starts a new row.
		@SuppressWarnings("unused")
		Label lbDummy = new Label(cmpStackFaceForm, SWT.SHADOW_OUT);

		lbConName = new Label(cmpStackFaceForm, SWT.NONE);
		lbConName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbConName.setText("Nome da Conexão:");

		txConName = new Text(cmpStackFaceForm, SWT.NONE);
		txConName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbHost = new Label(cmpStackFaceForm, SWT.NONE);
		lbHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbHost.setText("Host/IP:");

		txHost = new Text(cmpStackFaceForm, SWT.NONE);
		txHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbSidInstance = new Label(cmpStackFaceForm, SWT.NONE);
		lbSidInstance.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbSidInstance.setText("SID/Instância:");

		txSidInstance = new Text(cmpStackFaceForm, SWT.NONE);
		txSidInstance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		lbport = new Label(cmpStackFaceForm, SWT.NONE);
		lbport.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbport.setText("Porta:");

		spPort = new Spinner(cmpStackFaceForm, SWT.NONE);
		// Raises the maximum from SWT's default of 100 so ports such as 1433 fit. The pool
		// spinners keep the default 0..100 range, so setSelection clamps a stored 150 to 100.
		spPort.setMaximum(99999);
		GridData gdSpinerPort = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdSpinerPort.widthHint = 30;
		spPort.setLayoutData(gdSpinerPort);

		lbBaseName = new Label(cmpStackFaceForm, SWT.NONE);
		lbBaseName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbBaseName.setText("Nome da Base:");

		txDataBaseName = new Text(cmpStackFaceForm, SWT.NONE);
		txDataBaseName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbUser = new Label(cmpStackFaceForm, SWT.NONE);
		lbUser.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbUser.setText("Usuário:");

		txUser = new Text(cmpStackFaceForm, SWT.NONE);
		txUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbPass = new Label(cmpStackFaceForm, SWT.NONE);
		lbPass.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbPass.setText("Senha:");

		txPass = new Text(cmpStackFaceForm, SWT.PASSWORD | SWT.BORDER);
		txPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbMinPoolSize = new Label(cmpStackFaceForm, SWT.NONE);
		lbMinPoolSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbMinPoolSize.setText("Pool Size Mínimo:");

		spMinPoolSize = new Spinner(cmpStackFaceForm, SWT.NONE);

		GridData gdSpinerMin = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdSpinerMin.widthHint = 30;
		spMinPoolSize.setLayoutData(gdSpinerMin);

		@SuppressWarnings("unused")
		Label lbMinPoolRowFiller = new Label(cmpStackFaceForm, SWT.SHADOW_OUT);
		// Spans two cells so the min-pool row also totals 4 (1 + 1 + 2).
		lbMinPoolRowFiller.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));

		lbMaxPoolSize = new Label(cmpStackFaceForm, SWT.NONE);
		lbMaxPoolSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbMaxPoolSize.setText("Pool Size Máximo:");

		spMaxPoolSize = new Spinner(cmpStackFaceForm, SWT.NONE);

		GridData gdSpinerMax = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdSpinerMax.widthHint = 30;
		spMaxPoolSize.setLayoutData(gdSpinerMax);

		// Starts with no database chosen and the database name disabled. init() later selects
		// ORACLE once the listeners are attached.
		cvDB.setSelection(new StructuredSelection());
		txDataBaseName.setEnabled(false);
		stackLayout.topControl = cmpStackFaceForm;

		@SuppressWarnings("unused")
		Label lbMaxPoolRowFiller = new Label(cmpStackFaceForm, SWT.NONE);
		// lbMaxPoolRowFiller and this second lbDummy fill the last two cells of the max pool row (1 + 1 +
		// 1 + 1 = 4 columns). They keep the grid aligned.
		lbDummy = new Label(cmpStackFaceForm, SWT.NONE);
		cmpStack.layout();

		// Must be set before load(), which registers its listener on this instance.
		confMgr = ConfMgr.getInstance();

		// A failure here is only reported, so the panel is still built with an empty list.
		try {
			load();
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao carregar configurações",
					"Não foi possível carregar a lista de DataSources.", e);
		}

		setContent(content);
		setExpandVertical(true);
		setExpandHorizontal(true);
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// The list's preferred size becomes the minimum scroll size, and then the height
				// is lowered to 50. As a result, horizontal scrolling appears once the panel is
				// narrower than the list needs, while vertical scrolling needs the panel to be
				// shorter than 50.
				setMinSize(listDataSource.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				setMinHeight(50);
			}
		});

		// Listeners go in before init() so the initial combo selection runs with the handlers in
		// place.
		addEvents();
		init();
	}

	private void init() {
		// dbTypeComboChange is called directly, so the Oracle defaults (database name cleared and
		// disabled, Oracle port) apply even without a selection event.
		cvDB.setSelection(new StructuredSelection(DBOption.ORACLE));
		dbTypeComboChange();
	}

	private void addEvents() {

		btnSave.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				saveDataSource();
			}
		});

		btnAdd.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Resets the form to a blank name and a fresh DataSource so the next save creates
				// an entry. fillForm applies a text value only when it is non-null.
				fillForm("", new DataSource());
			}
		});

		btnDel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				IStructuredSelection selection = (IStructuredSelection) listViewerDs.getSelection();
				Map.Entry<String, DataSource> eDs;
				// An empty selection is warned about before the cast. Otherwise toArray()[0] would
				// throw.
				if (selection.toArray().length == 0) {
					MessageDialog.openWarning(getShell(), "Informe o DataSource",
							"Por favor selecione na lista o DataSource a ser deletado.");
					return;
				}

				eDs = (Map.Entry<String, DataSource>) selection.toArray()[0];
				if (eDs == null) {
					MessageDialog.openWarning(getShell(), "Informe o DataSource",
							"Por favor selecione na lista o DataSource a ser deletado.");
					return;
				}

				// When confirmed, the entry is removed from the viewer and from ConfMgr, and the
				// config is written to disk. The form is cleared whether or not the user
				// confirmed.
				if (MessageDialog.openQuestion(getShell(), "Deletar?", "Deseja realmente remover o DataSouce")) {
					listViewerDs.remove(eDs);
					confMgr.removeDS(eDs.getKey());
					saveConfig();
				}
				fillForm("", new DataSource());
			}
		});

		btnCancel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Registers a fresh listener, so the list is rebuilt from ConfMgr's current map
				// when it notifies. The form is then blanked, discarding unsaved edits.
				load();
				fillForm("", new DataSource());
			}
		});

		btnTestConn.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Connection conn = null;
				try {
					// Any failure, including a missing combo selection while the form is read,
					// falls into the catch and is shown as an error dialog. The finally block
					// closes the connection on both paths, and conn is still null if getConnection
					// was never reached.
					DataSource ds = getFormAsDS();
					conn = ds.getConnection();

					MessageDialog.openInformation(getShell(), "Sucesso!",
							"Teste de conexão foi bem sucedido.");
				} catch (Exception e) {
					MessageDialog.openError(getShell(), "Erro ao tentar estabelecer conexão",
							StringUtils.getEmptyAsNull(e.getMessage()));
					return;
				} finally {
					EnvironmentUtil.close(conn);
				}
			}
		});

		cvDB.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Each combo change resets the port to that database's default, overwriting a port
				// the user typed.
				dbTypeComboChange();
			}
		});

		btnXml.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				changeFace(FACE_DS_XML);
			}
		});

		btnCloseXML.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				changeFace(FACE_DS_FORM);
			}
		});

		btnSaveXML.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				createMgeDSFile();
			}
		});

		btnRefreshXML.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				loadMgeDS();
			}
		});

		btnUpd.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Writing is blocked unless name, host, user and password are non-empty. The SID
				// and database name may be blank.
				if (!isFormOk()) {
					MessageDialog.openInformation(getShell(), "Informações insuficientes", "Há campos do formulário que não estão devidamente preenchidos, por favor selecione uma configuração válida na lista ou retifique as informações do formulário.\nÉ extremamente recomdável efetuar o teste de conexão antes de efetuar criação do mge-ds.xml");
					return;
				}

				// Writes the form directly to <jboss>/deploy/mge-ds.xml, overwriting it, without
				// going through ConfMgr's saved list.
				File mgeDsFile = new File(confMgr.getDefaultJbossPath(), "deploy/mge-ds.xml");

				try {
					getFormAsDS().save(mgeDsFile, "Criado pelo Sanklipse");

				} catch (Exception except) {
					Notificador.open(getShell(), "Falha ao tentar salvar arquivo mge-ds.xml",
							"Não foi possível salvar o arquivo mge-ds.xml.", except);
				}

			}
		});
	}

	/**
	 * Oracle needs no database name, so the field is cleared and disabled. Every other option,
	 * both SQL Server drivers and no selection, enables it and takes the MS_SQLSERVER default
	 * port.
	 */
	private void dbTypeComboChange() {
		IStructuredSelection is = (IStructuredSelection) cvDB.getSelection();
		if ((DBOption) is.getFirstElement() == DBOption.ORACLE) {
			txDataBaseName.setText("");
			txDataBaseName.setEnabled(false);
			spPort.setSelection(DBType.ORACLE.getDefaultPort());
		} else {
			txDataBaseName.setEnabled(true);
			spPort.setSelection(DBType.MS_SQLSERVER.getDefaultPort());
		}
	}

	/**
	 * A field that contains only spaces counts as filled here, because the check compares against
	 * "" without trimming.
	 */
	private boolean isFormOk() {
		if (cvDB.getSelection() == null) {
			return false;
		}

		if (StringUtils.getNullAsEmpty(txConName.getText()).equals("")) {
			return false;
		}

		if (StringUtils.getNullAsEmpty(txHost.getText()).equals("")) {
			return false;
		}

		// Instancia pode ser nula em datasource MusqlSql
		if (txSidInstance.getText() == null) {
			txSidInstance.setText("");
		}

		if (StringUtils.getNullAsEmpty(txUser.getText()).equals("")) {
			return false;
		}

		if (StringUtils.getNullAsEmpty(txPass.getText()).equals("")) {
			return false;
		}
		return true;
	}

	/**
	 * The empty-name check trims the text, but containsDS and putDS use the raw text. For example,
	 * " prod" is stored under a key with the leading space.
	 */
	private void saveDataSource() {
		if (txConName.getText().trim().equals("")) {
			MessageDialog.openWarning(getShell(), "Aviso!", "Por favor defina um nome para a conexão.");
			return;
		}

		if (ConfMgr.getInstance().containsDS(txConName.getText())) {
			boolean override = MessageDialog.openQuestion(getShell(), "Deseja sobrescrever?",
					"Já existe uma conexão salva com este nome, deseja sobrescreve-la?");

			if (!override) {
				return;
			}
		}

		// The entry is persisted through saveConfig, and load() then re-registers a listener so
		// the list shows the new or overwritten entry.
		confMgr.putDS(txConName.getText(), getFormAsDS());
		saveConfig();
		load();
	}

	/**
	 * Builds a new DataSource from the current widget values. The first combo element supplies
	 * dbType. For Oracle the database name is "" because dbTypeComboChange cleared it.
	 */
	private DataSource getFormAsDS() {
		DataSource ds = new DataSource();

		IStructuredSelection is = (IStructuredSelection) cvDB.getSelection();

		ds.setDbType(((DBOption) is.getFirstElement()).dbType);
		ds.setHost(txHost.getText());
		ds.setSidInstance(txSidInstance.getText());
		ds.setPort(spPort.getSelection());
		ds.setDatabaseName(txDataBaseName.getText());
		ds.setUser(txUser.getText());
		ds.setPass(txPass.getText());
		ds.setPoolSizeMax(spMaxPoolSize.getSelection());
		ds.setPoolSizeMin(spMinPoolSize.getSelection());
		return ds;
	}

	private void fillForm(String connName, DataSource dataSource) {
		txConName.setText(connName);

		// JFace notifies selection listeners on setSelection, so this runs dbTypeComboChange and
		// sets a default port. The stored port is applied only after the loop so it is the value
		// that remains. If no option matches, the previous combo choice is kept.
		for (DBOption option : DBOption.values()) {
			if (option.dbType == dataSource.getDbType()) {
				cvDB.setSelection(new StructuredSelection(option));
			}
		}

		if (dataSource.getHost() != null) {
			txHost.setText(dataSource.getHost());
		}

		if (dataSource.getSidInstance() != null) {
			txSidInstance.setText(dataSource.getSidInstance());
		}

		spPort.setSelection(dataSource.getPort());

		// The enabled state of the database name follows the DataSource's own type rather than the
		// combo. A stored name is shown only for non-Oracle types.
		if (dataSource.isOracleType()) {
			txDataBaseName.setText("");
			txDataBaseName.setEnabled(false);
		} else {
			txDataBaseName.setEnabled(true);
			if (dataSource.getDatabaseName() != null) {
				txDataBaseName.setText(dataSource.getDatabaseName());
			}
		}

		if (dataSource.getUser() != null) {
			txUser.setText(dataSource.getUser());
		}

		if (dataSource.getPass() != null) {
			txPass.setText(dataSource.getPass());
		}

		spMinPoolSize.setSelection(dataSource.getPoolSizeMin());
		spMaxPoolSize.setSelection(dataSource.getPoolSizeMax());
		layout();
	}

	/**
	 * The XML face reloads the file from disk every time it opens and disables the form buttons.
	 * btnXml and btnUpd are not part of setFormControlEnable and stay active.
	 */
	private void changeFace(int faceID) {
		if (faceID == FACE_DS_XML) {
			stackLayout.topControl = cmpStackFaceEditor;
			File mgeDs = new File(confMgr.getDefaultJbossPath(), "deploy/mge-ds.xml");
			lbXMLEditorPath.setText(mgeDs.getAbsolutePath());

			loadMgeDS();
			cmpStackFaceEditor.layout();

			setFormControlEnable(false);
		} else {
			stackLayout.topControl = cmpStackFaceForm;

			setFormControlEnable(true);
		}
		// Required so the StackLayout shows the new topControl.
		cmpStack.layout();
	}

	/**
	 * Replaces the editor text with the current file contents and discards unsaved edits in the
	 * editor. Used when the XML face opens and by the refresh button.
	 */
	private void loadMgeDS() {
		try {
			File mgeDs = new File(confMgr.getDefaultJbossPath(), "deploy/mge-ds.xml");
			xmlEditor.setText(FileUtil.readFile(mgeDs));
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao tentar carregar mge-ds.xml",
					"Não foi possível carregar o arquivo 'mge-ds.xml'.", e);
		}
	}

	private void createMgeDSFile() {
		try {
			// Writes only while the editor face is showing, so hidden editor text never overwrites
			// the file.
			if (stackLayout.topControl == cmpStackFaceEditor) {
				File mgeds = new File(confMgr.getDefaultJbossPath(), "deploy/mge-ds.xml");
				FileUtil.writeFile(xmlEditor.getText(), mgeds);
			}
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao tentar salvar mge-ds.xml",
					"Falha ao tentar salvar o arquivo 'mge-ds.xml'.", e);
		}
	}

	/**
	 * Errors are reported, not thrown, so callers continue. For example, a deleted entry stays
	 * removed from the list even if writing fails.
	 */
	private void saveConfig() {
		try {
			confMgr.save();
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao tentar salvar configurações",
					"Ocorreu uma falha ao tentar salvar as configurações da aplicação.", e);
		}
	}

	public void load() {
		// Each call registers a new listener. Earlier ones stay registered with ConfMgr but return
		// at once because they are no longer activeListener.
		DataSourceModifyListner listener = new DataSourceModifyListner() {
			@Override
			public void onModify(final Map<String, DataSource> dataSources) {
				// Only the listener registered by the latest load() updates the list.
				if (this != activeListener) {
					return;
				}

				// Viewer updates are posted to the UI thread with asyncExec. The disposed check
				// covers a notification that arrives after the panel has been closed.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (listViewerDs.getList().isDisposed()) {
							return;
						}
						// The entries become the viewer input, which is why the selection handlers
						// cast elements to Map.Entry.
						listViewerDs.setInput(dataSources.entrySet().toArray());
						listViewerDs.refresh();
					}
				});
			}
		};
		activeListener = listener;
		confMgr.addDataSourceModifyListner(listener);
	}

	public ListViewer getListViewerDs() {
		return listViewerDs;
	}

	/**
	 * Toggles only the form buttons (add, cancel, test, delete, save) while the XML face is
	 * showing.
	 */
	private void setFormControlEnable(boolean enabled) {
		btnAdd.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
		btnTestConn.setEnabled(enabled);
		btnDel.setEnabled(enabled);
		btnSave.setEnabled(enabled);

	}

}
