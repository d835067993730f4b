/*
 * Builds a connection-settings form on a four-column grid and converts it to and from a
 * DataSource. The constructor lays out the widgets and adds the connection-name row and the
 * pool-size spinners only when the DSFormConfig asks for them. init then selects the first
 * configured database and hooks the combo so that later selection changes run dbTypeComboChange,
 * which switches the database-name field and the default port. getFormAsDS needs a selected
 * database, which isFormOk verifies. setDataSource loads an existing DataSource back in, and all
 * three read the same config flags before touching the optional widgets.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;

import com.meldaria.util.StringUtils;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DataSourceFormComposite extends Composite {

	/**
	 * Read by the constructor to decide which rows exist; txConName and the pool spinners stay
	 * null when their flags are false.
	 */
	private DSFormConfig formConfig;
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

	/**
	 * Combo entries, each paired with the DBType written into the DataSource and whose description
	 * the combo shows; both SQL Server entries get the same default port in dbTypeComboChange.
	 */
	public enum DBOption {

		ORACLE(0, DBType.ORACLE), MSSQL(1, DBType.MS_SQLSERVER), MSSQL_JTDS(2, DBType.JTDS_SQLSERVER);

		private int index;

		private DBType dbType;

		DBOption(int index, DBType dbType) {
			this.index = index;
			this.dbType = dbType;
		}

	}

	DataSourceFormComposite(Composite parent) {
		this(parent, new DSFormConfig());
	}

	/**
	 * A null config falls back to the default one. Cells fill left to right across four columns,
	 * so the spans in each row must add up to four, and the bare labels below are fillers that
	 * complete a row.
	 */
	DataSourceFormComposite(Composite parent, DSFormConfig formConfig) {
		super(parent, SWT.NONE);
		if (formConfig == null) {
			this.formConfig = new DSFormConfig();
		} else {
			this.formConfig = formConfig;
		}

		this.setLayout(new GridLayout(4, false));

		lbComboDB = new Label(this, SWT.NONE);
		lbComboDB.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbComboDB.setText("Banco de Dados:");

		cvDB = new ComboViewer(this);
		cvDB.setContentProvider(new ArrayContentProvider());
		cvDB.setInput(this.formConfig.getDatabases());
		cvDB.setLabelProvider(new LabelProvider() {

			public String getText(Object element) {
				return ((DBOption) element).dbType.getDbDescription();
			};

		});
		cvDB.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// The label plus the combo spanning two columns leave one cell in the first row.
		new Label(this, SWT.READ_ONLY);

		if (this.formConfig.isShowConnectionName()) {
			lbConName = new Label(this, SWT.NONE);
			lbConName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lbConName.setText("Nome da Conexão:");

			txConName = new Text(this, SWT.NONE);
			txConName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		}

		lbHost = new Label(this, SWT.NONE);
		lbHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbHost.setText("Host/IP:");

		txHost = new Text(this, SWT.NONE);
		txHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbSidInstance = new Label(this, SWT.NONE);
		lbSidInstance.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbSidInstance.setText("SID/Instância:");

		txSidInstance = new Text(this, SWT.NONE);
		txSidInstance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		lbport = new Label(this, SWT.NONE);
		lbport.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbport.setText("Porta:");

		spPort = new Spinner(this, SWT.NONE);
		// Raises the upper bound so real port numbers fit; the pool spinners keep the widget's
		// default range.
		spPort.setMaximum(99999);
		GridData gdSpinerPort = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdSpinerPort.widthHint = 30;
		spPort.setLayoutData(gdSpinerPort);

		lbBaseName = new Label(this, SWT.NONE);
		lbBaseName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbBaseName.setText("Nome da Base:");

		txDataBaseName = new Text(this, SWT.NONE);
		txDataBaseName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbUser = new Label(this, SWT.NONE);
		lbUser.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbUser.setText("Usuário:");

		txUser = new Text(this, SWT.NONE);
		txUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		lbPass = new Label(this, SWT.NONE);
		lbPass.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbPass.setText("Senha:");

		txPass = new Text(this, SWT.BORDER | SWT.PASSWORD);
		txPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		if (this.formConfig.isShowPool()) {

			lbMinPoolSize = new Label(this, SWT.NONE);
			lbMinPoolSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lbMinPoolSize.setText("Pool Size Mínimo:");

			spMinPoolSize = new Spinner(this, SWT.NONE);
			GridData gdSpinerMin = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			gdSpinerMin.widthHint = 30;
			spMinPoolSize.setLayoutData(gdSpinerMin);

			(new Label(this, SWT.READ_ONLY)).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));

			lbMaxPoolSize = new Label(this, SWT.NONE);
			lbMaxPoolSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lbMaxPoolSize.setText("Pool Size Máximo:");

			spMaxPoolSize = new Spinner(this, SWT.NONE);
			GridData gdSpinerMax = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			gdSpinerMax.widthHint = 30;
			spMaxPoolSize.setLayoutData(gdSpinerMax);
		}

		// init replaces this empty selection and must run last, because dbTypeComboChange writes
		// to txDataBaseName and spPort.
		cvDB.setSelection(new StructuredSelection());
		txDataBaseName.setEnabled(false);
		init();

	}

	/**
	 * Requires at least one entry in the config's databases array, or indexing element 0 throws.
	 * The handler is called directly once for the initial choice, and the listener is added
	 * afterwards.
	 */
	private void init() {
		cvDB.setSelection(new StructuredSelection(formConfig.databases[0]));
		dbTypeComboChange();

		cvDB.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				dbTypeComboChange();
			}
		});

	}

	/**
	 * For ORACLE the database name is cleared and locked and the port reset to Oracle's default.
	 * Any other state, including an empty selection whose first element is null, enables the field
	 * and applies the SQL Server default, overwriting whatever port was there.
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
	 * Null text counts as empty, and the connection name is checked only when shown. SID, port,
	 * database name and pool sizes are never rejected; the SID step only turns null into empty
	 * text.
	 */
	public boolean isFormOk() {

		if (cvDB.getSelection() == null || cvDB.getSelection().isEmpty()) {
			return false;
		}

		if (formConfig.isShowConnectionName() && StringUtils.getNullAsEmpty(txConName.getText()).equals("")) {
			return false;
		}

		if (StringUtils.getNullAsEmpty(txHost.getText()).equals("")) {
			return false;
		}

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
	 * With an empty selection the first element is null and reading its dbType throws. The
	 * connection name is not part of the result. For ORACLE the database name comes back empty
	 * because dbTypeComboChange cleared it, and pool sizes are copied only when the spinners
	 * exist.
	 */
	public DataSource getFormAsDS() {
		DataSource ds = new DataSource();
		IStructuredSelection is = (IStructuredSelection) cvDB.getSelection();
		ds.setDbType(((DBOption) is.getFirstElement()).dbType);
		ds.setHost(txHost.getText());
		ds.setSidInstance(txSidInstance.getText());
		ds.setPort(spPort.getSelection());
		ds.setDatabaseName(txDataBaseName.getText());
		ds.setUser(txUser.getText());
		ds.setPass(txPass.getText());
		if (formConfig.isShowPool()) {
			ds.setPoolSizeMax(spMaxPoolSize.getSelection());
			ds.setPoolSizeMin(spMinPoolSize.getSelection());
		}

		return ds;
	}

	/**
	 * Read by the constructor to build the rows, so it must be set up before being passed in. The
	 * defaults show both optional sections and list ORACLE first, which init preselects.
	 */
	public static class DSFormConfig {

		private boolean showPool;

		private boolean showConnectionName;

		private DBOption[] databases = new DBOption[] { DBOption.ORACLE, DBOption.MSSQL_JTDS, DBOption.MSSQL };

		public DSFormConfig() {
			showPool = true;
			showConnectionName = true;
		}

		public boolean isShowPool() {
			return showPool;
		}

		public void setShowPool(boolean showPool) {
			this.showPool = showPool;
		}

		public boolean isShowConnectionName() {
			return showConnectionName;
		}

		public void setShowConnectionName(boolean showConnectionName) {
			this.showConnectionName = showConnectionName;
		}

		public DBOption[] getDatabases() {
			return databases;
		}

		public void setDatabases(DBOption[] databases) {
			this.databases = databases;
		}
	}

	public void setDataSource(String name, DataSource ds) {

		// The combo holds DBOption elements; selecting it first keeps the
		// selection listener from overwriting the port loaded below
		DBOption selectedOption = null;
		// A null or unlisted DBType leaves the selection empty, which dbTypeComboChange handles
		// like SQL Server; for example, DBType.JTDS_SQLSERVER selects MSSQL_JTDS.
		for (DBOption option : DBOption.values()) {
			if (option.dbType.equals(ds.getDbType())) {
				selectedOption = option;
				break;
			}
		}
		cvDB.setSelection(selectedOption == null ? new StructuredSelection() : new StructuredSelection(selectedOption));

		if (formConfig.showConnectionName) {
			txConName.setText(StringUtils.getNullAsEmpty(name));
		}
		txHost.setText(StringUtils.getNullAsEmpty(ds.getHost()));
		txSidInstance.setText(StringUtils.getNullAsEmpty(ds.getSidInstance()));
		spPort.setSelection(ds.getPort());
		txDataBaseName.setText(StringUtils.getNullAsEmpty(ds.getDatabaseName()));
		txUser.setText(StringUtils.getNullAsEmpty(ds.getUser()));
		txPass.setText(StringUtils.getNullAsEmpty(ds.getPass()));

		// Spinner moves a value outside its minimum and maximum into that range, so pool sizes
		// above the spinner bound are not kept as loaded.
		if (formConfig.isShowPool()) {
			spMinPoolSize.setSelection(ds.getPoolSizeMin());
			spMaxPoolSize.setSelection(ds.getPoolSizeMax());
		}
	}

}
