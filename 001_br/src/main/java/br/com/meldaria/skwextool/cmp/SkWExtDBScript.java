/*
 * Plain data holder for one script row used by ScriptGrid, with ten fields, each behind a getter
 * and setter that does no checks. The grid shows id, ordem, nomeObj, nomeTab, tipo, executar and
 * observacao; it does not show scriptOrcl, scriptMsSql or numOs.
 */
package br.com.meldaria.skwextool.cmp;

public class SkWExtDBScript {

	private Integer id;
	private String  nomeObj;
	private String  nomeTab;
	private String  tipo;
	private String  executar;
	private String  scriptOrcl;
	private String  scriptMsSql;
	private Integer ordem;
	private Integer numOs;
	private String 	observacao;

	public SkWExtDBScript() {}

	public Integer getId() {
		return id;
	}

	/**
	 * Takes an int that is boxed into the Integer field, so id stays null until this is first
	 * called. ScriptGrid needs id set before it can display or sort the row.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getNomeObj() {
		return nomeObj;
	}

	public void setNomeObj(String nomeObj) {
		this.nomeObj = nomeObj;
	}

	public String getNomeTab() {
		return nomeTab;
	}

	public void setNomeTab(String nomeTab) {
		this.nomeTab = nomeTab;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getExecutar() {
		return executar;
	}

	public void setExecutar(String executar) {
		this.executar = executar;
	}

	public String getScriptOrcl() {
		return scriptOrcl;
	}

	public void setScriptOrcl(String scriptOrcl) {
		this.scriptOrcl = scriptOrcl;
	}

	public String getScriptMsSql() {
		return scriptMsSql;
	}

	public void setScriptMsSql(String scriptMsSql) {
		this.scriptMsSql = scriptMsSql;
	}

	public Integer getOrdem() {
		return ordem;
	}

	public void setOrdem(Integer ordem) {
		this.ordem = ordem;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public void setNumOs(Integer numOs) {
		this.numOs = numOs;
	}
	
	public Integer getNumOs() {
		return numOs;
	}
}
