/*
 * Shows and edits the tool's path settings and the development database connection, which are
 * stored in the ConfMgr singleton. A four-column grid holds three rows of a path field with
 * buttons, then a group spanning every column with a data-source form whose name and pool fields
 * are hidden. refresh copies stored values into the widgets and runs at the end of the
 * constructor. saveConfigs copies them back, opens a connection from the form before storing it,
 * and then persists. The "Padrão" checkbox acts at once through WorkspaceManager, not through
 * saveConfigs.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.ImgMgr;
import br.com.meldaria.skwextool.Notificador;
import br.com.meldaria.skwextool.WorkspaceManager;

import java.io.File;
import java.sql.Connection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ConfigsCmp extends Composite {

	private Text txDefaultJboss;
	private Text txWorkspace;
	private Button ckDefaultWorkspace;
	private Text txExportDir;
	private DataSourceFormComposite dsDevCmp;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 */
	public ConfigsCmp(Composite parent) {
		super(parent, SWT.NONE);
		this.setLayout(new GridLayout(4, false));

		Label lbBuildDir = new Label(this, SWT.NONE);
		lbBuildDir.setText("Dir. Extensão:");
		lbBuildDir.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		this.txWorkspace = new Text(this, SWT.BORDER);
		this.txWorkspace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Disabled, so the user cannot type here; only refresh fills it from ConfMgr.getWorkspace,
		// and saveConfigs writes its text back.
		this.txWorkspace.setEnabled(false);
		
		this.ckDefaultWorkspace = new Button(this, SWT.CHECK);
		this.ckDefaultWorkspace.setText("Padrão");
		
		// Ticking marks the path currently shown as the default workspace, and unticking removes
		// the default mark. Either failure is printed and reported in an error dialog.
		this.ckDefaultWorkspace.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				WorkspaceManager wksMgr = WorkspaceManager.getInstance();
				if(ConfigsCmp.this.ckDefaultWorkspace.getSelection()){
					
					File currentWorkspace = new File(ConfigsCmp.this.txWorkspace.getText());
					try{
						wksMgr.setDefaultWorkspace(currentWorkspace);
					}catch(Exception e){
						e.printStackTrace();
						MessageDialog.openError(getShell(), "Erro", "Não foi possível marcar este diretório de extensão como padrão!");
					}
				}else{
					try{
						wksMgr.removeDefault();
					}catch(Exception e){
						e.printStackTrace();
						MessageDialog.openError(getShell(), "Erro", "Não foi possível remover a marcação do diretório padrão!");
					}
					
				}
			}
		});

		Button btnOpenBuilDir = new Button(this, SWT.NONE);
		btnOpenBuilDir.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				try {
					// An exception from either the path check or the launch is shown with its
					// message as the dialog text.
					Program.launch(SkwExtUtils.validatePath(txWorkspace.getText()));
				} catch (Exception err) {
					MessageDialog.openError(getShell(), "Erro ao tentar abrir diretório da extensão", err.getMessage());
				}
			}
		});
		btnOpenBuilDir.setText("Abrir...");
		btnOpenBuilDir.setImage(ImgMgr.getImage("openFolder.gif"));

		Label lb = new Label(this, SWT.NONE);
		lb.setText("JBoss Default:");
		lb.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		this.txDefaultJboss = new Text(this, SWT.BORDER);
		this.txDefaultJboss.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button btProcurarDir = new Button(this, SWT.NONE);
		btProcurarDir.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog diretorioDialog = new DirectoryDialog(getShell());
				diretorioDialog.setText("Selecione o diretório 'default' do JBoss");
				String dir = diretorioDialog.open();
				// null when the dialog is cancelled
				if (dir != null) {
					txDefaultJboss.setText(dir);
				}
			}
		});
		btProcurarDir.setText("Procurar...");

		Button btnOpenDefaultDir = new Button(this, SWT.NONE);
		btnOpenDefaultDir.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				try {
					Program.launch(SkwExtUtils.validatePath(txDefaultJboss.getText()));
				} catch (Exception err) {
					MessageDialog.openError(getShell(), "Erro ao tentar abrir diretório default do JBoss", err.getMessage());
				}
			}
		});
		btnOpenDefaultDir.setText("Abrir...");
		btnOpenDefaultDir.setImage(ImgMgr.getImage("openFolder.gif"));
		
		Label lbExportDir = new Label(this, SWT.NONE);
		lbExportDir.setText("Export Dir.:");
		lbExportDir.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		txExportDir = new Text(this, SWT.BORDER);
		txExportDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button btnProcuraExportdir = new Button(this, SWT.NONE);
		btnProcuraExportdir.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog diretorioDialog = new DirectoryDialog(getShell());
				diretorioDialog.setText("Selecione o diretório de exportação");
				String dir = diretorioDialog.open();
				// null when the dialog is cancelled
				if (dir != null) {
					txExportDir.setText(dir);
				}
			}
		});
		btnProcuraExportdir.setText("Procurar...");
		
		Button btnOpenExportDir = new Button(this, SWT.NONE);
		btnOpenExportDir.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				try {
					Program.launch(SkwExtUtils.validatePath(txExportDir.getText()));
				} catch (Exception err) {
					MessageDialog.openError(getShell(), "Erro ao tentar abrir diretório de exportação", err.getMessage());
				}
			}
		});
		btnOpenExportDir.setText("Abrir...");
		btnOpenExportDir.setImage(ImgMgr.getImage("openFolder.gif"));
		
		// Spans all four columns and takes the remaining vertical space, and FillLayout makes the
		// form fill the group.
		Group gpDataBase = new Group(this, SWT.SHADOW_OUT);
		gpDataBase.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		gpDataBase.setLayout(new FillLayout());
		
		// Hides the connection name and pool fields, leaving only the connection details for the
		// development base.
		DataSourceFormComposite.DSFormConfig dsConf = new DataSourceFormComposite.DSFormConfig();
		dsConf.setShowConnectionName(false);
		dsConf.setShowPool(false);
		
		dsDevCmp = new DataSourceFormComposite(gpDataBase, dsConf);
		gpDataBase.setText("Base de Dados de Desenvolvimento");

		this.refresh();
	}

	public void refresh() {
		ConfMgr conf = ConfMgr.getInstance();
		// Null checks leave a field as it is when nothing is stored for it.
		if (conf.getDefaultJbossPath() != null) {
			this.txDefaultJboss.setText(conf.getDefaultJbossPath());
		}
		if (conf.getWorkspace() != null) {
			this.txWorkspace.setText(conf.getWorkspace().getAbsolutePath());
		}
		File defaultWorkspace = WorkspaceManager.getInstance().getDefault();
		// File.equals compares path names, so the box is ticked only when the stored default
		// matches the workspace exactly as written. This code never unticks it.
		if(defaultWorkspace != null && defaultWorkspace.equals(conf.getWorkspace())){
			this.ckDefaultWorkspace.setSelection(true);
		}
		
		if(conf.getExportDir() != null){
			this.txExportDir.setText(conf.getExportDir().getAbsolutePath());
		}
		
		DataSource devDs = conf.getDsDevBase();
		if(devDs != null){
			// Passes an empty name together with the stored data source.
			this.dsDevCmp.setDataSource("", devDs);
		}
	}
	
	/**
	 * The setters run in order on the shared ConfMgr. If the connection fails, the earlier path
	 * values are already set in memory, but setDsDevBase and save are skipped. The export dir is
	 * updated only when its field is non-empty, so clearing that field keeps the previous value.
	 */
	public void saveConfigs(){
		Connection conn = null;
		try{	
			ConfMgr confMgr = ConfMgr.getInstance();
			if(this.txWorkspace.getText() != null){
				confMgr.setWorkspace(new File(this.txWorkspace.getText()));
			}
			if(this.txDefaultJboss.getText() != null){
				confMgr.setDefaultJbossPath(this.txDefaultJboss.getText());
			}
			if(!this.txExportDir.getText().isEmpty()){
				confMgr.setExportDir(new File(this.txExportDir.getText()));
			}
			DataSource dsDevBase = this.dsDevCmp.getFormAsDS();
			// The connection is only opened, never used. A failure here stops the save, and the
			// error text asks the user to check the connection data. The finally block closes the
			// connection.
			conn = dsDevBase.getConnection();
			confMgr.setDsDevBase(dsDevBase);
			confMgr.save();
		}catch(Exception e){
			Notificador.open(getShell(), "Erro ao salvar configurações",
					"Não foi possível salvar as configurações.\nVerifique os dados de conexão com a base de dados de desenvolvimento",
					e);
			// The finally block still runs after this return, closing the connection and resetting
			// the cursor.
			return;
		} finally {
			EnvironmentUtil.close(conn);
			// Runs on success and failure. Display.getCurrent is null off the UI thread, so this
			// method must be called from it.
			this.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
		}
	}
	
	public DataSource getDeveloperDataSource(){
		// Builds a data source from the form's current field values, which may differ from the one
		// last saved in ConfMgr.
		return this.dsDevCmp.getFormAsDS();
	}

}
