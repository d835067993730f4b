package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.SystemI18nInfo;
import br.com.meldaria.skw.environment.upd.MsgHandler;

import com.meldaria.util.AuthorizationUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class EnvironmentUtil {

	private static EnvironmentUtil instance;
	
	public static final String SKW_TRUNK_NAME = "desenvolvimento";

	/**
	 * Tipos de sistemas operacionais utilizados
	 */
	public static enum SO {
		Windows, Linux
	};

	/**
	 * Representa um possível status de um item em um ambiente de execução
	 */
	public static enum Status {
		Ok, Warn, Error
	};

	/**
	 * Quantidade de dígitos de cada parte da versão na versão dos scripts;
	 * valor negativo mantém a parte inteira
	 */
	private static final int[] SCRIPT_MASK = {-1, 2, 4};

	/**
	 * Constantes utilizadas na extração de informações do ambiente do banco de
	 * dados
	 */
	public static final String TSIPAR_VERSAOATUALDB = "VERSAOATUALDB";
	public static final String TSIPAR_VERSAOSKWDD = "VERSAOSKWDD";
	public static final String TSIPAR_VERSAOSKWBIN = "VERSAOSKWBIN";
	public static final String TSIPAR_I18N_BASE = "SKWI18N-";

	/**
	 * The name only needs to contain "meldaria" or "jiva" with ".ear" somewhere after it, and the
	 * match is case-sensitive. DOTALL lets "." span any character.
	 */
	public static final Pattern SYSTEM_EAR_PATTERN = Pattern.compile("(sankhya|jiva).*\\.ear", Pattern.DOTALL);
	
	
	public static final int JBOSS_SNK_MODIFY_ID = 15;
	
	public static final String TSIPAR_MODULO_CONFIG_SISTEMA = "B";
	
	/**
	 * Referência ao sistema operacional no qual a aplicação está sendo
	 * executada
	 */
	private static SO sitemaOperacional;

	/**
	 * Indica se a máquina possui uma arquitetura de 64 bits
	 */
	private static Boolean x64;

	/**
	 * Indica se banco de dados do cliente é compatível com persitencia de todos
	 * os dados em tablespaces dos PDBs. Se for <code>false</code> somente os
	 * dados ajustados de USERS é enviado, os demais serão rejeitados.
	 */
	private boolean orclPdbCompatible = true;

	/**
	 * Instancia privada utilizada para obter referência da classe.
	 */
	private EnvironmentUtil() {
	}

	/**
	 * Método que permite a obtenção de uma instância privada da classe.
	 * 
	 * @return Uma instância da classe EnvironmentUtil
	 */
	public static EnvironmentUtil getInstance() {
		if (instance == null) {
			instance = new EnvironmentUtil();
		}
		return instance;
	}

	/**
	 * Compara duas versões do MeldariaW
	 * 
	 * @param versionA
	 *            Versão A
	 * @param versionB
	 *            Versão B
	 * @return -1 se a versão A for menor que a versão B, 1 se a versão A for
	 *         maior que a versão B, 0 se a versão A for igual a versão B
	 * @throws Exception
	 *             Em caso da versão de entrada possuir um formato inválido
	 */
	public static int compareVersion(String versionA, String versionB, String buildSeparator) throws Exception {
		int versionALim = versionA.length();
		int versionBLim = versionB.length();
		if (buildSeparator != null) {
			// The version part ends at the first occurrence of the separator. With a separator
			// given, both inputs must contain it or IllegalArgumentException is thrown.
			versionALim = versionA.indexOf(buildSeparator);
			if (versionALim == -1) {
				StringBuilder err = new StringBuilder();
				err.append("Erro ao comparar versões: Não foi possível separar versão e build para '").append(versionA).append("' ");
				err.append("(separador de build '").append(buildSeparator).append("')");
				throw new IllegalArgumentException(err.toString());
			}

			versionBLim = versionB.indexOf(buildSeparator);
			if (versionBLim == -1) {
				StringBuilder err = new StringBuilder();
				err.append("Erro ao comparar versões: Não foi possível separar versão e build para '").append(versionB).append("' ");
				err.append("(separador de build '").append(buildSeparator).append("'");
				throw new IllegalArgumentException(err.toString());
			}
		}

		// Trunk eh a versao maioorr possivel
		String aSemBuild = versionA.substring(0, versionALim);
		String bSemBuild = versionB.substring(0, versionBLim);

		// "desenvolvimento" ranks above every numbered version. When both sides are trunk, neither
		// branch returns and the result comes from the builds, or is 0 when there is no separator.
		if (SKW_TRUNK_NAME.equals(aSemBuild) || SKW_TRUNK_NAME.equals(bSemBuild)) {
			if (SKW_TRUNK_NAME.equals(aSemBuild) && !SKW_TRUNK_NAME.equals(bSemBuild)) {
				return 1;
			} else if (!SKW_TRUNK_NAME.equals(aSemBuild) && SKW_TRUNK_NAME.equals(bSemBuild)) {
				return -1;
			}
		} else {
			String[] arrayA = aSemBuild.split("\\.");
			String[] arrayB = bSemBuild.split("\\.");
			// The number of parts decides before any value is compared, so "1.8.0" counts as
			// greater than "1.9". Equal part counts are compared part by part as integers, so
			// "1.10" is greater than "1.9".
			if (arrayA.length - arrayB.length != 0) {
				return arrayA.length - arrayB.length > 0 ? 1 : -1;
			} else {
				for (int i = 0; i < arrayA.length; i++) {
					// Integer.parseInt throws NumberFormatException when a part is not numeric,
					// for example "1.8a".
					if (Integer.parseInt(arrayA[i]) - Integer.parseInt(arrayB[i]) != 0) {
						return Integer.parseInt(arrayA[i]) - Integer.parseInt(arrayB[i]) > 0 ? 1 : -1;
					}
				}
			}
		}

		if (buildSeparator == null) {
			return 0;
		}

		// Se chegou aqui eh pq, mantida a proporcao dos numeros iguais, ambas versoes sao iguais, resta comparar as builds
		int buildA = Integer.parseInt(versionA.substring(versionA.indexOf(buildSeparator) + 1, versionA.length()));
		int buildB = Integer.parseInt(versionB.substring(versionB.indexOf(buildSeparator) + 1, versionB.length()));

		if (buildA - buildB == 0) {
			return 0;
		} else
			return buildA - buildB > 0 ? 1 : -1;
	}

	/**
	 * Apaga dos arquivos binários antigos do diretório 'deploy' retorna os
	 * arquivos que não foram deletados
	 * 
	 * @param jbossDefaultDir
	 *            Diretório do jboss
	 * @return Um conjunto de arquivos que não foram deletados
	 * @throws Exception
	 *             Em caso de problemas
	 */
	public static Set<File> deleteOldBinaryFiles(File jbossDefaultDir) throws Exception {
		// analisa todos os aquivos JAR/SAR/WAR/EAR do diretório 'deploy' e
		// deleta os que são binários de versões do sistema
		Pattern p = Pattern.compile("(\\d+\\.\\d+\\.\\d+b\\d+|desenvolvimentob\\d+)\\.[jsw]ar\\b|(sankhya|jiva).*\\.ear");

		File[] deployFiles = new File(jbossDefaultDir, "deploy").listFiles();

		Set<File> dontDeletedFiles = new HashSet<File>();

		Matcher m = null;

		// A missing or unreadable deploy directory, or an empty one, gives an empty set, the same
		// as when every match was deleted.
		if ((deployFiles == null) || (deployFiles.length < 1)) {
			return dontDeletedFiles;
		}

		for (File f : deployFiles) {
			m = p.matcher(f.getName());

			if (m.find()) {
				if (!f.delete()) {
					dontDeletedFiles.add(f);
				}
			}
		}

		return dontDeletedFiles;
	}

	/**
	 * Apaga arquivos de ajuda sankhyaw
	 * 
	 * @param deployDir
	 */
	public static void deleteSkwAjuda(File deployDir) {
		File[] files = deployDir.listFiles();
		if (files == null) {
			return;
		}

		// Files whose names start with "skwajuda" are deleted, and a failed delete is ignored.
		for (File f : files) {
			if (f.getName().startsWith("skwajuda")) {
				f.delete();
			}
		}
	}

	/**
	 * Obtém a versão dos scripts MGE
	 * 
	 * @param connection
	 *            Conexão com o banco de dados
	 * @return a versão dos scripts MGE
	 * @throws Exception
	 *             Em caso de problemas
	 */
	public static BigDecimal getMGEDBScriptVersion(Connection connection) throws Exception {
		if (connection == null) {
			throw new IllegalArgumentException("Erro ao obter versão do scripts MGE: Conexão passada como argumento está nula");
		}

		Statement st = null;
		try {
			st = connection.createStatement();
			// A LIKE with no wildcard matches the key exactly. The result is null when there is no
			// row.
			ResultSet rset = st.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE LIKE 'VERSAOATUALDB'");
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal(1);
		} finally {
			close(st);
		}
	}

	/**
	 * Obtém informações sobre os binários do MeldariaW
	 * 
	 * @param connection
	 *            Conexão com o banco de dados MGE
	 * @return aa instância da classe que representa informações sobre os
	 *         binários do MeldariaW
	 * @throws Exception
	 *             Em caso de problemas
	 */
	public static SystemBinaryInfo getSystemBinaryInfo(Connection connection) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? ");
			ps.setString(1, TSIPAR_VERSAOSKWBIN);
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
	 * Obtém informações de i18n de todos os idiomas do sistema
	 * 
	 * @param connection
	 *            Conexão com o banco de dados MGE
	 * @return Informações de i18n de todos os idiomas do sistema
	 * @throws Exception
	 *             Em caso de problemas
	 */
	public static Map<String, SystemI18nInfo> getSystemI18nInfoByLocales(Connection connection, MsgHandler msgHndl) throws Exception {
		Statement st = null;
		try {
			st = connection.createStatement();
			ResultSet rset = st.executeQuery("SELECT CHAVE, TEXTO FROM TSIPAR WHERE CHAVE LIKE 'SKWI18N-%' ");
			Map<String, SystemI18nInfo> i18nInfos = new HashMap<String, SystemI18nInfo>();
			String chave = null;
			String texto = null;
			while (rset.next()) {
				try {
					// Keys are trimmed and upper-cased, then the prefix is removed, so
					// "SKWI18N-PT_BR" maps to "PT_BR". When two keys normalize alike, the last row
					// read wins. A row that fails to parse is reported through msgHndl and
					// skipped.
					chave = rset.getString(1).trim().toUpperCase();
					texto = rset.getString(2);
					i18nInfos.put(chave.replace(TSIPAR_I18N_BASE, ""), SystemI18nInfo.fromTsiparText(texto));
				} catch (Exception e) {
					msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Erro ao parsear informações da chave: " + chave);
				}
			}
			try {
				rset.close();
			} catch (Exception e) {
			}
			return i18nInfos;
		} finally {
			close(st);
		}
	}

	public static void setSkwBinaryInfo(Connection connection, SystemBinaryInfo newSkwBinaryInfo) throws Exception {
		PreparedStatement psDel = null, psInsert = null;
		try {
			// Delete then insert keeps a single VERSAOSKWBIN row. Nothing here commits or rolls
			// back.
			psDel = connection.prepareStatement("DELETE FROM TSIPAR WHERE CHAVE = ?");
			psDel.setString(1, TSIPAR_VERSAOSKWBIN);
			if (psDel.execute()) {
				System.out.println("Deletou!");
			}

			StringBuilder sqlInsert = new StringBuilder();
			sqlInsert.append("INSERT INTO TSIPAR(CHAVE, DESCRICAO, ABA, CODUSU, TIPO, MODULO, LOGICO, TEXTO)");
			sqlInsert.append(" VALUES( ?, ?, ?, ?, ?, ?, ?, ?) ");
			psInsert = connection.prepareStatement(sqlInsert.toString());

			psInsert.setString(1, TSIPAR_VERSAOSKWBIN);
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

	public static void setSytemI18nInfo(Connection connection, String locale, SystemI18nInfo newSysI18nInfo) throws Exception {
		PreparedStatement psDel = null;
		PreparedStatement ps = null;
		try {
			StringBuilder sql = new StringBuilder();
			// upper(CHAVE) also removes keys stored in another case. Only one row per locale
			// survives the insert that follows.
			sql.append("DELETE TSIPAR WHERE upper(CHAVE) = ?");
			psDel = connection.prepareStatement(sql.toString());
			psDel.setString(1, TSIPAR_I18N_BASE + locale.toUpperCase());
			psDel.execute();

			sql.setLength(0);
			sql.append(" INSERT INTO TSIPAR(CHAVE, TEXTO, DESCRICAO, ABA, CODUSU, TIPO, MODULO, LOGICO) ");
			sql.append(" VALUES(?, ? , 'Inf. de Atualização Meldaria-W i18n', 'Geral', 0, 'T', ?, 'N')");
			ps = connection.prepareStatement(sql.toString());

			ps.setString(1, TSIPAR_I18N_BASE + locale.toUpperCase());
			ps.setString(2, newSysI18nInfo.getContentAsTsiparText());
			ps.setString(3, EnvironmentUtil.TSIPAR_MODULO_CONFIG_SISTEMA);
			ps.execute();
		} catch (Exception e) {
			connection.rollback();
			throw e;
		} finally {
			close(psDel);
			close(ps);

		}
	}

	public static boolean setDataDictionaryInfo(Connection connection, Element ddXmlRootElement) throws Exception {
		final String INDEFINO = "NÃO INFORMADO";

		StringBuilder ddInfo = new StringBuilder();
		ddInfo.append("\n  Versao do Exportador: ");
		String value = ddXmlRootElement.getAttributeValue("ver_exportador");
		ddInfo.append(value == null ? INDEFINO : value );

		ddInfo.append("\n        Base de Origem: ");
		value = ddXmlRootElement.getAttributeValue("usuario");
		ddInfo.append(value == null ? INDEFINO : value );

		ddInfo.append("\n    Data de Exportação: ");
		value = ddXmlRootElement.getAttributeValue("dh_alter");
		ddInfo.append(value == null ? INDEFINO : value );

		ddInfo.append("\n    Data de Importação: ");
		ddInfo.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

		String skwFullVersion = ddXmlRootElement.getAttributeValue("skwFullVersion");
		
		ddInfo.append("\n        Versao sistema: ");
		ddInfo.append(skwFullVersion == null ? INDEFINO : skwFullVersion );

		// The host lookup runs before the database is touched, so a lookup failure throws without
		// changing TSIPAR.
		String host = InetAddress.getLocalHost().getHostName();
		if (StringUtils.getEmptyAsNull(host) != null) {
			ddInfo.append("\n                  Host: ");
			ddInfo.append(host);
		}

		Statement st = null;
		PreparedStatement psInsert = null;
		try {
			// This method owns its transaction. It turns autocommit off, commits on success, and
			// leaves autocommit off afterwards.
			connection.setAutoCommit(false);
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE TSIPAR WHERE CHAVE = '");
			sql.append(TSIPAR_VERSAOSKWDD);
			sql.append("'");
			st.execute(sql.toString());

			sql.setLength(0);
			sql.append("INSERT INTO TSIPAR(CODUSU,CHAVE,DESCRICAO,ABA,TIPO,TEXTO) VALUES(0,'");
			sql.append(TSIPAR_VERSAOSKWDD);
			sql.append("', 'Informações de Atualização do Dicionário de Dados', 'Geral', 'T', ?)");
			psInsert = connection.prepareStatement(sql.toString());
			psInsert.setString(1, ddInfo.toString());
			psInsert.executeUpdate();
			connection.commit();
		} catch (Exception e) {
			// A failure here is reported only as false, after the rollback. The error itself is
			// not propagated.
			connection.rollback();
			return false;
		} finally {
			close(st);
			close(psInsert);
		}
		return true;
	}

	/**
	 * Tenta fechar um objeto qualquer que possa ser fechado invocando o método
	 * 'flush' e 'close' caso eles existam.
	 * 
	 * @param objCloseable
	 *            O objeto a ser fechado
	 */
	public static void close(Object objCloseable) {
		if (objCloseable == null) {
			return;
		}

		try {
			// Reflection lets one helper close Statements, ResultSets or streams. Flush runs first
			// where it exists, and every error, including a missing method, is swallowed.
			Method flush = objCloseable.getClass().getMethod("flush", (Class[]) null);
			flush.invoke(objCloseable);
		} catch (Exception e) {
		}

		try {
			Method close = objCloseable.getClass().getMethod("close", (Class[]) null);
			close.invoke(objCloseable);
		} catch (Exception e) {
		}
	}

	/**
	 * Tenta obter da TSIPAR o TEXTO de um parâmetro
	 * 
	 * @param connection
	 *            Conexão com o banco de dados MGE
	 * @return O TEXTO do parâmetro fornecido
	 * @throws Exception
	 *             Em caso de problemas
	 */
	public static String getMGEParamText(Connection connection, String paramName) throws Exception {
		String paramValue = null;
		PreparedStatement ps = null;
		// The result is null both when the key is missing and when its TEXTO is null.
		try {
			ps = connection.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? ");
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

	/**
	 * Atualiza bitmap das funcionalidades para nova versão introduzindo os
	 * domínios de "Dados Mestres" e "Operações"
	 * 
	 * @param conn
	 * @throws Exception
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
			// Only rows not yet at VERSAO 2 are read. Each row is set to 2 after it is rewritten,
			// so running this again leaves migrated maps untouched.
			ResultSet rs = st.executeQuery("SELECT * FROM TDDPER WHERE VERSAO IS NULL OR VERSAO < 2");
			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");
				BigDecimal codGrupo = rs.getBigDecimal("CODGRUPO");
				String idAcesso = rs.getString("IDACESSO");
				String acesso = rs.getString("ACESSO");
				String novoAcesso = "0";

				if (acesso != null) {
					// ACESSO holds the bitmap in hexadecimal and is written back in hex. When it
					// is null, or its value is not positive, "0" is stored.
					BigInteger bi = new BigInteger(acesso.trim(), 16);
					if (bi.signum() > 0) {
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
		} catch (Exception e) {
			// On failure the transaction is rolled back and the connection is closed before the
			// exception is rethrown, so the caller cannot keep using it.
			if (conn != null) {
				try {
					conn.rollback();
					close(conn);
				} catch (SQLException e1) {
				}
			}
			throw e;
		} finally {
			close(st);
			close(psUpdate);
		}
	}

	public static long getFreeBytesRamMemory() {
		// com.sun.management.OperatingSystemMXBean
		try {
			Object opSysMx = ManagementFactory.getOperatingSystemMXBean();
			// This method exists only on the com.sun.management extension of the bean, so
			// reflection is used and -1 signals that it is unavailable. The runtime class of the
			// bean may not be public, hence setAccessible before invoke.
			Method m = opSysMx.getClass().getMethod("getFreePhysicalMemorySize");
			m.setAccessible(true);
			if (m == null)
				return -1;
			Object memorySize = m.invoke(opSysMx, null);
			return new Long(memorySize.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static long getTotalBytesRamMemory() {
		try {

			Object opSysMx = ManagementFactory.getOperatingSystemMXBean();
			// Same lookup as for free memory: -1 means the total could not be read.
			Method m = opSysMx.getClass().getMethod("getTotalPhysicalMemorySize");
			m.setAccessible(true);
			if (m == null)
				return -1;
			Object memorySize = m.invoke(opSysMx, null);
			return new Long(memorySize.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static SO getSO() {
		if (sitemaOperacional == null) {
			String osName = System.getProperty("os.name");

			Pattern pattern = Pattern.compile("windows", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(osName);

			// Any os.name not containing "windows", in any case, is treated as Linux. The result
			// is cached for the life of the JVM.
			if (matcher.find()) {
				sitemaOperacional = SO.Windows;
			} else {
				sitemaOperacional = SO.Linux;
			}
		}

		return sitemaOperacional;
	}

	public static File getSystemEar(File dir) {
		File[] earFileNames = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (!name.endsWith(".ear")) {
					return false;
				}

				Matcher m = SYSTEM_EAR_PATTERN.matcher(name);
				return m.find();
			}

		});

		// So pode haver um ear
		if ((earFileNames != null) && (earFileNames.length > 1)) {
			StringBuilder stb = new StringBuilder();
			stb.append("Erro interno: O diretório ").append(dir.getAbsolutePath()).append(" contém mais de uma instalação do sistema. Arquivos: ");
			for (int i = 0; i < earFileNames.length; i++) {
				stb.append("\n-> ").append(earFileNames[i]);
			}

			throw new IllegalStateException(stb.toString());
		} else if ((earFileNames != null) && (earFileNames.length == 1)) {
			return earFileNames[0];
		}

		return null;
	}

	public static boolean isX64() {
		if (x64 == null) {
			// Any os.arch containing "64" counts, for example "amd64" or "aarch64". The result is
			// cached after the first call.
			x64 = System.getProperty("os.arch").indexOf("64") != -1;
		}
		return x64;
	}

	/**
	 * Retorna <code>true</code> se o banco de dados do cliente é compatível com
	 * persitencia de todos os dados em tablespaces dos PDBs.
	 * 
	 * @return <code>true</code> se o banco de dados do cliente é compatível
	 *         com persitencia de todos os dados em tablespaces dos PDBs.
	 */
	public boolean isOrclPdbCompatible() {
		return orclPdbCompatible;
	}

	/**
	 * Obtém o charset de criação do banco de dados. Se não for possíver
	 * identificá-lo o método retorna <code>null</code>.
	 * 
	 * @param connection
	 *            Conexão com o banco de dados MGE
	 * @return o charset de criação do banco de dados ou <code>null</code> caso
	 *         não tenha sido possível identificá-lo
	 * @throws Exception
	 *             Em caso de probelmas
	 */
	public static String getDataBaseCharset(Connection connection) throws Exception {
		String dbEncod = null;
		ResultSet rs = null;
		Statement st = null;
		try {
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			// Oracle reports the NLS character set. Any other database is queried with SQL Server
			// functions and returns the collation name instead.
			if (isOracleConnection(connection)) {
				sql.append(" SELECT ");
				sql.append("	VALUE ");
				sql.append(" FROM  ");
				sql.append("	V$NLS_PARAMETERS ");
				sql.append(" WHERE  ");
				sql.append("	PARAMETER ='NLS_CHARACTERSET' ");
			} else {
				sql.append(" SELECT  ");
				sql.append(" 	CAST( ");
				sql.append(" 		DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') ");
				sql.append(" 		AS VARCHAR ");
				sql.append(" 	 ) ");
			}
			rs = st.executeQuery(sql.toString());
			if (rs.next()) {
				dbEncod = rs.getString(1);
			}
		} finally {
			close(st);
			close(rs);
		}

		return dbEncod;
	}

	/**
	 * Identifica se uma dada conexão é para i um banco do tipo Oracle.
	 * 
	 * @param connection
	 *            A conexão a ser analisada
	 * @return <code>true</code> se a conexão é para i um banco do tipo Oracle
	 */
	public static boolean isOracleConnection(Connection connection) throws Exception {
		DatabaseMetaData md = connection.getMetaData();
		String dbVendor = md.getDatabaseProductName().toUpperCase();

		// Any product name containing "ORACLE", in any case, counts as Oracle.
		if (dbVendor.indexOf("ORACLE") > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Método para setar se o banco de dados do cliente é compatível com
	 * persitencia de todos os dados em tablespaces dos PDBs. Se for
	 * <code>false</code> somente os dados ajustados de USERS é enviado, os
	 * demais serão rejeitados.
	 */
	public void setOrclPdbCompatible(boolean orclPdbCompatible) {
		this.orclPdbCompatible = orclPdbCompatible;
	}

	/**
	 * Obtém a versão dos scripts do banco de dados a partir da versão no formato 
	 * a.b.c
	 * 
	 * @param skwVersion
	 * 		A versão do SW
	 * @return a versão do banco de dados
	 */
	public static int getDBScriptVersion(String skwVersion) {
		
		// Builds one integer from "a.b.c". The first part is kept as is, the second is padded or
		// cut to 2 digits and the third to 4 digits, as set in SCRIPT_MASK. For example, "3.13.0"
		// gives "3" + "13" + "0000" = 3130000, and "3.5.12" gives 3050012. A second part of "123"
		// is cut to "12". Non-numeric parts, or a result beyond int range, make Integer.valueOf
		// throw NumberFormatException.
		String[] tokens = skwVersion.split("\\.");
		
		if (tokens.length != SCRIPT_MASK.length) {
			throw new IllegalStateException("Formato de versão do MeldariaW inadequado, esperado a.b.c recebido " + skwVersion);
		} 
	
		StringBuilder dbScriptVersion = new StringBuilder();
		for( int i = 0; i < SCRIPT_MASK.length; i++) {
			if (SCRIPT_MASK[i] < 0) {
				dbScriptVersion.append(tokens[i]);
			} else {
				if (tokens[i].length() <= SCRIPT_MASK[i]) {
					for (int j = 0; j < SCRIPT_MASK[i] - tokens[i].length(); j++) {
						dbScriptVersion.append('0');
					}
					dbScriptVersion.append(tokens[i]);
				} else {
					dbScriptVersion.append(tokens[i].substring(0, SCRIPT_MASK[i]));
				}
			}
		}
		
		return Integer.valueOf(dbScriptVersion.toString());
		
	}
	
	/**
	 * Compara a versão de Java instalada com uma versao qualquer.
	 * 
	 * Exemplos de versoes validas 1.8, 1.8.0_25, 1.8.1_7
	 * 
	 * @param version
	 *            A versão para comparar
	 * @return -1 Se a versão da máquina for menor que a informada; 0 se as
	 *         versões são iguais; 1 se a versão da máquina é maior que a
	 *         informada
	 * @throws Exception
	 *             Em caso da versão informada ser inválida
	 */
	public static int compareJavaVersionWith(String version) throws Exception {
		Pattern pAceitavelVersao = Pattern.compile("\\d+\\.\\d+(\\.\\d+_\\d+)?");
		Matcher mAceitavel = pAceitavelVersao.matcher(version);
		if (!mAceitavel.find()) {
			throw new IllegalArgumentException("Por favor informe a versão com um formato válido! Dois dígitos ou três dígitos '_' build. Ex: '1.8', ou '1.8.0_0' (são equivalentes)");
		}
		
		// A version given without a build is completed to "x.y.0_0", so "1.8" and "1.8.0_0"
		// compare the same. find() accepts a string that only contains the pattern, and the whole
		// string is what gets compared.
		if (mAceitavel.group(1) == null) {
			version+=".0_0";
		}

		String javaVersion = System.getProperty("java.version");
		if (javaVersion == null) {
			throw new IllegalStateException( "Não encontramos a propriedade de sistema que determina a versão do Java utilizado!");
		}

		Pattern pattern = Pattern.compile("\\d+(?:\\.\\d+)+(?:_\\d+){0,1}");
		// Now create matcher object.
		Matcher matcher = pattern.matcher(javaVersion);
		// Both sides are compared with "_" as the build separator. A runtime version with no "_"
		// in its matched text makes compareVersion throw IllegalArgumentException.
		if (matcher.find()) {
			javaVersion = matcher.group();
			return compareVersion(javaVersion, version, "_");
		}

		throw new IllegalStateException("A propriedade de sistema que determina a versão do Java não está em um formato correto: " + javaVersion);
	}
	
	/**
	 * Formata de data padrao utilizada no sistema, dd/mm/aaaa hh:mm 24h
	 * @return A formatacao
	 */
	public static SimpleDateFormat getStdDateFormat() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm");
	}
	
	/**
	 * Formato de datas compativel com o Hudson yyyy-MM-dd_HH-mm-ss
	 * @return A formatacao de data
	 */
	public static SimpleDateFormat getHudsonDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	}
	public static void main(String[] args) {
		// With SCRIPT_MASK {-1, 2, 4} this prints 3130000.
		System.out.println(getDBScriptVersion("3.13.0"));
	}

}
