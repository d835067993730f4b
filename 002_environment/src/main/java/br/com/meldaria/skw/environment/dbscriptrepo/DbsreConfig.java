/*
 * Loads and validates the exporter's settings from a properties file: the Oracle script-repository
 * connection, the local export directory and the FTP target. Every value is read once in the
 * constructor. The constructor throws on a missing file, a blank or missing required key, a
 * non-numeric port, or an export path that is not an existing directory. The getters then return
 * the stored values. getDbConnection opens a new connection on each call, and the caller has to
 * close it.
 */
package br.com.meldaria.skw.environment.dbscriptrepo;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.SimpleFtpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Configurações da ferramenta de exportação do repositório de scripts
 */
public class DbsreConfig {
	
	public static final String PROP_DB_HOST = "dbsre.db.repo.host";
	public static final String PROP_DB_SID = "dbsre.db.repo.sid";
	public static final String PROP_DB_PORTA = "dbsre.db.repo.porta";
	public static final String PROP_DB_USER = "dbsre.db.repo.user";
	public static final String PROP_DB_PASS = "dbsre.db.repo.pass";
	public static final String PROP_EXPORT_DIR = "dbsre.db.repo.export.dir";
	
	public static final String PROP_FTP_HOST = "dbsre.ftp.host";
	public static final String PROP_FTP_PORT = "dbsre.ftp.port";
	public static final String PROP_FTP_USER = "dbsre.ftp.user";
	public static final String PROP_FTP_PASS = "dbsre.ftp.pass";
	public static final String PROP_FTP_REMOTE_BASEPATH = "dbsre.ftp.remote.basepath";
	
	private String host;

	private String sid;

	private int porta;

	private String usuario;

	private String senha;

	private File exportDir;
	
	private SimpleFtpClient.FtpConfig ftpConfig;


	/**
	 * Any validation failure leaves no usable object, so later getters never see an unset required
	 * value.
	 */
	public DbsreConfig(File configFile) throws Exception {
		
		if(!configFile.exists()) {
			throw new IllegalStateException("Arquivo de configuração não encontrado! " + configFile.getAbsolutePath());
		}
		
		InputStream in = null;
		try {
			in = new FileInputStream( configFile );
			
			Properties prop = new Properties();
			// Properties.load reads the file as ISO 8859-1, so accented characters in values need
			// escapes.
			prop.load(in);

			this.host = getRequired(prop, PROP_DB_HOST);
			this.sid = getRequired(prop, PROP_DB_SID);
			this.porta = getRequiredInt(prop, PROP_DB_PORTA);
			this.usuario = getRequired(prop, PROP_DB_USER);
			this.senha = getRequired(prop, PROP_DB_PASS);
			
			String exportPath = getRequired(prop, PROP_EXPORT_DIR);
			this.exportDir = new File(exportPath);
			// The path must already exist as a directory; the application only creates subfolders
			// inside it.
			if(!exportDir.exists() || !exportDir.isDirectory()) {
				throw new IllegalArgumentException("Diretório de exportação definido nas configurações não é um diretório válido: " + 
						exportDir.getAbsolutePath());
			}
			
			ftpConfig = new SimpleFtpClient.FtpConfig();
			ftpConfig.setHost(getRequired(prop, PROP_FTP_HOST));
			ftpConfig.setPort(getRequiredInt(prop, PROP_FTP_PORT));
			ftpConfig.setUser(getRequired(prop, PROP_FTP_USER));
			ftpConfig.setPass(getRequired(prop, PROP_FTP_PASS));
			ftpConfig.setRemoteBasePath(getRequired(prop, PROP_FTP_REMOTE_BASEPATH));
			
		} finally {
			// Runs even when a required property throws, so the file handle is released in every
			// case.
			EnvironmentUtil.close(in);
		}
		
	}
	
	public Connection getDbConnection() throws Exception {
		
		// Loads the driver class named by DBType.ORACLE and registers a fresh instance on every
		// call.
		Driver driver = (Driver)Class.forName(DBType.ORACLE.getDriverClass()).newInstance();
		DriverManager.registerDriver(driver);
		
		StringBuilder jdbcUrl = new StringBuilder();
		// With host db1, porta 1521 and sid ORCL, the URL becomes jdbc:oracle:thin:@db1:1521/ORCL.
		// In the thin driver's slash form, the value after the slash is read as a service name.
		jdbcUrl.append("jdbc:oracle:thin:@");
		jdbcUrl.append(host);
		jdbcUrl.append(":");
		jdbcUrl.append(porta);
		jdbcUrl.append("/");
		jdbcUrl.append(sid);
		
		return DriverManager.getConnection(jdbcUrl.toString(), usuario, senha);
	}
	
	public File getExportDir() {
		return exportDir;
	}
	
	/**
	 * A null or blank value gives the invalid-property error. A value is not trimmed before
	 * parsing, so " 21" fails with the not-a-number error.
	 */
	private int getRequiredInt(Properties prop, String propKey) {
		
		String value = prop.getProperty(propKey);
		if((value != null) && !value.trim().equals("")) {
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				throw new IllegalArgumentException("Propriedade não corresponde a um número válido, verifique o arquivo de configuração:" + propKey);
			}
		}
		
		throw new IllegalArgumentException("Propriedade inválida no arquivo de configuração: " + propKey);
	}
	
	/**
	 * Rejects null and whitespace-only values, but returns an accepted value untrimmed, spaces
	 * included.
	 */
	private String getRequired(Properties prop, String propKey) {
		String value = prop.getProperty(propKey);
		if((value != null) && !value.trim().equals("")) {
			return value;
		}
		
		throw new IllegalArgumentException("Propriedade inválida no arquivo de configuração: " + propKey);
	}

	public String getHost() {
		return host;
	}

	public String getSid() {
		return sid;
	}

	public int getPorta() {
		return porta;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getSenha() {
		return senha;
	}
	
	public SimpleFtpClient.FtpConfig getFtpConfig() {
		return ftpConfig;
	}

	public static void main(String[] args) throws Exception {
		
	}

}
