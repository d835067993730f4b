/*
 * Edits one script at a time: text fields and two read-only combos mirror the SkWExtDBScript held
 * in currentScript. setCurrentScript copies a script into the widgets, and getCurrentSript copies
 * the widgets back into that same object, adding the OS number from the application context. novo
 * builds a script with the DAO's next id and the given order. validateForm reads the widgets
 * directly, and the editor calls it before getCurrentSript when saving.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skwextool.SkwExtensionToolApp;

import com.meldaria.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ScriptForm extends Composite {

	/**
	 * Options for the Tipo combo. A stored tipo is matched against these by exact text, and the
	 * first match wins.
	 */
	private static String[] scriptTypes = new String[]{"COLUMN", "TABLE", "PRIMARY KEY",
		"FOREIGN KEY", "PARAMETRO", "PRIMARY KEY", "PROCEDURE",
		"TRIGGER", "INDEX", "VIEW", "FUNCTION", "CONSTRAINT"};
	
	/**
	 * Options for the Executar combo, matched against the stored value the same way.
	 */
	private static String[] executar = new String[]{"SEMPRE", "SE_EXISTIR", "SE_NAO_EXISTIR"};
	
	private Text txIdScript;
	private Text txNome;
	private Combo cmbTipo;
	private Text txTabela;
	private Text txObservacao;
	private Combo cmbExecutar;
	private Text txOrcl;
	private Text txMsSQlServer;
	
	private SkwExtensionToolApp.ApplicationContext context;
	private SkWExtDBScript currentScript;
	
	ScriptForm(Composite parent, SkwExtensionToolApp.ApplicationContext context) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		
		this.context = context;
		
		Label lbIdScript = new Label(this, SWT.NONE);
		lbIdScript.setText("ID: ");
		lbIdScript.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Read-only because the id comes from the DAO in novo or from a loaded script.
		txIdScript = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		txIdScript.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		Label lbNome = new Label(this, SWT.NONE);
		lbNome.setText("Nome: ");
		lbNome.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		txNome = new Text(this, SWT.BORDER);
		txNome.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		Label lbTabela = new Label(this, SWT.NONE);
		lbTabela.setText("Tabela: ");
		lbTabela.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		txTabela = new Text(this, SWT.BORDER);
		txTabela.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		Label lbObservacao = new Label(this, SWT.NONE);
		lbObservacao.setText("Observação: ");
		lbObservacao.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		txObservacao = new Text(this, SWT.BORDER);
		txObservacao.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		Label lbTipo = new Label(this, SWT.NONE);
		lbTipo.setText("Tipo: ");
		lbTipo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		cmbTipo = new Combo(this, SWT.READ_ONLY);
		for(String type : scriptTypes) {
			cmbTipo.add(type);
		}
		// Both combos start with their first option selected, so their text is not empty at first.
		cmbTipo.select(0);
		
		Label lbExecutar = new Label(this, SWT.NONE);
		lbExecutar.setText("Executar: ");
		lbExecutar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		cmbExecutar = new Combo(this, SWT.READ_ONLY);
		for(String exec : executar) {
			cmbExecutar.add(exec);
		}
		cmbExecutar.select(0);
		
		// The tab folder spans both layout columns and fills the remaining space. Each tab holds
		// one multi-line SQL editor.
		TabFolder tabSQL = new TabFolder(this, SWT.BOTTOM);
		tabSQL.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true ,2, 1));
		
		TabItem tabItemOrcl = new TabItem(tabSQL, SWT.NONE);
		tabItemOrcl.setText("Oracle");
		
		TabItem tabItemMsSql = new TabItem(tabSQL, SWT.NONE);
		tabItemMsSql.setText("Ms SQL Server");

		txOrcl = new Text(tabSQL, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		tabItemOrcl.setControl(txOrcl);
		
		txMsSQlServer = new Text(tabSQL, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		tabItemMsSql.setControl(txMsSQlServer);
	}
	
	/**
	 * Inicia a edição de um novo script com a ordem informada.
	 * 
	 * @param ordem Ordem do novo script.
	 * @throws Exception Caso não seja possível obter o próximo id.
	 */
	public void novo(Integer ordem) throws Exception {
		SkWExtDBScript newScript = new SkWExtDBScript();
		// getNextId goes to the database. If it throws, the form keeps its current script.
		newScript.setId(DBScriptDAO.getInstance().getNextId());
		newScript.setOrdem(ordem);
		setCurrentScript(newScript);
	}

	/**
	 * Define o script atual que será editado nesta instância do painel. 
	 * @param script Script a ser editado.
	 */
	public void setCurrentScript(SkWExtDBScript script) {
		// script must not be null and must have an id, since getId().toString() is called on it.
		// Null texts become empty strings, and an executar or tipo that is not in the option lists
		// selects the first option.
		this.currentScript = script;
		txIdScript.setText(script.getId().toString());
		txNome.setText(StringUtils.getNullAsEmpty(script.getNomeObj()));
		txTabela.setText(StringUtils.getNullAsEmpty(script.getNomeTab()));
		txObservacao.setText(StringUtils.getNullAsEmpty(script.getObservacao()));
		txOrcl.setText(StringUtils.getNullAsEmpty(script.getScriptOrcl()));
		txMsSQlServer.setText(StringUtils.getNullAsEmpty(script.getScriptMsSql()));
		cmbExecutar.select(getComboIndex(executar, script.getExecutar()));
		cmbTipo.select(getComboIndex(scriptTypes, script.getTipo()));
	}
	
	/**
	 * Retorna o script atual com os valores preenchidos nos campos.
	 * @return Script a ser gravado.
	 */
	public SkWExtDBScript getCurrentSript() {
		// Writes into the same object given to setCurrentScript, so a script taken from the grid
		// map is changed in place even if the save later fails.
		currentScript.setNomeObj(txNome.getText());
		currentScript.setNomeTab(txTabela.getText());
		currentScript.setObservacao(txObservacao.getText());
		currentScript.setTipo(cmbTipo.getText());
		currentScript.setExecutar(cmbExecutar.getText());
		currentScript.setScriptOrcl(txOrcl.getText());
		currentScript.setScriptMsSql(txMsSQlServer.getText());
		// The OS number is taken from the context when this method runs, not from the loaded
		// script.
		currentScript.setNumOs(context.getNumOs());
		return currentScript;
	}
	
	/**
	 * Função que verifica se todas as informações necessárias foram preenchidas, 
	 * joga IllegalArgumentException indicando qual a atributo inválido.
	 */
	public void validateForm() {
		// The checks run in field order and stop at the first failure. The caller shows the
		// exception message to the user.
		if(StringUtils.getEmptyAsNull(txNome.getText()) == null) {
			throw new IllegalArgumentException("Preencha o campo 'Nome'!");
		}
		if(StringUtils.getEmptyAsNull(txTabela.getText()) == null) {
			throw new IllegalArgumentException("Preencha o campo 'Tabela'!");
		}
		if(StringUtils.getEmptyAsNull(cmbTipo.getText()) == null) {
			throw new IllegalArgumentException("Escolha uma opção para o campo 'Tipo'!");
		}
		if(StringUtils.getEmptyAsNull(cmbExecutar.getText()) == null) {
			throw new IllegalArgumentException("Escolha uma opção para o campo 'Executar'!");
		}
		// At least one of the two SQL texts is required, and either one alone is enough.
		if(StringUtils.getEmptyAsNull(txOrcl.getText()) == null &&
				StringUtils.getEmptyAsNull(txMsSQlServer.getText()) == null) {
			throw new IllegalArgumentException("Preencha a instrução SQL para Oracle ou MS SQL Server!");
		}
		
	}
	
	/**
	 * Returns the index of the first option equal to value, or 0 for null or an unknown value. For
	 * example, 'SE_EXISTIR' gives 1.
	 */
	private int getComboIndex(String[] opcoes, String value) {
		if(value != null) {
			for(int i = 0; i < opcoes.length; i++) {
				if(value.equals(opcoes[i])) return i;
			}
		}
		return 0;
	}
	
	/**
	 * Acrescenta o delimitador de instrução no editor da base de dados informada.
	 */
	public void addScriptTerminator(ScriptEditorComposite.DataBase database) {
		// Any value other than Oracle, including null, appends to the SQL Server editor.
		if(database == ScriptEditorComposite.DataBase.Oracle) {
			txOrcl.append("\n/");
		} else {
			txMsSQlServer.append("\nGO");
		}
	}

}
