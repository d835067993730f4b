package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.SystemI18nInfo;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.skwchange.SkwBranch;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.mbean.ServerMBeanAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.AuthorizationUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Classe destinada a receber métodos com funcionamento genérico. E que envolva
 * a conexão a um ambiente Meldaria-W, por isso métodos que tratam banco de
 * dados, parâmetros env do jboss, javas e afins são possíveis de estarem aqui.
 * Para métodos com uso específico a determinados programas, como o programa de ambientes
 * ou o subversion, crie uma classe específica para ele, algo como SkwChangeUtil,
 */
public class EnvironmentUtil {

    public static enum SO {
    	Windows, Linux
    }

    /**
     * Define a situação de um caso de teste.
     */
    public static enum Status {
	Ok, Warn, Error
    }

    /**
     * The constant names are written straight into SQL as TSIPAR column names. Renaming one
     * changes the column being read or written.
     */
    public static enum TSIPARField {
    	TEXTO, INTEIRO, LOGICO
        }
    
    
    private static EnvironmentUtil instance;

    /**
     * Nome que simboliza o desenvolvimento.
     */
    public static final String SKW_TRUNK_NAME = "desenvolvimento";
    
    /**
     * Digit width per version segment for getDBScriptVersion. A negative entry means the segment
     * is copied unpadded. The array length fixes how many segments a version must have.
     */
    private static final int[] SCRIPT_MASK = { -1, 2, 4 };

    /**
     * parâmetro que informa a versão dos scripts MGE.
     */
    public static final String TSIPAR_VERSAOATUALDB = "VERSAOATUALDB";

    /**
     * parâmetro que guarda a informação de versão do dicionario de dados atual.
     */
    public static final String TSIPAR_VERSAOSKWDD = "VERSAOSKWDD";

    /**
     * parâmetro que informa a versão da instalação atual
     */
    public static final String TSIPAR_VERSAOSKWBIN = "VERSAOSKWBIN";

    /**
     * parâmetro que registra a última versão do sistema
     */
    public static final String TSIPAR_ULTIMASKWVER = "ULTIMASKWVER";
    
    /**
     * Prefixo das chaves de informação de i18n em TSIPAR. <br><br>
     * Ex.: SKWI18N-PT_BR para o português, SKWI18N-EN_US para o inglês.
     */
    public static final String TSIPAR_I18N_BASE = "SKWI18N-";

    /**
     * Padrão do arquivo ear do Meldaria-W
     */
    public static final Pattern SYSTEM_EAR_PATTERN = Pattern.compile("(sankhya|jiva).*\\.ear", Pattern.DOTALL);

    public static final int JBOSS_SNK_MODIFY_ID = 15;

    /**
     * Identificador do módulo do sistema no MGE, usado no ts.
     */
    public static final String TSIPAR_MODULO_CONFIG_SISTEMA = "B";
    
    private static SO sitemaOperacional;
    
    /**
     * Indica se o java é 64
     */
    private static Boolean x64;

    public static EnvironmentUtil getInstance() {
		if (instance == null) {
			instance = new EnvironmentUtil();
		}
		return instance;
    }

