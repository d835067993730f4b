/*
 * Holds the settings for one database connection (type, host, port, SID or instance, database
 * name, credentials and pool sizes) and turns them into a JDBC URL, a datasource XML file or a
 * live connection. Settings arrive through the setters or through fromMgeDsXml, which reads the
 * "local-tx-datasource" element, works out the type and address from its connection URL, and takes
 * the credentials either inline or from a security-domain lookup plus a key file. buildJdbcString
 * assembles the URL for each type, save writes it back with the driver, credentials and pool
 * sizes, and getConnection registers the driver and opens a wrapped connection. Whether an Oracle
 * URL puts "/" or ":" before the SID lives in the shared EnvironmentUtil singleton, which is set
 * while parsing and revised after each connection.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.KeyFormatter;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Declares Cloneable, but copies are made by clonagem, which fills a new instance field by field.
 */
public class DataSource implements Cloneable {
	
	
	
	/**
	 * Written into the jndi-name element of every file produced by save.
	 */
	protected static final String	JNDI_NAME = "MGEDS";
	
	public static final String	ORACLE_SID = "ORCL";	
	public static final String ORACLE_PDB_SEPARATOR = "/";
	/**
	 * Oracle drivers whose major version is greater than this accept the "/" separator: major 12
	 * turns the PDB flag on, while major 10 leaves it off.
	 */
	public static final int ORACLE_PDB_STARTVERSION= 10;
	
	public static final int DEFAULT_POOL_SIZE = 20;

	protected static final String TRANSACTION_ISOLATION = "TRANSACTION_READ_COMMITTED";

	/**
	 * Appended as the final URL parameter for MS_SQLSERVER; the next constant plays the same role
	 * for jTDS.
	 */
	public static final String MSSQLDRIVER_APPNAME = "applicationName=SANKHYAW";
	public static final String JTDSDRIVER_APPNAME = "appName=SANKHYAW";
	
	/**
	 * Resolved against the directory of the datasource XML file that fromMgeDsXml reads.
	 */
	private static final String PATH_LOGIN_CONFIG_XML = "../conf/login-config.xml";

	/**
	 * Fallback password source when a security domain is configured and the key file next to the
	 * configuration is absent.
	 */
	public static final File LICENSE_DAT_FILE = new File(System.getProperty("user.home"), "LICENSE.DAT");
	
	private static final String PATH_JBOSSLICENSEDAT = "../conf/jbosslicense.dat";

	protected DBType dbType;
	protected String host;
	protected String sidInstance;
	protected int port;
	protected String user;
	protected String pass;
	/**
	 * When true, pass holds the formatted form: setPass formats what it receives and getConnection
	 * unformats it before connecting.
	 */
	protected boolean cryptedPass;
	protected String databaseName; 
	protected String customJdbcString;
	
	protected MsgHandler msgHndl;
	
	/**
	 * Zero means unset: save then tries the existing file and leaves out the element if no value
	 * is found.
	 */
	protected int poolSizeMin;
	protected int poolSizeMax;
	
	/**
	 * A null handler is replaced by the default, so later showMsg calls need no null check. Port 0
	 * lets buildJdbcString pick the type's default port.
	 */
	public DataSource(MsgHandler msgHndl) {
		this.msgHndl = (msgHndl == null ? new DefaultMsgHandler() : msgHndl);
		this.dbType = DBType.ORACLE;  
		this.host = "";
		this.sidInstance = "";
		this.port = 0;
		this.user = "";
		this.pass = "";
		this.databaseName = "";
		this.customJdbcString = "";
		
	}
	
	public DataSource() {
		this(new DefaultMsgHandler());
	}

	public boolean isOracleType() {
		return isOracleType(this.dbType);
	}
	
	public MsgHandler getMsgHndl() {
		return msgHndl;
	}

	public void setMsgHndl(MsgHandler msgHndl) {
		this.msgHndl = msgHndl;
	}
	
	/**
	 * ORACLE_RAC counts as Oracle, so it also gets the exception sorter in save and the PDB check
	 * after connecting.
	 */
	public static boolean isOracleType(DBType dbType) {
		boolean oracleType = false;
		
		oracleType = (dbType == DBType.ORACLE || dbType == DBType.ORACLE_RAC);
		return oracleType;
	}
	
