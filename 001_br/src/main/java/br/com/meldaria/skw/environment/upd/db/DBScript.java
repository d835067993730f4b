/*
 * Holds one script block parsed from a .sql file: its header fields and its SQL body.
 * DBScriptParser fills the header by matching the string constants, ignoring case, against "name:
 * value" lines. Requer, Nro. O.S. and Ocorrencia are kept as BigDecimal and the rest as text.
 * getId builds a label from the header fields, and clone gives a field-for-field copy.
 */
package br.com.meldaria.skw.environment.upd.db;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class DBScript implements Cloneable {

	/**
	 * Values compared with the Conexao header. DBScriptParser cuts an ORCL body at its last "/"
	 * and any other at its last GO. DBScriptManualUpdater rejects a file whose Conexao does not
	 * match the data source type.
	 */
	public static final String CONEXAO_ORACLE = "ORCL";
	public static final String CONEXAO_MSSQL = "SQLSERVER";

	/**
	 * Header keys exactly as written before the colon; the parser ignores case, so "conexao: ORCL"
	 * still sets conexao.
	 */
	public static final String REQUER = "Requer";
	public static final String CONEXAO = "Conexao";
	public static final String DATA = "Data";
	public static final String NUM_SCRIPT = "Num.Script";
	public static final String NRO_OS = "Nro. O.S.";
	public static final String NOME = "Nome";
	public static final String STATUS = "Status";
	public static final String OBJETIVO = "Objetivo";
	public static final String NOME_OBJETO = "NomeObjeto";
	public static final String TIPO_OBJETO = "TipoObjeto";
	public static final String NOME_TABELA = "NomeTabela";
	public static final String EXECUTAR = "Executar";
	public static final String OCORRENCIA = "Ocorrencia";
	public static final String AUTOR = "Autor";
	public static final String WGE = "WGE";

	private BigDecimal requer;
	private String conexao;
	private String data;
	private String numScript;
	private BigDecimal nroOS;
	private String nome;
	private String status;
	private String objetivo;
	private String nomeObjeto;
	private String tipoObjeto;
	private String nomeTabela;
	private String executar;
	/**
	 * DBScriptManualUpdater reads the first script's ocorrencia as the version that orders whole
	 * files.
	 */
	private BigDecimal ocorrencia;
	private String autor;
	private String script;
	private String wge;

	public BigDecimal getRequer() {
		return requer;
	}
	public void setRequer(BigDecimal requer) {
		this.requer = requer;
	}
	public String getConexao() {
		return conexao;
	}
	public void setConexao(String conexao) {
		this.conexao = conexao;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getNumScript() {
		return numScript;
	}
	public void setNumScript(String numScript) {
		this.numScript = numScript;
	}
	public BigDecimal getNroOS() {
		return nroOS;
	}
	public void setNroOS(BigDecimal nroOS) {
		this.nroOS = nroOS;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getObjetivo() {
		return objetivo;
	}
	public void setObjetivo(String objetivo) {
		this.objetivo = objetivo;
	}
	public String getNomeObjeto() {
		return nomeObjeto;
	}
	public void setNomeObjeto(String nomeObjeto) {
		this.nomeObjeto = nomeObjeto;
	}
	public String getTipoObjeto() {
		return tipoObjeto;
	}
	public void setTipoObjeto(String tipoObjeto) {
		this.tipoObjeto = tipoObjeto;
	}
	public String getNomeTabela() {
		return nomeTabela;
	}
	public void setNomeTabela(String nomeTabela) {
		this.nomeTabela = nomeTabela;
	}
	public String getExecutar() {
		return executar;
	}
	public void setExecutar(String executar) {
		this.executar = executar;
	}
	public BigDecimal getOcorrencia() {
		return ocorrencia;
	}
	public void setOcorrencia(BigDecimal ocorrencia) {
		this.ocorrencia = ocorrencia;
	}
	public String getAutor() {
		return autor;
	}
	public void setAutor(String autor) {
		this.autor = autor;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	
	/**
	 * Num.Script wins when present. Otherwise a "TABLE" object whose NomeTabela
	 * StringUtils.getEmptyAsNull turns into null is labelled by its object name alone. All other
	 * scripts become "tipo tabela.objeto": TipoObjeto INDEX, NomeTabela CLIENTE and NomeObjeto IX1
	 * give "INDEX CLIENTE.IX1", while TipoObjeto "TABELA" drops the ".objeto" part.
	 */
	public String getId() {
		if(numScript != null) return numScript;
		StringBuilder id = new StringBuilder(); 
		if("TABLE".equals(tipoObjeto) && StringUtils.getEmptyAsNull(nomeTabela) == null) {
			return nomeObjeto;
		} else {
			id.append(tipoObjeto);
			id.append(" ");
			id.append(nomeTabela);
			if(!tipoObjeto.equals("TABELA")) {
				id.append(".");
				id.append(nomeObjeto);
			}
			
		}
		return id.toString();
	}
	
	/**
	 * Object.clone copies each field reference, so the copy shares the same String and BigDecimal
	 * values. Because the class implements Cloneable, the catch only keeps the checked exception
	 * out of the signature.
	 */
	@Override
	public DBScript clone() {
		DBScript clone = null;
		try {
			clone = (DBScript) super.clone();			
		} catch (CloneNotSupportedException e) {}
		return clone;
	}
	public String getWge() {
		return wge;
	}
	public void setWge(String wge) {
		this.wge = wge;
	}
	
	
}