    /**
     * Utilizado para decidirmos quais arquivos deletar(ou manter) no início da atualização
     * e decidir se atualizaremos. Logo, atende conforme o build tbm
     * 
     * @return 0 se iguais, -1 se primeira for mais antiga que a segunda, 1 se primeira for
     * mais nova que a segunda.
     * @param versionA primeira versão a comparar
     * @param versionB segunda versão a comparar
     * @param buildSeparator se null ignora o build, senão o build é comparado
     * quando as versões forem iguais
     */
    public static int compareVersion(String versionA, String versionB,
	    String buildSeparator) throws Exception {
		
    	if(versionA == null && versionB == null) {
	    return 0;
	} else if(versionA == null) {
	    return -1;
	} else if(versionB == null) {
	    return 1;
	}

	SkwBranch branchA = SkwBranch.parse(versionA);
	SkwBranch branchB = SkwBranch.parse(versionB);
	if (branchA == null && branchB == null) {
	    int versionALim = versionA.length();
	    int versionBLim = versionB.length();

	    if (buildSeparator != null) {
			versionALim = versionA.indexOf(buildSeparator);
			if (versionALim == -1) {
			    StringBuilder err = new StringBuilder();
			    err.append("Erro ao comparar versões: Não foi possível separar versão e build para '")
				    .append(versionA).append("' ");
			    err.append("(separador de build '").append(buildSeparator)
				    .append("')");
			    throw new IllegalArgumentException(err.toString());
			}
	
			versionBLim = versionB.indexOf(buildSeparator);
			if (versionBLim == -1) {
			    StringBuilder err = new StringBuilder();
			    err.append("Erro ao comparar versões: Não foi possível separar versão e build para '")
				    .append(versionB).append("' ");
			    err.append("(separador de build '").append(buildSeparator)
				    .append("'");
			    throw new IllegalArgumentException(err.toString());
			}
	    }
	    String aSemBuild = versionA.substring(0, versionALim);
	    String bSemBuild = versionB.substring(0, versionBLim);
	    // The trunk name beats any numbered version. When both sides are trunk, the order falls
	    // through to the build comparison.
	    if( ( EnvironmentUtil.SKW_TRUNK_NAME.equals(aSemBuild) ) || ( EnvironmentUtil.SKW_TRUNK_NAME.equals(bSemBuild) ) ) {
				if ( ( EnvironmentUtil.SKW_TRUNK_NAME.equals(aSemBuild) ) && ( !EnvironmentUtil.SKW_TRUNK_NAME.equals(bSemBuild) ) ) {
				    return 1;
				} else if ( ( !EnvironmentUtil.SKW_TRUNK_NAME.equals(aSemBuild) ) && ( EnvironmentUtil.SKW_TRUNK_NAME.equals(bSemBuild) ) ) {
				    return -1;
				}
			} else {
				String[] arrayA = aSemBuild.split("\\.");
				String[] arrayB = bSemBuild.split("\\.");
				if (arrayA.length-arrayB.length!=0)return arrayA.length-arrayB.length>0?-1:1;
				// The segment counts are equal here, so indexing arrayB with i stays in range.
				// Non-numeric segments make parseInt throw.
				for (int i=0; i<arrayA.length; i++){
				    if(Integer.parseInt(arrayA[i])-Integer.parseInt(arrayB[i])!=0) {
				    	return Integer.parseInt(arrayA[i])-Integer.parseInt(arrayB[i])>0?1:-1;
				    }
				}
			}
	    
		if(buildSeparator == null)return 0;
	
		// The build is everything after the first separator. Example with "_": "1.8.0_151" against
		// "1.8.0_60" has equal segments, so 151 > 60 gives 1.
		int buildA = Integer.parseInt(versionA.substring(versionA
			.indexOf(buildSeparator) + 1, versionA.length()));
		int buildB = Integer.parseInt(versionB.substring(versionB
			.indexOf(buildSeparator) + 1, versionB.length()));
	
		if (buildA - buildB == 0)
		    return 0;
		else
		    return buildA - buildB > 0 ? 1 : -1;
	} else if ((branchA == null)) {
			return -1;
	} else if ((branchB == null)) {
			return 1;
	} else {
			return branchA.compareTo(branchB);
	}
    }

    /**
     * Deleta da pasta deploy os jar/sar/war versionados (incluindo desenvolvimento)
     * e os ear's do sistema (meldaria ou jiva).
     * 
     * @return retorna os arquivos não deletados conseguidos dentro da pasta deploy do jboss
     * @throws Exception
     */
    public static Set<File> deleteOldBinaryFiles(File jbossDefaultDir) throws Exception {
	// This matches versioned jar, sar and war names such as "x3.25.1b777.jar" or
	// "desenvolvimentob12.war", plus any name containing meldaria or jiva and ending in ".ear".
	// find() lets the match sit anywhere in the name.
	Pattern p = Pattern
		.compile("(\\d+\\.\\d+\\.\\d+b\\d+|desenvolvimentob\\d+)\\.[jsw]ar\\b" +
				 "|(sankhya|jiva).*\\.ear");
	File[] deployFiles = new File(jbossDefaultDir, "deploy").listFiles();
	Set<File> dontDeletedFiles = new HashSet<File>();
	Matcher m = null;
	// A missing or unreadable deploy folder makes listFiles return null, which yields an empty
	// set.
	if (deployFiles == null || deployFiles.length < 1) 
		return dontDeletedFiles;

	for( File f : deployFiles ) {
		m = p.matcher(f.getName());
	    if( m.find() ){
	    	if (!f.delete()){
		    	dontDeletedFiles.add(f);
	    	}
	    }
    }
	return dontDeletedFiles;
    }
    
    /**
     * Utilizado para exclusão do .war de ajuda na atualização
     * 
     * @param deployDir
     */
    public static void deleteSkwAjuda( File deployDir ) {
    	File[] files = deployDir.listFiles();
    	if( files == null )
    		return;
    	
    	for( File f : files) {
    		if( f.getName().startsWith("skwajuda") || f.getName().startsWith("jvwajuda") ) {
    			f.delete();
    		}
    	}
    }

    /**
     * Retorna a versão dos scripts a partir do TSIPAR.
     * 
     * @param connection
     */
    public static BigDecimal getMGEDBScriptVersion(Connection connection) throws Exception {

	if(connection == null) {
	    throw new IllegalArgumentException("Erro ao obter versão do scripts MGE: Conexão passada como argumento está nula");
	}
	
	Statement st = null;
	try {
    	st = connection.createStatement();
		ResultSet rset = st
			.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE LIKE 'VERSAOATUALDB'");

	if( ! rset.next())
	    return null;

	return rset.getBigDecimal(1);
	} finally {
	    close(st);
	}

    }
    
