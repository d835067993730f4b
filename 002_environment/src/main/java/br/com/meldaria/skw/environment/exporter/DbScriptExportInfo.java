package br.com.meldaria.skw.environment.exporter;

/**
 * Informacoes necessarias para exportar scripts de uma base de dados repositorio
 * 
 *
 */
public interface DbScriptExportInfo {

	/**
	 * DbScriptExporter.execute calls this first, so any exception thrown here ends the export
	 * before a connection is opened.
	 */
	void validate() throws Exception;
	
	String getHost();

	String getServico();

	/**
	 * The exporter passes the port to the data source only when it is greater than zero.
	 */
	int getPorta();

	String getUsuario();

	String getSenha();

	/**
	 * valores possiveis: "ORACLE" ou "SQLSERVER"
	 */
	String getSgdbFilter();

	/**
	 * Versao SKW.  
	 * <p>
	 * Usada para compor o nome do arquivo exportado. Se nula, o nome usa a versao base do MGE.
	 */
	String getVersaoSKWFilter();

	/**
	 * Versao base do MGE usada como um "ponto de corte" para os scripts exportados.
	 */
	long getMgeBaseFilter();
	
	/**
	 * Path completo do diretorio onde ficara o arquivo gerado.
	 */
	String getDestDir();
	
	/**
	 * se VERDADEIRO as exportacoes anteriores existentes no diretorio destino serão EXCLUIDAS.
	 */
	boolean isManterApenasExpAtual();
	
	/**
	 * Se VERDADEIRO, a exportacao leva em consideracao os scripts da versao "TRUNK", sem limite superior
	 * de ocorrencia.
	 */
	boolean isTrunk();
	
	/**
	 * Inclui scripts que estão marcados como 'em teste' no campo EMTESTE
	 */
	boolean isIncluiEmTeste();
	
}
