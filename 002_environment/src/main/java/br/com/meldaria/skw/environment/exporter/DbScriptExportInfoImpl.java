/*
 * Mutable settings bean for one script export: repository connection data, filters on database
 * type and base version, and the output directory. Its setters store values as given except the
 * database filter, which is normalized, and validate() rejects an unset base version, an unknown
 * database name or a missing destination directory before the exporter uses the settings.
 */
package br.com.meldaria.skw.environment.exporter;

import java.io.File;

public class DbScriptExportInfoImpl implements DbScriptExportInfo {

	private String host;
	private String servico;
	private int porta;
	private String usuario;
	private String senha;
	private String versaoSKWFilter;
	private String sgdbFilter;
	private long mgeBaseFilter;
	private boolean manterApenasExpAtual;
	private boolean incluiEmTeste;
	private boolean trunk;
	
	private File destDir;
	
	public DbScriptExportInfoImpl() 
	{

	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getServico() {
		return servico;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	/**
	 * Needs a directory set first, since destDir is dereferenced here; validate() checks the same
	 * field.
	 */
	public String getDestDir() {
		return destDir.getAbsolutePath();
	}

	public void setDestDir(File destDir) {
		this.destDir = destDir;
	}

	/**
	 * The path is wrapped without any check; a relative path is resolved against the working
	 * directory only when getAbsolutePath or exists is called.
	 */
	public void setDestDir(String destDir) {
		this.destDir = new File(destDir);
	}

	public boolean isManterApenasExpAtual() {
		return manterApenasExpAtual;
	}

	public void setManterApenasExpAtual(boolean manterApenasExpAtual) {
		this.manterApenasExpAtual = manterApenasExpAtual;
	}

	@Override
	public String getVersaoSKWFilter() {
		return versaoSKWFilter;
	}

	public void setVersaoSKWFilter(String versaoSKWFilter) {
		this.versaoSKWFilter = versaoSKWFilter;
	}

	public long getMgeBaseFilter() {
		return mgeBaseFilter;
	}

	public void setMgeBaseFilter(long mgeBaseFilter) {
		this.mgeBaseFilter = mgeBaseFilter;
	}

	public String getSgdbFilter() {
		return sgdbFilter;
	}

	/**
	 * Upper-cases the value and maps the short form "SQL" to "SQLSERVER", so "sql" becomes
	 * "SQLSERVER" and "oracle" becomes "ORACLE"; a null argument leaves the earlier value in
	 * place.
	 */
	public void setSgdbFilter(String sgdbFilter) {
		if (sgdbFilter != null) {
			this.sgdbFilter = sgdbFilter.toUpperCase();
			if ("SQL".equals(this.sgdbFilter)) {
				this.sgdbFilter = "SQLSERVER";
			}
		}
	}

	public boolean isIncluiEmTeste() {
		return incluiEmTeste;
	}

	public void setIncluiEmTeste(boolean incluiEmTeste) {
		this.incluiEmTeste = incluiEmTeste;
	}

	public boolean isTrunk() {
		return trunk;
	}

	public void setTrunk(boolean trunk) {
		this.trunk = trunk;
	}

	/**
	 * Valida os dados para realizar a exportacao.
	 */
	@Override
	public void validate() {
		
		// Zero is the default of the long field, so this catches a base version that was never
		// set.
		if (mgeBaseFilter == 0l) {
			throw new IllegalArgumentException(" Informe a versão base dos scripts do MGE. Parâmetro: \"mgeBaseFilter\"");
		}

		// Any substring of "ORACLE-SQLSERVER" passes this check, for example "SQLSERVER" or "ORACLE";
		// "SQL" is stored as "SQLSERVER" by the setter.
		// The exporter then treats every value other than "SQLSERVER" as Oracle.
		if (sgdbFilter == null || "ORACLE-SQLSERVER".indexOf(sgdbFilter) < 0) 
		{
			throw new IllegalArgumentException("Atributo \"sgdb\" deve conter o valor \"ORACLE\" ou \"SQL\". (sem distinção de caixa alta/baixa) ");
		}
		
		// The directory must already exist; nothing here creates it.
		if (destDir == null || !destDir.exists() || !destDir.isDirectory()) {
			throw new IllegalArgumentException( new StringBuilder()
													.append("Atributo \"destDir\" não está setado com um diretório válido: ")
													.append(destDir)
													.toString() );
		}
	}

	
}