	public boolean isMSSQLType() {
		return isMSSQLType(this.dbType);
	}
	
	public static boolean isMSSQLType(DBType dbType) {
		boolean isMSSQLType = false;
		isMSSQLType = (dbType == DBType.JTDS_SQLSERVER || dbType == DBType.MS_SQLSERVER);
		return isMSSQLType;
	}
	
	public String getCustomJdbcString() {
		return this.customJdbcString;
	}
	
	public void setCustomJdbcString(String customJdbcString) {
		this.customJdbcString = customJdbcString;
	}
	
	public void setDbType(DBType dbType) {
		this.dbType = dbType;		
	}
	
	public DBType getDbType() {
		return dbType;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	public String getSidInstance() {
		return sidInstance;
	}
	
	public void setSidInstance(String sidInstance) {
		this.sidInstance = sidInstance;
	}
	
	/**
	 * Null, empty or whitespace-only counts as absent; the SQL Server URLs add their instance
	 * parameter only when this is true.
	 */
	public boolean hasSidInsntance() {
		boolean hasInstance = false;
		
		if (this.sidInstance != null && !this.sidInstance.trim().equals("")) {
			hasInstance = true;
		}
		
		return hasInstance;
	}

	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * Formatting depends on cryptedPass at call time, so setCryptedPass(true) must come first;
	 * toggling the flag afterwards does not convert the stored value.
	 */
	public void setPass(String pass) {
		if (this.cryptedPass) {
			this.pass = PasswordFormat.format(pass);
		}
		else {
			this.pass = pass;
		}
	}
	
	public String getPass() {
		return pass;
	}
	
	public int getPoolSizeMin() {
		return poolSizeMin;
	}
	
	public void setPoolSizeMin(int poolSizeMin) {
		this.poolSizeMin = poolSizeMin;
	}
	
	public int getPoolSizeMax() {
		return poolSizeMax;		
	}
	
	public void setPoolSizeMax(int poolSizeMax) {
		this.poolSizeMax = poolSizeMax;
	}
	
	public boolean isCryptedPass() {
		return cryptedPass;
	}
	
	public void setCryptedPass(boolean cryptedPass) {
		this.cryptedPass = cryptedPass;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
		
	public void save(File mgedsXmlFile, String comentario) throws Exception {
		save(mgedsXmlFile, comentario, false);
	}
	
	/**
	 * Children are added in a fixed order: jndi-name, connection-url, driver-class, user-name,
	 * password, the optional Oracle sorter, the check query, pool sizes, and transaction-isolation
	 * last.
	 */
	public void save(File mgedsXmlFile, String comentario, boolean isJivaProfile) throws Exception {
		Element mgedsElem = new Element("datasources");
		Element localTXDataSourceElem = new Element("local-tx-datasource");
		
		Element jndiElem = new Element("jndi-name");
		jndiElem.setText(JNDI_NAME);
		Element connectionURLElem = new Element("connection-url");
		connectionURLElem.setText(buildJdbcString());
		Element driverClassElem = new Element("driver-class");
		driverClassElem.setText(dbType.getDriverClass());
		
		localTXDataSourceElem.addContent(jndiElem);
		localTXDataSourceElem.addContent(connectionURLElem);
		localTXDataSourceElem.addContent(driverClassElem);
		
		Element userElem = new Element("user-name");
		userElem.setText(this.user);
		localTXDataSourceElem.addContent(userElem);
		Element passElem = new Element("password");
		// The password is written as stored, which is its formatted form when cryptedPass is set.
		passElem.setText(this.pass);
		localTXDataSourceElem.addContent(passElem);
		
		if (isOracleType()) {
			Element exceptionElem = new Element("exception-sorter-class-name");
			exceptionElem.setText("org.jboss.resource.adapter.jdbc.vendor.OracleExceptionSorter");
			localTXDataSourceElem.addContent(exceptionElem);
		}
		Element newConnElem = new Element("check-valid-connection-sql");
		// The same check query is written for every database type.
		newConnElem.setText("select 1 from dual");
		localTXDataSourceElem.addContent(newConnElem);
		Element transactionElem = new Element("transaction-isolation");
		transactionElem.setText(TRANSACTION_ISOLATION);
		
		// Keep the pool sizes already configured in the existing file when not set here
		if (this.poolSizeMin == 0 || this.poolSizeMax == 0) {
			// Any failure while reading the existing file is swallowed, so unset sizes stay zero.
			// Example: min 0 and max 30 here, with min 5 in the file, writes min 5 and max 30.
			try {
				if (mgedsXmlFile.exists()) {
					DataSource exists = fromMgeDsXml(mgedsXmlFile);
					if (this.poolSizeMin == 0 && exists.poolSizeMin > 0) {
						this.poolSizeMin = exists.poolSizeMin;
					}
					if (this.poolSizeMax == 0 && exists.poolSizeMax > 0) {
						this.poolSizeMax = exists.poolSizeMax;
					}
				}
			} catch (Exception ignore) {}
		}
		
		// Either size left at zero is omitted from the output.
		if (this.poolSizeMin != 0) {
			Element minPoolSizeElem = new Element("min-pool-size");
			minPoolSizeElem.setText(String.valueOf(this.poolSizeMin));
			localTXDataSourceElem.addContent(minPoolSizeElem);
		}
		if (this.poolSizeMax != 0) {
			Element maxPoolSizeElem = new Element("max-pool-size");
			maxPoolSizeElem.setText(String.valueOf(this.poolSizeMax));
			localTXDataSourceElem.addContent(maxPoolSizeElem);
		}
		
		localTXDataSourceElem.addContent(transactionElem);
		mgedsElem.addContent(localTXDataSourceElem);
		FileUtil.storeXml(mgedsElem, mgedsXmlFile, comentario);
	}

	/**
	 * A non-empty custom string is returned verbatim and every other field is ignored. Otherwise a
	 * zero port is replaced by the type's default and stored back into the field, so this call
	 * changes the object.
	 */
	public String buildJdbcString() {
		
		if(StringUtils.getEmptyAsNull(this.customJdbcString)!=null) {
			return this.customJdbcString;
		}
		
		if(this.port==0) {
			this.port = dbType.getDefaultPort();
		}
		
		StringBuilder jdbcStb = new StringBuilder();
		
		// Example: host "db", port 1600, SID "X" gives "jdbc:oracle:thin:@db:1600:X", or
		// "jdbc:oracle:thin:@db:1600/X" when the global PDB flag is on.
		if (this.dbType == DBType.ORACLE) {
			jdbcStb.append("jdbc:oracle:thin:@").append(host).append(":").append(port);
			
			if (EnvironmentUtil.getInstance().isOrclPdbCompatible()) {
				jdbcStb.append(ORACLE_PDB_SEPARATOR);
			} else {
				jdbcStb.append(":");
			}
			jdbcStb.append(sidInstance);
			
		} else if (this.dbType == DBType.JTDS_SQLSERVER) {
			jdbcStb.append("jdbc:jtds:sqlserver://").append(host).append(":").append(port);
			jdbcStb.append(";DatabaseName=").append(databaseName);
			if (hasSidInsntance()) {
				jdbcStb.append(";instance=").append(sidInstance);
			}
			jdbcStb.append(";useLOBs=false;");
			
			jdbcStb.append(JTDSDRIVER_APPNAME);
			
		} else {
			// Reached for MS_SQLSERVER and for any type not matched by the branches above.
			jdbcStb.append("jdbc:sqlserver://").append(this.host);
			
			// The port is left out when it equals the MS SQL Server default, so the driver falls
			// back to its own default.
			if(this.port != DBType.MS_SQLSERVER.getDefaultPort()) {
				jdbcStb.append(":").append(this.port);
			}
			if (hasSidInsntance()) {
				jdbcStb.append(";instanceName=").append(this.sidInstance);				
			}
			jdbcStb.append(";databaseName=").append(this.databaseName);
			
			jdbcStb.append(";lastUpdateCount=true;"); 
			
			jdbcStb.append(MSSQLDRIVER_APPNAME);
		}

		return jdbcStb.toString();
	}

	public static DataSource fromMgeDsXml(File mgeDs) throws Exception{
		return fromMgeDsXml(mgeDs, new DefaultMsgHandler());
	}
	
	/**
	 * The pool sizes are read apart from the rest and come back as 0 when missing or unreadable.
	 */
	public static DataSource fromMgeDsXml(File mgeDs, MsgHandler msgHndl) throws Exception{
		DataSource ds = new DataSource(msgHndl);
		if (mgeDs.exists()) {
			SAXBuilder saxBuilder = new SAXBuilder();
			Document document = saxBuilder.build(mgeDs);
			Element dsElem = document.getRootElement().getChild("local-tx-datasource");
			parseDataSourceElem(dsElem, ds);
			
			ds.poolSizeMin = readPoolSizeElement(dsElem, "min-pool-size");
			ds.poolSizeMax = readPoolSizeElement(dsElem, "max-pool-size");
			
			// A security-domain element switches where the credentials come from. The user comes
			// from the matching policy in the login configuration, and the password comes from the
			// decoded key file or else from LICENSE.DAT. cryptedPass is set first so that setPass
			// formats the password.
			Element securityDomainElem = dsElem.getChild("security-domain");
			if (securityDomainElem != null) {
				ds.setCryptedPass(true);
				File loginConfXml = new File(mgeDs.getParent(), PATH_LOGIN_CONFIG_XML);
				ds.setUser(loadSecurityDomainUser(securityDomainElem.getValue(), loginConfXml));
				File jbossLicenseDat = new File(mgeDs.getParent(), PATH_JBOSSLICENSEDAT);
				if (jbossLicenseDat.exists()) {
					String word = FileUtil.readFile(jbossLicenseDat);
					ds.setPass(KeyFormatter.decode(word));					
				} else {
					ds.setPass(readLinceseDat());					
				}
				
			} else {			
				// With inline credentials cryptedPass stays false, so the password is stored
				// exactly as written.
				ds.setUser(dsElem.getChild("user-name").getValue());
				ds.setPass(dsElem.getChild("password").getValue());
			}
		}
		else {
			throw new FileNotFoundException("Arquivo de configuração de conexão com o banco de dados não encontrado");
		}
		return ds;
	}

	/**
	 * The driver class decides the branch: any value without "oracle" is treated as SQL Server,
	 * with a "jdbc:jtds" URL prefix selecting jTDS. Oracle URLs are parsed with the pattern below
	 * or else checked for a RAC descriptor.
	 */
	protected static final void parseDataSourceElem(Element dataSourceElem, DataSource ds) {
		String url = dataSourceElem.getChild("connection-url").getValue();
		// Example: "jdbc:oracle:thin:@db:1600/PDB1" yields host "db", port "1600", separator "/"
		// and SID "PDB1".
		Pattern commonsPattern = Pattern.compile("jdbc:oracle:thin:@/*(.+):(\\d+)(/|:)(.+)");
		Matcher m = commonsPattern.matcher(url);
		
		if (!dataSourceElem.getChild("driver-class").getValue().contains("oracle")) {

			String urlJdbc = dataSourceElem.getChild("connection-url").getValue().trim();
			
			
			if (urlJdbc.startsWith("jdbc:jtds")) {
				ds.setDbType(DBType.JTDS_SQLSERVER);
			} else {
				ds.setDbType(DBType.MS_SQLSERVER);
			}
			
			int firstSemicolon = urlJdbc.indexOf(";");
			int hostPortStart = urlJdbc.indexOf("//") + 2;
			String hostPortStr = urlJdbc.substring(hostPortStart, firstSemicolon);
			int portColon = hostPortStr.indexOf(":");
			// The MS SQL default port is preset and kept when there is no colon or when the port
			// text is not an integer. The host is set before parsing, so it survives a bad port.
			ds.setPort(DBType.MS_SQLSERVER.getDefaultPort());
			if (portColon> -1) {
				try {
    				ds.setHost(hostPortStr.substring(0, portColon));
    				ds.setPort(Integer.valueOf(hostPortStr.substring(portColon + 1).trim()));					
				} catch (Exception ignore) {}
			} else {
				ds.setHost(hostPortStr);
			}
			
			// StringTokenizer skips empty tokens, so leading and trailing ";" are harmless. Each
			// token must be name=value with both sides non-blank, or an IllegalStateException is
			// thrown.
			String parametersString = urlJdbc.substring(firstSemicolon, urlJdbc.length());
			StringTokenizer st = new StringTokenizer(parametersString, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int equalIndex = token.indexOf('=');
				if(equalIndex<0) {
					throw new IllegalStateException("URL de conexão com formato inválido no arquivo mge-ds.xml: " + urlJdbc);
				}
				String parName = token.substring(0, equalIndex).trim();
				String parValue = token.substring(equalIndex + 1).trim();
				if(parName.length()==0 || parValue.length()==0) {
					throw new IllegalStateException("Parametro na URL de conexão com formato inválido no arquivo mge-ds.xml: " + urlJdbc);
				}
				parName = parName.toUpperCase();
				// Names are upper-cased and matched by substring, so both "instance" and
				// "instanceName" set the instance and "DatabaseName" sets the database; others
				// such as useLOBs are ignored.
				if(parName.contains("INSTANCE")) {
					ds.setSidInstance(parValue);
				} else if(parName.contains("BASENAME")) {
					ds.setDatabaseName(parValue);
				} 
			}
			
		} else if (m.find()) {
			ds.setDbType(DBType.ORACLE);
			ds.setHost(m.group(1));
			String port = m.group(2);
			try {
				ds.setPort(Integer.valueOf(port));				
			} catch (Exception ignore) {
				ds.setPort(DBType.ORACLE.getDefaultPort());
			}
			// Records the separator in the global flag so that later calls to buildJdbcString
			// reproduce it.
			marcaCompatilibidadeOrclPdb(m.group(3));
			ds.setSidInstance(m.group(4));
		} else {
			
			// Oracle RAC descriptor: the whole URL is kept as a custom JDBC string
			Pattern racPattern = Pattern.compile("@\\s*\\(\\s*DESCRIPTION\\s*=");
			// If nothing matches, ds keeps its constructor defaults: Oracle type with an empty
			// host and SID.
			if(racPattern.matcher(url).find()) {
				ds.setDbType(DBType.ORACLE_RAC);
				ds.setCustomJdbcString(url);
			}

		}

	}
	
	/**
	 * Success means only that the query ran; the row from rs.next() is not examined. Errors go to
	 * the handler given here, not to the instance's handler.
	 */
	public boolean testConnection(MsgHandler msgHndl) {
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.createStatement();
			rs = st.executeQuery("SELECT 1 FROM TSIUSU");
			rs.next();
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, null, e);
			return false;
		}
		finally {
			EnvironmentUtil.close(conn);
			EnvironmentUtil.close(st);			
		}
		return true;
	}