    /**
     * Se conecta ao ambiente e retorna as informações do último deploy realizado.
     * 
     * @return informações binárias do sistema, ou null se não houver o parâmetro.
     * @throws Exception
     */
    public static SystemBinaryInfo getSystemBinaryInfo(Connection connection) throws Exception {

    PreparedStatement ps = null;
	try {
		ps = connection
			.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? ");
	    ps.setString(1, EnvironmentUtil.TSIPAR_VERSAOSKWBIN);
	    ResultSet rs = ps.executeQuery();
	    if (!rs.next()) {
	    	return null;
	    }
		return SystemBinaryInfo.fromTsiparText(rs.getString(1));
	
		} finally {
	    close(ps);
	}
    }
    
    /**
     * Retorna um Map com a informações de todos os i18n contidos no ambiente
     * @param connection conexão com o ambiente
     * @param msgHndl mensagens são enviadas para retornar alguns problemas
     * @return Map<locale, SystemI18nInfo>
     * @throws Exception
     */
    public static Map<String, SystemI18nInfo> getSystemI18nInfoByLocales(
    		Connection connection, MsgHandler msgHndl) throws Exception {

		Statement st = null;
	
		try {
			st = connection.createStatement();
			ResultSet rset = st
				.executeQuery("SELECT CHAVE, TEXTO FROM TSIPAR " +
							"WHERE CHAVE LIKE '" + EnvironmentUtil.TSIPAR_I18N_BASE + "%' ");
		
		Map<String, SystemI18nInfo> i18nInfos = new HashMap<String, SystemI18nInfo>();
		
		String chave = null;
		String texto = null;
		
		while( rset.next() ) {
			try {
				chave = rset.getString(1).trim().toUpperCase(); // O padrão é maiúsculo as chaves
				texto = rset.getString(2);
				
				i18nInfos.put(chave.replace(EnvironmentUtil.TSIPAR_I18N_BASE, ""), SystemI18nInfo.fromTsiparText(texto) );
			} catch(Exception e) {
				msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Erro ao parsear informações da chave: "+chave);
			}
		}
	
		try {
		    rset.close();
		} catch(Exception e){}
		
		return i18nInfos;
	
		} finally {
		    close(st);
		}
    }
    
	/**
	 * Delete-then-insert keeps a single VERSAOSKWBIN row whether or not one existed before. This
	 * method does not commit, so atomicity depends on the caller's auto-commit setting.
	 */
	public static void setSkwBinaryInfo( Connection connection, SystemBinaryInfo newSkwBinaryInfo ) throws Exception {

	PreparedStatement psDel = null, psInsert = null;
	try {
		psDel = connection
			.prepareStatement("DELETE FROM TSIPAR WHERE CHAVE = ?");
	    psDel.setString(1, EnvironmentUtil.TSIPAR_VERSAOSKWBIN);
	    
	    if( psDel.execute() ){
	    	System.out.println("Deletou!");
	    }
	    
		// Insere a nova versão completa atualizada !
	    StringBuilder sqlInsert = new StringBuilder();
	    sqlInsert.append("INSERT INTO TSIPAR(CHAVE, DESCRICAO, ABA, CODUSU, TIPO, MODULO, LOGICO, TEXTO)")
	    	.append(" VALUES( ?, ?, ?, ?, ?, ?, ?, ?) ");
	    psInsert = connection.prepareStatement(sqlInsert.toString());
	    psInsert.setString(1, EnvironmentUtil.TSIPAR_VERSAOSKWBIN);
	    psInsert.setString(2, "Informações de Atualização dos arquivos binários");
	    psInsert.setString(3, "Geral");
	    psInsert.setInt(4, 0);
	    psInsert.setString(5, "T");
	    psInsert.setString(6, EnvironmentUtil.TSIPAR_MODULO_CONFIG_SISTEMA);
	    psInsert.setString(7, "N");
	    psInsert.setString(8, newSkwBinaryInfo.getContentAsTsiparText());
	    psInsert.executeUpdate();
	    
	} finally {
	    close(psDel);
	    close(psInsert);
	}
    }

    /**
     * responsável por fazer a inserção da última versão do sistema
     */
    public static void setUltimaVersaoSkw(Connection c, String versaoSkw)
    	throws Exception {

		Statement stGet = null;
		PreparedStatement psIns = null, psUpd = null;
		try {
			StringBuilder sqlGet = new StringBuilder();
			sqlGet.append("SELECT TEXTO FROM TSIPAR WHERE CHAVE = '")
				.append(EnvironmentUtil.TSIPAR_ULTIMASKWVER).append("'");
		stGet = c.createStatement();
		ResultSet rsGet = stGet.executeQuery(sqlGet.toString());
		if (rsGet.next()) {
		    // se igual significa que já está atualizado!
		    if( versaoSkw.equals(rsGet.getString(1)) ) {
		    	return;
		    }
		    
		    psUpd = c.prepareStatement("UPDATE TSIPAR SET TEXTO = ?, DATA = ? WHERE CHAVE = ? ");
		    psUpd.setString(1, versaoSkw);
		    psUpd.setTimestamp(2, new Timestamp( System.currentTimeMillis() ));
		    psUpd.setString(3, EnvironmentUtil.TSIPAR_ULTIMASKWVER);
		    psUpd.executeUpdate();
		} else {
		    StringBuilder sqlIns = new StringBuilder();
		    sqlIns.append(" INSERT INTO TSIPAR(CHAVE, DATA, TEXTO, DESCRICAO, ABA, CODUSU, TIPO, MODULO, LOGICO) ");
		    sqlIns.append(" VALUES(?, ? , ?, 'Registro de modificação de versão do sistema', 'Geral', 0, 'T', 'B', 'N')");
		    psIns = c.prepareStatement(sqlIns.toString());
		    psIns.setString(1, EnvironmentUtil.TSIPAR_ULTIMASKWVER);
		    psIns.setTimestamp(2, new Timestamp( System.currentTimeMillis() ));
		    psIns.setString(3, versaoSkw);
		    psIns.execute();
		}
	} finally {
	    close(stGet, psIns, psUpd);
	}
    }
    