	/**
	 * "/" sets the global flag to true and anything else sets it to false.
	 */
	private static void marcaCompatilibidadeOrclPdb(String separadorSid) {
		if(ORACLE_PDB_SEPARATOR.equals(separadorSid)) {
			EnvironmentUtil.getInstance().setOrclPdbCompatible(true);
		} else {
			EnvironmentUtil.getInstance().setOrclPdbCompatible(false);			
		}
	}

	/**
	 * Returns at once for non-Oracle types or when the flag is already on. Otherwise the driver's
	 * major version decides: 11 or above sets it to true, 10 or below sets it to false.
	 */
	protected void confirmaIncompatibilidadeOrclPdb(Connection conn) throws Exception {
		if(!this.isOracleType()) {
			return;
		}
		
		EnvironmentUtil env = EnvironmentUtil.getInstance();
		if(env.isOrclPdbCompatible()) {
			return;
		}
		
		int driverVersion = conn.getMetaData().getDriverMajorVersion();
		
		// Drivers newer than this major version accept the PDB separator
		int maiorDriverIncompativel = ORACLE_PDB_STARTVERSION; 
		if(maiorDriverIncompativel < driverVersion) {
			EnvironmentUtil.getInstance().setOrclPdbCompatible(true);
		} else {
			EnvironmentUtil.getInstance().setOrclPdbCompatible(false);
		}
	}
	