    /**
     * Adiciona as informações passadas com relação a uma tag de i18n.
     * 
     * <br><br>Obs.: Não se preocupa em salvar todas as mensagens, apenas as chaves conhecidas de
     * importação.
     * 
     * @see SystemI18nInfo
     * @param connection conexão com o ambiente
     * @param locale locale que a informação será adicionada, ou matualizada
     * @throws Exception
     */
    public static void setSytemI18nInfo( Connection connection, String locale, SystemI18nInfo newSysI18nInfo  ) throws Exception {

		PreparedStatement ps = null, psDel = null;
	try {
	    psDel = connection.prepareStatement("DELETE TSIPAR WHERE upper(CHAVE) = ?");
	    psDel.setString(1, EnvironmentUtil.TSIPAR_I18N_BASE + locale.toUpperCase());
	    psDel.execute();
	    close(psDel);
	    StringBuilder sql = new StringBuilder();
	
	    // Insere a nova versão completa atualizada !
	    sql.append(" INSERT INTO TSIPAR(CHAVE, TEXTO, DESCRICAO, ABA, CODUSU, TIPO, MODULO, LOGICO) ");
	    sql.append(" VALUES(?, ? , 'Inf. de Atualização Meldaria-W i18n', 'Geral', 0, 'T', ?, 'N')");
		ps = connection.prepareStatement(sql.toString());
	    ps.setString(1, EnvironmentUtil.TSIPAR_I18N_BASE + locale.toUpperCase());
	    ps.setString(2, newSysI18nInfo.getContentAsTsiparText());
	    ps.setString(3, EnvironmentUtil.TSIPAR_MODULO_CONFIG_SISTEMA);
	    ps.execute();
	} catch(Exception e) {
	    connection.rollback();
	    throw e;
	} finally {
	    close(ps, psDel);
	}
    }

    /**
     * Faz atualizações na tabela TSIPAR relacionada ao Dicionário de Dados, registrando
     * as informações do último xml importado. Faz toda a atualização em uma transação.
     */
    public static boolean setDataDictionaryInfo(Connection connection,
    	Element ddXmlRootElement) throws Exception {

    String INDEFINIDO = "NÃO INFORMADO";
	StringBuilder ddInfo = new StringBuilder();
	
	ddInfo.append("\n  Versao do Exportador: ");
	String value = ddXmlRootElement.getAttributeValue("ver_exportador");
	ddInfo.append(value == null ? INDEFINIDO : value);
	
	ddInfo.append("\n        Base de Origem: ");
	value = ddXmlRootElement.getAttributeValue("usuario");
	ddInfo.append(value == null ? INDEFINIDO : value);
	
	ddInfo.append("\n    Data de Exportação: ");
	value = ddXmlRootElement.getAttributeValue("dh_alter");
	ddInfo.append(value == null ? INDEFINIDO : value);
	
	ddInfo.append("\n    Data de Importação: ");
	ddInfo.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
	
	String skwFullVersion = ddXmlRootElement.getAttributeValue("skwFullVersion");
	ddInfo.append("\n        Versao sistema: ");
	ddInfo.append(skwFullVersion == null ? INDEFINIDO : skwFullVersion);
	
	// Local host name lookup can throw UnknownHostException before any database work starts. The
	// Host line is added only when the name is non-empty.
	String host = InetAddress.getLocalHost().getHostName();
	if(StringUtils.getEmptyAsNull(host) != null) {
	    ddInfo.append("\n                  Host: ");
	    ddInfo.append(host);
	}
		
	PreparedStatement ps = null;
	try {

	    connection.setAutoCommit(false);

	    // Elimina a anterior
	    ps = connection.prepareStatement("DELETE TSIPAR WHERE CHAVE = ? ");
	    ps.setString(1, TSIPAR_VERSAOSKWDD);
	    ps.execute();
	
	    close(ps);
	
	    StringBuilder sql = new StringBuilder();
	    sql.append("INSERT INTO")
		    .append("\tTSIPAR (CODUSU,CHAVE,DESCRICAO,ABA,TIPO,TEXTO) ")
		    .append("\tVALUES (?, ?, ?, ?, ?, ?) ");
	
	    // Insere a nova versão completa atualizada !
	    ps = connection.prepareStatement(sql.toString());
	    ps.setBigDecimal(1, BigDecimal.ZERO);
	    ps.setString(2, EnvironmentUtil.TSIPAR_VERSAOSKWDD);
	    ps.setString(3,
		    "Informações de Atualização do Dicionário de Dados");
	    ps.setString(4, "Geral");
	    ps.setString(5, "T");
	    ps.setString(6, ddInfo.toString());
	    ps.execute();
	
	    connection.commit();
	
	} catch (Exception e) {
	    connection.rollback();
	    throw e;
	} finally {
	    close(ps);
	}
	
	return true;
    }

    /**
     * Each object is closed on its own, so a failure on one does not stop the others.
     */
    public static void close(Object... objectCloseable) {
	for (Object o : objectCloseable) {
	    close(o);
	}
    }

    /**
     * Tenta fazer um flush, e depois um close no objeto passado com try catch e sem
     * estar fortemente tipado. Isto alivia o fato de estarmos sujando o código do
     * try catch e reduzindo vários deles para um.
     */
    public static void close(Object o) {
    	if (o == null)
    	    return;
	
    	try {
        	Method flush = o.getClass().getMethod("flush");
        	flush.invoke(o);
    	} catch (Exception e) {
    	    // ignora
    	}
    	
    	try {
    		Method close = o.getClass().getMethod("close");
    		close.invoke(o);
    	} catch (Exception e) {
    	    // ignora
    	}
    }

    /**
     * The column comes from the enum, never from the caller's text. It returns the row count,
     * which is 0 when the key does not exist. No row is inserted.
     */
    public static int updateMGEParamField(Connection connection,
	    String chaveParam, TSIPARField field, Object paramValue) throws Exception {

		PreparedStatement ps = null;
	try {
	    // atualiza o parâmetro em tsipar
	    StringBuilder sql = new StringBuilder();
	    sql.append(" UPDATE ");
	    sql.append(" \tTSIPAR ");
	    sql.append(" SET ");
	    sql.append( field.toString() );
	    sql.append(" = ? ");
	    sql.append(" WHERE ");
	    sql.append("\tCHAVE = ? ");
	    ps = connection.prepareStatement(sql.toString());
	    ps.setObject(1, paramValue);
	    ps.setObject(2, chaveParam);
	    return ps.executeUpdate();
	    
	} finally {
	    close(ps);
	}
    }

    /**
     * 
     * @param connection
     * @param paramName Nome do tsipar
     * @param field campo a ser lido
     * @return valor do campo informado se houver um parâmetro com a constante especificada,
     * null caso contrário.
     */
    public static String getMGEParamField(Connection connection,
	    String paramName, TSIPARField field) throws Exception {

    String paramValue = null;
	PreparedStatement ps = null;
	try {

	    StringBuilder sql = new StringBuilder();
	    sql.append(" SELECT ");
	    sql.append( field.toString() );
	    sql.append(" FROM ");
	    sql.append("\tTSIPAR");
	    sql.append(" WHERE ");
	    sql.append("\tCHAVE = ? ");
	    ps = connection.prepareStatement(sql.toString());
	    ps.setString(1, paramName);
	    ResultSet rs = ps.executeQuery();
	
	    if (rs.next()) {
		paramValue = rs.getString(1);
	    }
	
	} finally {
	    close(ps);
	}

	return paramValue;
    }
    
    public static String getMGEParamText(Connection connection, String paramName) throws Exception {
    	return getMGEParamField(connection, paramName, TSIPARField.TEXTO);
    }

	/**
	 * This runs as a single transaction. Every row still below VERSAO 2 is rewritten and marked
	 * VERSAO 2, so a later run skips the rows already converted. ACESSO is read as hexadecimal,
	 * and a non-hex value aborts and rolls back the whole run.
	 */
	public static void updateAccessBitMap(Connection conn) throws Exception {
	
	PreparedStatement psUpdate = null;
	Statement st = null;
	
	try {
	    conn.setAutoCommit(false);
	    
	    StringBuffer sqlUpd = new StringBuffer();
	    sqlUpd.append(" UPDATE ");
	    sqlUpd.append("    TDDPER ");
	    sqlUpd.append(" SET ");
	    sqlUpd.append("    ACESSO = ?, ");
	    sqlUpd.append("    VERSAO = 2 ");
	    sqlUpd.append(" WHERE ");
	    sqlUpd.append("    IDACESSO = ? ");
	    sqlUpd.append("    AND CODUSU = ? ");
	    sqlUpd.append("    AND CODGRUPO = ? ");
	    psUpdate = conn.prepareStatement(sqlUpd.toString());
	    
	    st = conn.createStatement();
	    
	    ResultSet rs = st.executeQuery("SELECT * FROM TDDPER WHERE VERSAO IS NULL OR VERSAO < 2");
	    
	    while( rs.next() ) {
		BigDecimal codUsu = rs.getBigDecimal("CODUSU");
		BigDecimal codGrupo = rs.getBigDecimal("CODGRUPO");
		String idAcesso = rs.getString("IDACESSO");
		String acesso = rs.getString("ACESSO");
		
		// A null ACESSO, or one whose value is not positive, is written as "0" without
		// shifting.
		String novoAcesso = "0";
		if(acesso != null) {
		    BigInteger bi = new BigInteger(acesso.trim(), 16);
		    if(bi.signum() > 0) {
			novoAcesso = AuthorizationUtils.shiftBitMapDomains(bi, 3, 4, 6).toString(16);
		    }
		}
		
		psUpdate.clearParameters();
		psUpdate.setString(1, novoAcesso);
		psUpdate.setString(2, idAcesso);
		psUpdate.setBigDecimal(3, codUsu);
		psUpdate.setBigDecimal(4, codGrupo);
		psUpdate.executeUpdate();
	    }
	    
	    conn.commit();
	    
	} catch(Exception e) {
	    if(conn != null) {
		try {
		    conn.rollback();
		    close(conn);
		} catch (SQLException e1) { }
	    }
	    throw e;
	    
	} finally {
	    close(st);
	    close(psUpdate);
	}
    }
    