	/**
	 * The driver class is loaded by name and registered only if no driver of that exact class is
	 * present. The check and the registration share a lock on the class so that concurrent calls
	 * do not register it twice. The password is unformatted when cryptedPass is set, and the
	 * connection is checked for PDB support before it is wrapped.
	 */
	public Connection getConnection() throws Exception {
		
		Class<?> driverClass = Class.forName(this.dbType.getDriverClass());
		synchronized (DataSource.class) {
			if (!isDriverRegistered(driverClass)) {
				Driver driver = (Driver)driverClass.newInstance();
				DriverManager.registerDriver(driver);
			}
		}
		Connection conn = DriverManager.getConnection(this.buildJdbcString(), this.user, (this.cryptedPass ? PasswordFormat.unformat(this.pass) : this.pass));
		confirmaIncompatibilidadeOrclPdb(conn);
		return ConnectionProxy.wrapConnection(conn, this.msgHndl);
	}
	
	/**
	 * Compares exact classes, so a subclass of the driver does not count as registered.
	 */
	private static boolean isDriverRegistered(Class<?> driverClass) {
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			if (drivers.nextElement().getClass() == driverClass) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pool sizes and the message handler are not copied: the clone has sizes 0 and a default
	 * handler, so its save takes the sizes from the existing file.
	 */
	public DataSource clonagem() {
		DataSource clone = new DataSource();
		clone.dbType = this.dbType;		
		clone.customJdbcString = this.customJdbcString;
		clone.host = this.host;
		clone.sidInstance = this.sidInstance;
		clone.port = this.port;
		clone.user = this.user;
		clone.pass = this.pass;
		clone.cryptedPass = this.cryptedPass;
		clone.databaseName = this.databaseName;
		return clone;
	}
	
	/**
	 * A missing or unreadable file raises IllegalStateException. The unformatted text returned
	 * here is formatted again by setPass, because fromMgeDsXml sets cryptedPass before calling it.
	 */
	private static String readLinceseDat() {
		String cryptedPass = null;
		if (!LICENSE_DAT_FILE.exists()) {
			throw new IllegalStateException(
					"Arquivo contendo senha criptografada não foi encontrado: " + LICENSE_DAT_FILE.getAbsolutePath());
		}
		try {
			cryptedPass = PasswordFormat.unformat(FileUtil.readFile(LICENSE_DAT_FILE));
		} catch (Exception e) {
			throw new IllegalStateException(
					"Erro ao ler arquivo que contem senha criptografada " + LICENSE_DAT_FILE.getAbsolutePath());
		}

		return cryptedPass;
	}
	
	/**
	 * Walks matching application-policy elements (name compared ignoring case), then their login
	 * modules whose code attribute equals the fixed class name, and returns the first "userName"
	 * module option. Returns null when nothing matches; any failure is rethrown as
	 * IllegalStateException naming the file and policy.
	 */
	@SuppressWarnings("unchecked")
	private static String loadSecurityDomainUser(String securityDomainName, File loginConfigXml) throws Exception {
		String userName = null;

		try {
			SAXBuilder builder = new SAXBuilder(false);
			Document loginConfigDocument = builder.build(loginConfigXml);
			Element loginConfElem = loginConfigDocument.getRootElement();

			for (Element policyElem : (List<Element>) loginConfElem.getChildren("application-policy")) {
				if (securityDomainName.equalsIgnoreCase(policyElem.getAttributeValue("name"))) {
					for (Element loginModule : (List<Element>) policyElem.getChild("authentication")
							.getChildren("login-module")) {
						if ("br.com.meldaria.jbossaddons.WGEJBossJCALoginModule".equals(loginModule.getAttributeValue("code"))) {
							for (Element moduleOption : (List<Element>) loginModule.getChildren("module-option")) {
								if ("userName".equals(moduleOption.getAttributeValue("name"))) {
									userName = moduleOption.getValue();
									return userName;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append(
					"Não foi possível carregar o nome do usuário configurados nas diretivas de segurança, arquivo: ")
					.append(loginConfigXml.getAbsolutePath());
			errorMsg.append(", nome do 'application policy': ").append(securityDomainName).append(")");
			throw new IllegalStateException(errorMsg.toString(), e);
		}

		return userName;
	}

	/**
	 * Fills the bundled template with the domain name and user, drops the first existing policy
	 * with that name, appends the new one and rewrites the file pretty-printed.
	 */
	@SuppressWarnings("unchecked")
	private void saveSecurityDomain(String securityDomainName, File loginConfigXml) throws Exception {
		String securityDomainTemplate = FileUtil
				.readStream(FileUtil.class.getResourceAsStream("resources/securityDomainElementTemplate.xml"));
		securityDomainTemplate = securityDomainTemplate.replace("%SECURITY_DOMAIN_NAME%", securityDomainName);
		securityDomainTemplate = securityDomainTemplate.replace("%DB_USER_NAME%", this.user);

		Document doc = new SAXBuilder().build(new StringReader(securityDomainTemplate));
		// Detaching is required because a JDOM element cannot be added to a second parent while it
		// still has one.
		Element newPolicy = (Element) doc.getRootElement().detach();

		Document configDocument = new SAXBuilder().build(loginConfigXml);
		Element loginConfElem = configDocument.getRootElement();

		for (Element policyElem : (List<Element>) loginConfElem.getChildren("application-policy")) {
			if (securityDomainName.equalsIgnoreCase(policyElem.getAttributeValue("name"))) {
				loginConfElem.removeContent(policyElem);
				// Stopping after the first removal avoids iterating a live JDOM child list after
				// it has been modified.
				break;
			}
		}

		loginConfElem.addContent(newPolicy);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(loginConfigXml);
			new XMLOutputter(Format.getPrettyFormat()).output(configDocument, fos);
			fos.flush();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Produces a snapshot of every field, including pool sizes and the password as stored. dbType
	 * carries its description as text and its numeric id as an attribute.
	 */
	public Element buildDsDataXML() throws Exception {
		Element dsData = new Element("dsData");
		Element dbTypeElem = new Element("dbType");
		dbTypeElem.setText(dbType.getDbDescription());
		dbTypeElem.setAttribute("id", String.valueOf(dbType.getId()));
		dsData.addContent(dbTypeElem);		
		XMLUtils.addContentElement(dsData, "host", this.host);
		XMLUtils.addContentElement(dsData, "sidInstance", this.sidInstance);
		XMLUtils.addContentElement(dsData, "port", String.valueOf(this.port));
		XMLUtils.addContentElement(dsData, "user", this.user);
		XMLUtils.addContentElement(dsData, "cryptedPass", this.cryptedPass ? "true" : "false");		
		XMLUtils.addContentElement(dsData, "pass", this.pass);
		XMLUtils.addContentElement(dsData, "databaseName", this.databaseName);
		XMLUtils.addContentElement(dsData, "customJdbcString", this.customJdbcString);
		XMLUtils.addContentElement(dsData, "poolSizeMin", String.valueOf(this.poolSizeMin));
		XMLUtils.addContentElement(dsData, "poolSizeMax", String.valueOf(this.poolSizeMax));
		return dsData;
	}
	
	/**
	 * Any failure, such as a missing element or non-numeric text, yields 0, which the rest of the
	 * class treats as unset.
	 */
	private static int readPoolSizeElement(Element localTXElem, String elementName) {
		int poolSize = 0;
		try {			
			poolSize = XMLUtils.getContentChildAsBigDecimal(localTXElem, elementName).intValue();
		} 
		catch (Exception ignore) {}
		return poolSize;		
	}
	
	/**
	 * Port is left at 0, so the default Oracle port is used; connection errors are reported
	 * through the default handler.
	 */
	public static void main(String[] args) throws Exception {
		
		DataSource ds = new DataSource();
		ds.setHost("192.168.0.193");
		ds.setDbType(DBType.ORACLE);
		ds.setSidInstance("industria");
		ds.setUser("APPUSER");
		ds.setPass("PASSWORD");
		
		System.out.println(ds.buildJdbcString());
		ds.testConnection(new DefaultMsgHandler());
	}
	
}