    /**
     * Retorna a quantidade livre em bytes de memória ram
     * @return Long que representa a quantidade livre de ram instalada em bytes
     */
	public static long getFreeBytesRamMemory() {
		try {
			Object opSysMx = ManagementFactory.getOperatingSystemMXBean();
			Method m = opSysMx.getClass().getMethod("getFreePhysicalMemorySize");
			m.setAccessible(true); // because it's a jvm internal implementation
			
			if (m == null) {
				return -1;
			}
			
			Object l = m.invoke(opSysMx);
			Long mem = new Long(l.toString());
			return mem.longValue();
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Retorna o total de bytes em memória instalado na máquina
	 * @return long que representa o total de ram instalada em bytes
	 */
	public static long getTotalBytesRamMemory() {
		try {
			Object opSysMx = ManagementFactory.getOperatingSystemMXBean();
			Method m = opSysMx.getClass().getMethod("getTotalPhysicalMemorySize");
			m.setAccessible(true); // because it's a jvm internal implementation
			
			if (m == null) {
				return -1;
			}
			
			Object l = m.invoke(opSysMx);
			Long mem = new Long(l.toString());
			return mem.longValue();
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Retorna o sistema operacional que o programa está em execução
	 */
	public static SO getSO() {
		if (sitemaOperacional == null) {
			String osName = System.getProperty("os.name");
			Pattern pattern = Pattern.compile("windows", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(osName);
			if (matcher.find()) {
				sitemaOperacional = SO.Windows;
			} else {
				sitemaOperacional = SO.Linux;
			}
		}
		return sitemaOperacional;
	}

	/**
	 * Retorna o tipo de separador de classpath ":", ou ";"
	 */
	public static String pathSeparator() {
		if (getSO() == SO.Windows)
			return ";";
		return ":";
	}
	
	/**
	 * Indica qual o arquivo ear do Meldaria-W que existe no diretório passado como argumento.
	 * 
	 * @param dir diretório para ser procurado o ear do Meldaria-W
	 * @return o próprio ear do sistema, null se não houver nenhum, ou explode caso encontre
	 * mais de um ear.
	 */
	public static File getSystemEar( File dir ) {

		File[] earFileNames = dir
				.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						if (!name.endsWith(".ear")) {
							return false;
						} else {
							Matcher m = SYSTEM_EAR_PATTERN.matcher(name);
							return m.find();
						}
					}
				});

		if ( !( earFileNames == null ) && !( earFileNames.length <= 1 ) ) {
			StringBuilder stb = new StringBuilder();
			stb.append("Erro interno: O diretório ")
					.append(dir.getAbsolutePath())
					.append(" contém mais de uma instalação do sistema. Arquivos: ");

			for (int i = 0; i < (earFileNames.length); i++) {
				stb.append("\n-> ").append(earFileNames[i]);
			}

			throw new IllegalStateException(stb.toString());
		} else if( !( earFileNames == null ) &&
			( earFileNames.length == 1 ) ) {
			return earFileNames[0];
		}
		
		return null;
	}

	/**
	 * Baixa o conteúdo da url informada para o arquivo indicado.
	 */
	public static void downloadUsingNio(String url, String file) throws IOException {
		URL urlObj = new URL(url);
		try (ReadableByteChannel readableBC = Channels.newChannel(urlObj.openStream());
				FileOutputStream fileOS = new FileOutputStream(file)) {
			fileOS.getChannel().transferFrom(readableBC, 0, Long.MAX_VALUE);
		}
	}

	/**
   	 * Descobre alguns dados do ambiente para ser incluído em registros de log
	 * 
	 * @see EnvironmentUtil#buildApplicationServerID(Map)
	 */
	public static String buildApplicationServerID() {
	    return buildApplicationServerID(null);
	}

	/**
   	 * Descobre alguns dados do ambiente para ser incluído em registros de log. Semalhante
   	 * a buildApplicationServerID, porém tem o argumento também para incluir dados a
   	 * mais, informados, que o ambiente não conseguirá achar.
   	 * 
   	 * @param extraInfo informações extras para compor o grupo de informações sobre o servidor
   	 * @see EnvironmentUtil#buildApplicationServerID()
   	 */
	public static String buildApplicationServerID(Map<String, String> extraInfo) {

		ServerMBeanAdapter serverMBean = ServerMBeanAdapter.fromEnvironment();

	String host = System.getProperty("jboss.host.name");
	JsonObject json = new JsonObject();
	if(StringUtils.getEmptyAsNull(host) != null) {
	    json.addProperty("host", host);
	} else {
	    JsonArray arrayJson = new JsonArray();
	    Set<String> networkInterfaces = null;
	    try { networkInterfaces = getNetworkInterfaces(); } catch(Exception e) { }
	    if(networkInterfaces != null && !networkInterfaces.isEmpty()) {
		for (String ni : networkInterfaces) {
		    arrayJson.add(new JsonPrimitive(ni));
		}
		json.add("host", arrayJson);
	    }
	}
	
	if (serverMBean.getHttpPort()>0) {
	    json.addProperty("port", serverMBean.getHttpPort());
	}
	
	// When the MBean home is not an existing directory, jboss.home.dir is tried. "home" is added
	// only if the chosen path exists as a directory.
	String home = serverMBean.getServerHomeDir();
	File homeDir = new File(home);
	if( ! homeDir.exists() || ! homeDir.isDirectory() ) {
		home = System.getProperty("jboss.home.dir");
	    if(StringUtils.getEmptyAsNull(home) != null) {
	    	homeDir = new File(home);
	    }
	}

	if(homeDir.exists() && homeDir.isDirectory()) {
	    json.addProperty("home", home);
	    
	    String jdbcUrl = null;
	    
	    try {
		Server server = Server.instance(homeDir);
		server.loadDataSource(new DefaultMsgHandler());
		
		DataSource ds = server.getDataSource();
		jdbcUrl = ds.buildJdbcString();
		if(jdbcUrl != null) {
		    json.addProperty("jdbcUrl", jdbcUrl);
		}
		if(StringUtils.getEmptyAsNull(ds.getUser()) != null) {
		    json.addProperty("dbUser", ds.getUser());
		}
		if(StringUtils.getEmptyAsNull(ds.getSidInstance()) != null) {
		    if(ds.isOracleType()) {
			json.addProperty("SID", ds.getSidInstance());
		    } else {
			json.addProperty("Instance", ds.getSidInstance());
		    }
		}
	    } catch (Exception e) { /* ignora */ }
	}
        
        if(extraInfo != null) {
	    for( Map.Entry<String, String> info : extraInfo.entrySet() ) {
		    if(info.getKey() != null) {
                    	json.addProperty(info.getKey(), StringUtils.getNullAsEmpty(info.getValue()));
	    	}
	    }
       	}
        
	return json.toString();
    }
    
    /**
     * Pega a lista de nomes da interface de rede, para auxiliar na descoberta do host
     * @see #buildApplicationServerID(Map)
     */
    public static Set<String> getNetworkInterfaces() throws Exception {
		Set<String> netInterfaces = new HashSet<String>();
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		while(e.hasMoreElements()) {
		    NetworkInterface n = e.nextElement();
		    Enumeration<InetAddress> ee = n.getInetAddresses();
		    while (ee.hasMoreElements()) {
				InetAddress i = ee.nextElement();
				if( !i.isLinkLocalAddress() && !i.isLoopbackAddress() ) {
					netInterfaces.add(i.getHostName());
				}
		    }
		}
		return netInterfaces;
    }

	/**
	 * Retorna true se a jvm é 64 bits
	 */
	public static boolean isX64() {
		if(x64 == null) {
			x64 = System.getProperty("os.arch").indexOf("64") != -1;
		}
		return x64;
	}
	
	/**
	 * Retorna o charset do banco, em oracle uma outra consulta é feito a V$NLS_PARAMETERS,
	 * para sql server é utilizado a consulta: SELECT CAST( DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR )
	 * @param connection
	 * @return
	 */
	public static String getDataBaseCharset(Connection connection) throws Exception{
		
		String dbEncod = null;
		
		ResultSet rs = null;
		Statement st = null;
		try {
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			
			if( isOracleConnection(connection) ) {
				//captura o encoding no oracle
				sql.append(" SELECT ");
				sql.append("\tVALUE ");			
				sql.append(" FROM  ");
				sql.append("\tV$NLS_PARAMETERS ");
				sql.append(" WHERE  ");
				sql.append("\tPARAMETER ='NLS_CHARACTERSET' ");
			} else {
				//Captura o encoding no sql server
				sql.append(" SELECT  ");
				sql.append(" \tCAST( ");
				sql.append(" \t\tDATABASEPROPERTYEX(DB_NAME(), 'COLLATION') ");
				sql.append(" \t\tAS VARCHAR ");
				sql.append(" \t ) ");
			}
			
			rs = st.executeQuery(sql.toString());
			
			if(rs.next()) {
				dbEncod = rs.getString(1);
			}
			
		} finally {
			close(st);
			close(rs);
		}
		
		return dbEncod;
	}
	
	/**
	 * The product name is matched case-insensitively, so any product name containing "oracle"
	 * counts.
	 */
	public static boolean isOracleConnection(Connection connection) throws SQLException{
		
		DatabaseMetaData md = connection.getMetaData();
		String dbVendor = md.getDatabaseProductName().toUpperCase();
		
		if(dbVendor.indexOf("ORACLE") > -1) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Verifica se o banco é Oracle XE
	 * 
	 * @param connection
	 * @return true - se a conexão for um banco Oracle XE, do contrário retorna false
	 */
	public static boolean isOracleXE(Connection connection) throws Exception {
		return connection.getMetaData().getDatabaseProductVersion().toUpperCase().contains("EXPRESS EDITION");
	}

	/**
	 * Builds a single integer from an "a.b.c" version using SCRIPT_MASK. The first segment is kept
	 * as is, the second is left-padded with zeros or cut to 2 digits, and the third to 4 digits.
	 * Example: "3.25.1" gives "3" + "25" + "0001" = 3250001, and "4.3.12" gives 4030012. A segment
	 * that is too long is truncated, so "3.123.45678" gives "3" + "12" + "4567". Anything other
	 * than exactly three dot-separated segments throws IllegalStateException. A non-numeric
	 * segment (e.g. "1b2"), or a first segment large enough to pass Integer.MAX_VALUE, throws
	 * NumberFormatException.
	 */
	public static int getDBScriptVersion(String skwVersion) {

		String[] tokens = skwVersion.split("\\.");
		if (tokens.length != SCRIPT_MASK.length) {
			throw new IllegalStateException(
					"Formato de versão do MeldariaW inadequado, esperado a.b.c recebido "
							+ skwVersion);
		}

		StringBuilder dbScriptVersion = new StringBuilder();
		for (int i = 0; i < SCRIPT_MASK.length; i++) {
			if (SCRIPT_MASK[i] < 0) {
				dbScriptVersion.append(tokens[i]);
				continue;
			}

			if (tokens[i].length()  <= SCRIPT_MASK[i]) {
				for (int j = 0; j < (SCRIPT_MASK[i] - tokens[i].length()); j++) {
					dbScriptVersion.append('0');
				}
				dbScriptVersion.append(tokens[i]);
			} else {
				dbScriptVersion.append(tokens[i].substring(0, SCRIPT_MASK[i]));
			}
		}

		return Integer.valueOf(dbScriptVersion.toString());
	}
	
	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}
	
	/**
	 * Compara a versão do Java em execução com o argumento, usando compareVersion.
	 * @param version versão a comparar, no formato '1.8' ou '1.8.0_0'
	 * @return 0 para igual, negativo se a versão do Java em execução for anterior ao argumento,
	 *  positivo se for superior ao argumento
	 */
	public static int compareJavaVersionWith(String version) throws Exception {
		Pattern pAceitavelVersao = 
				Pattern.compile("\\d+\\.\\d+(\\.\\d+_\\d+)?");
		
		Matcher mAceitavel = pAceitavelVersao.matcher(version);
		
		if(!mAceitavel.find()) {
			throw new IllegalArgumentException(
					"Por favor informe a versão com um formato válido!"
						+" Dois dígitos ou três dígitos '_' build. Ex: '1.8',"
						+" ou '1.8.0_0' (são equivalentes)");
		}
		
		// A version with only two parts gets ".0_0" appended, so "1.8" is compared as "1.8.0_0".
		// Both sides then carry a build for compareVersion.
		if(mAceitavel.group(1) == null) {
			version += ".0_0";
		}
		
		String javaVersion = getJavaVersion();
		if( javaVersion == null ) {
			throw new IllegalStateException(
					"Não encontramos a propriedade de sistema que determina "
						+"a versão do Java utilizado!");
		}
		
		Pattern pattern = Pattern.compile("\\d+(?:\\.\\d+)+(?:_\\d+){0,1}");
		Matcher matcher = pattern.matcher(javaVersion);
		if(matcher.find()){
			javaVersion = matcher.group();
		}else{
			throw new IllegalStateException(
					"A propriedade de sistema que determina "
				+ "a versão do Java não está em um formato correto: "+javaVersion);
		}
		
		// The "_" separator is mandatory in compareVersion. A running version without it (e.g.
		// "11.0.2") makes the call throw IllegalArgumentException.
		return compareVersion(javaVersion, version, "_");
	}
	
    /**
     * A new instance is made on every call because SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat getStdDateFormat() {
    	return new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

	/**
     * Retorna uma instância do formato de data do Hudson, padrão yyyy-MM-dd_HH-mm-ss.
     */
    public static SimpleDateFormat getHudsonDateFormat() {
    	return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    }
    
    public static void main(String[] args) throws Exception {
		DataSource ds = new DataSource();
		ds.setHost("203.0.113.10");
		ds.setSidInstance("java");
		ds.setUser("DBUSER");
		ds.setPass("<password>");
	
		Connection c = ds.getConnection();
		try {

		    EnvironmentUtil.setUltimaVersaoSkw(c, "3.25b777");
	
		} finally {
		    if (c != null)
			c.close();
		}
    }
}
