/*
 * Holds the settings of one database connection (type, host, port, SID or instance, database name,
 * credentials, pool sizes) and converts them to and from a JBoss-style datasources XML file.
 * fromMgeDsXml reads the local-tx-datasource element: parseDataSourceElem turns the connection URL
 * back into fields, and credentials come either from user-name/password or, when a security-domain
 * is present, from login-config.xml plus LICENSE.DAT. save goes the other way, producing the URL
 * with buildJdbcString, which getConnection and testConnection also use to open a live JDBC
 * connection. buildJdbcString replaces a zero port with the type's default, so calling it changes
 * the instance.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DataSource implements Cloneable {
	/**
	 * Written as the jndi-name of every saved datasource.
	 */
	protected static final String JNDI_NAME = "MGEDS";

	/**
	 * Application-policy name looked up in login-config.xml during save; when it yields a user,
	 * the saved file references this domain instead of storing user and password.
	 */
	private static final String DEFAULT_SECURITY_DOMAIN_NAME = "WGE";

	/**
	 * Set by the no-argument constructor; save only adopts a pool size from an existing file when
	 * it exceeds this value.
	 */
	public static final int DEFAULT_POOL_SIZE = 100;

	public static final String MSSQLDRIVER_APPNAME = "applicationName=SANKHYAW";

	public static final String JTDSDRIVER_APPNAME = "appName=SANKHYAW";

	public static final String ORACLE_SID = "ORCL";

	/**
	 * Separator written between port and SID in generated Oracle URLs; the parser also accepts
	 * ":".
	 */
	public static final String ORACLE_PDB_SEPARATOR = "/";

	public static final int ORACLE_PDB_STARTVERSION = 10;

	/**
	 * Written as the text of the transaction-isolation element.
	 */
	protected static final String TRANSACTION_ISOLATION = "TRANSACTION_READ_COMMITTED";

	/** Arquivo contendo a senha criptografada da conexão com o banco de dados */
	public static final File LICENSE_DAT_FILE = new File(System.getProperty("user.home"), "LICENSE.DAT");

	/**
	 * Resolved against the directory of the datasource XML file, both when saving and when
	 * loading.
	 */
	private static final String RELATIVE_PATH_LOGIN_CONF_XML = "../conf/login-config.xml";

	/**
	 * Selects the URL format in buildJdbcString and the driver class used by save and
	 * getConnection.
	 */
	protected DBType dbType;

	protected String host;

	/**
	 * Oracle SID or service in Oracle URLs, named instance for SQL Server URLs; blank means no
	 * instance parameter.
	 */
	protected String sidInstance;

	/**
	 * Zero means unset; buildJdbcString swaps it for the type's default port.
	 */
	protected int port;

	protected String user;

	/**
	 * When loaded through a security domain this holds the result of PasswordFormat.unformat on
	 * LICENSE.DAT, not a value from the XML.
	 */
	protected String pass;

	/** Nome da base de dados, usado somente para SQL Server */
	protected String databaseName;

	/** JDBC String customizada, usado para os casos onde nao deseja gerar a JDBC String automaticamente */
	protected String customJdbcString;

	/**
	 * Handed to ConnectionProxy for each connection returned by getConnection.
	 */
	protected MsgHandler msgHndl;

	/**
	 * Only the no-argument constructor sets the pool sizes to DEFAULT_POOL_SIZE; the handler
	 * constructor leaves them 0, and fromMgeDsXml fills them from the file.
	 */
	protected int poolSizeMin;

	protected int poolSizeMax;

	/** Flag indicando se foi usado criptografia de senha na conexão com o banco de dados */
	protected boolean cryptedPass;

	/**
	 * Extra key=value pairs appended to generated URLs; ignored when customJdbcString is set, and
	 * appended in HashMap iteration order.
	 */
	protected Map<String, String> jdbcUrlProperties;

	public DataSource() {
		this(new DefaultMsgHandler());

		poolSizeMin = DEFAULT_POOL_SIZE;
		poolSizeMax = DEFAULT_POOL_SIZE;
	}

	/**
	 * A null handler is replaced by a DefaultMsgHandler. String fields start empty rather than
	 * null, so a URL built before any setter runs contains empty parts instead of "null".
	 */
	public DataSource(MsgHandler msgHndl) {
		if (msgHndl == null) {
			msgHndl = new DefaultMsgHandler();
		}
		this.msgHndl = msgHndl;

		dbType = DBType.ORACLE;
		host = "";
		sidInstance = "";
		port = 0;
		user = "";
		pass = "";
		databaseName = "";
		customJdbcString = "";
		jdbcUrlProperties = new HashMap<>();
	}

	public boolean isCryptedPass() {
		return cryptedPass;
	}

	public void setCryptedPass(boolean cryptedPass) {
		this.cryptedPass = cryptedPass;
	}

	public boolean isOracleType() {
		return isOracleType(dbType);
	}

	public MsgHandler getMsgHndl() {
		return msgHndl;
	}

	public void setMsgHndl(MsgHandler impl) {
		msgHndl = impl;
	}

	/**
	 * Both plain ORACLE and ORACLE_RAC count as Oracle.
	 */
	public static boolean isOracleType(DBType dbType) {
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_RAC) {
			return true;
		}
		return false;
	}

	public boolean isMSSQLType() {
		return isMSSQLType(dbType);
	}

	public static boolean isMSSQLType(DBType dbType) {
		if (dbType == DBType.JTDS_SQLSERVER || dbType == DBType.MS_SQLSERVER) {
			return true;
		}
		return false;
	}

	public String getCustomJdbcString() {
		return customJdbcString;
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
	 * A whitespace-only value counts as no instance; buildJdbcString uses this to decide whether
	 * to add the instance parameter.
	 */
	public boolean hasSidInsntance() {
		if (sidInstance != null && !sidInstance.trim().equals("")) {
			return true;
		}

		return false;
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

	public void setPass(String pass) {
		this.pass = pass;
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
	 * A repeated key overwrites the earlier value.
	 */
	public void addJdbcUrlProperty(String key, String value) {
		jdbcUrlProperties.put(key, value);
	}

	/**
	 * Builds datasources/local-tx-datasource with children in this order: jndi-name,
	 * connection-url, driver-class, either security-domain or user-name and password, the Oracle
	 * exception sorter (Oracle types only), check-valid-connection-sql, min and max pool size,
	 * transaction-isolation, then writes it through FileUtil.storeXml with the given comment.
	 */
	public void save(File mgedsXmlFile, String comentario, boolean isJivaProfile) throws Exception {
		Element mgedsElem = new Element("datasources");
		Element localTXDataSourceElem = new Element("local-tx-datasource");

		// Montando o elemento de JNDI
		Element jndiElem = new Element("jndi-name");
		jndiElem.setText(JNDI_NAME);

		// Montando o elemento da connection URL
		Element connectionURLElem = new Element("connection-url");
		connectionURLElem.setText(buildJdbcString());

		// Montando o elemento da Driver Class
		Element driverClassElem = new Element("driver-class");
		driverClassElem.setText(dbType.getDriverClass());

		// Adicionando todos os elementos ao localTXDataSourceElem
		localTXDataSourceElem.addContent(jndiElem);
		localTXDataSourceElem.addContent(connectionURLElem);
		localTXDataSourceElem.addContent(driverClassElem);

		// Montando o elemento do USER NAME ou security-domain
		File loginConfXml = new File(mgedsXmlFile.getParent(), RELATIVE_PATH_LOGIN_CONF_XML);

		String securityDomainUser = null;
		// Any failure reading or searching login-config.xml is swallowed and treated as no
		// security domain, so user and password are written to the file instead.
		try {
			securityDomainUser = loadSecurityDomainUser(DEFAULT_SECURITY_DOMAIN_NAME, loginConfXml);
		} catch (Exception ignored) {}
		if (securityDomainUser != null) {
			// usar security-domain
			Element securityDomainElem = new Element("security-domain");
			securityDomainElem.setText(DEFAULT_SECURITY_DOMAIN_NAME);
			localTXDataSourceElem.addContent(securityDomainElem);
		} else {
			// usar user-name/password
			Element userElem = new Element("user-name");
			userElem.setText(user);
			localTXDataSourceElem.addContent(userElem);

			// Montando o elemento do USER PASS
			Element passElem = new Element("password");
			passElem.setText(pass);
			localTXDataSourceElem.addContent(passElem);
		}

		if (isOracleType()) {
			Element exceptionElem = new Element("exception-sorter-class-name");
			exceptionElem.setText("org.jboss.resource.adapter.jdbc.vendor.OracleExceptionSorter");
			localTXDataSourceElem.addContent(exceptionElem);
		}
		Element newConnElem = new Element("check-valid-connection-sql");
		newConnElem.setText("select 1 from dual");
		localTXDataSourceElem.addContent(newConnElem);

		// trecho comum
		Element transactionElem = new Element("transaction-isolation");
		transactionElem.setText(TRANSACTION_ISOLATION);
		// The existing file is read back first; a pool size there above 100 replaces this
		// instance's field, e.g. existing max 200 with 100 here writes 200, while an existing 80
		// keeps this instance's value. Read errors are ignored.
		try {
			if (mgedsXmlFile.exists()) {
				DataSource exists = DataSource.fromMgeDsXml(mgedsXmlFile);
				if (exists.poolSizeMin > DEFAULT_POOL_SIZE) {
					poolSizeMin = exists.poolSizeMin;
				}
				if (exists.poolSizeMax > DEFAULT_POOL_SIZE) {
					poolSizeMax = exists.poolSizeMax;
				}
			}
		} catch (Exception ignored) {}

		// tamanho do pool de conexões
		Element minPoolSizeElem = new Element("min-pool-size");
		minPoolSizeElem.setText(String.valueOf(poolSizeMin));
		localTXDataSourceElem.addContent(minPoolSizeElem);
		Element maxPoolSizeElem = new Element("max-pool-size");
		maxPoolSizeElem.setText(String.valueOf(poolSizeMax));
		localTXDataSourceElem.addContent(maxPoolSizeElem);

		// Montando o elemento transaction-isolation
		localTXDataSourceElem.addContent(transactionElem);
		mgedsElem.addContent(localTXDataSourceElem);
		FileUtil.storeXml(mgedsElem, mgedsXmlFile, comentario);
	}

	/**
	 * A non-blank customJdbcString is returned verbatim, without the extra properties. Otherwise
	 * the URL is built per type, after defaulting a zero port on the field itself.
	 */
	public String buildJdbcString() {
		if (StringUtils.getEmptyAsNull(customJdbcString) != null) {
			return customJdbcString;
		}

		if (port == 0) {
			port = dbType.getDefaultPort();
		}

		StringBuilder jdbcStb = new StringBuilder();
		// Example: host db1, port 1521, SID ORCL gives jdbc:oracle:thin:@db1:1521/ORCL.
		if (dbType == DBType.ORACLE) {
			jdbcStb.append("jdbc:oracle:thin:@");
			jdbcStb.append(host);
			jdbcStb.append(":");
			jdbcStb.append(port);
			jdbcStb.append(ORACLE_PDB_SEPARATOR);
			jdbcStb.append(sidInstance);
		} else if (dbType == DBType.JTDS_SQLSERVER) {
			jdbcStb.append("jdbc:jtds:sqlserver://");
			jdbcStb.append(host);
			jdbcStb.append(":");
			jdbcStb.append(port);
			jdbcStb.append(";");
			jdbcStb.append("DatabaseName=");
			jdbcStb.append(databaseName);

			if (hasSidInsntance()) {
				jdbcStb.append(";");
				jdbcStb.append("instance=");
				jdbcStb.append(sidInstance);
			}

			jdbcStb.append(";");
			jdbcStb.append("useLOBs=false;");
			jdbcStb.append(JTDSDRIVER_APPNAME);
		} else {
			jdbcStb.append("jdbc:sqlserver://");
			jdbcStb.append(host);
			if (port != DBType.MS_SQLSERVER.getDefaultPort()) {
				jdbcStb.append(":");
				jdbcStb.append(port);
			}

			if (hasSidInsntance()) {
				jdbcStb.append(";");
				jdbcStb.append("instanceName=");
				jdbcStb.append(sidInstance);
			}

			jdbcStb.append(";");
			jdbcStb.append("databaseName=");
			jdbcStb.append(databaseName);
			jdbcStb.append(";lastUpdateCount=true;");
			jdbcStb.append(MSSQLDRIVER_APPNAME);
		}

		// Each extra property is appended as ;key=value after the application name.
		for (Map.Entry<String, String> prop : jdbcUrlProperties.entrySet()) {
			jdbcStb.append(";");
			jdbcStb.append(prop.getKey());
			jdbcStb.append("=");
			jdbcStb.append(prop.getValue());
		}

		return jdbcStb.toString();
	}

	public static DataSource fromMgeDsXml(File mgeDs) throws Exception {
		return fromMgeDsXml(mgeDs, new DefaultMsgHandler());
	}

	/**
	 * A missing file raises FileNotFoundException. Fields are filled from the root's
	 * local-tx-datasource child; type, host, port, instance and database name come from the URL
	 * and driver-class.
	 */
	public static DataSource fromMgeDsXml(File mgeDs, MsgHandler msgHndl) throws Exception {

		DataSource ds = new DataSource(msgHndl);
		if (mgeDs.exists()) {
			SAXBuilder saxBuilder = new SAXBuilder();
			Document document = saxBuilder.build(mgeDs);

			Element dsElem = document.getRootElement().getChild("local-tx-datasource");
			parseDataSourceElem(dsElem, ds);

			// leitura das configuracoes de pool-size
			ds.poolSizeMin = readPoolSizeElement(dsElem, "min-pool-size");
			ds.poolSizeMax = readPoolSizeElement(dsElem, "max-pool-size");

			Element securityDomainElem = dsElem.getChild("security-domain");

			// se foi usado criptografia
			if (securityDomainElem != null) {
				ds.setCryptedPass(true);

				File loginConfXml = new File(mgeDs.getParent(), RELATIVE_PATH_LOGIN_CONF_XML);
				ds.setUser(loadSecurityDomainUser(securityDomainElem.getValue(), loginConfXml));
				ds.setPass(readLinceseDat());
			} else {
				// Without a security domain, both user-name and password elements are read
				// directly.
				ds.setUser(dsElem.getChild("user-name").getValue());
				ds.setPass(dsElem.getChild("password").getValue());
			}

			// A null user arises when no matching policy, login module or userName option is found
			// in login-config.xml.
			if (ds.getUser() == null) {
				throw new IllegalStateException("Não foi possível carregar o nome do usuário da conexão com o banco de dados, está sendo utilizado configurações de segurança (criptografia de senha) de maneira incorreta. Por favor, verifique as configurações!");
			}
			return ds;
		} else {
			throw new FileNotFoundException("Arquivo de configuração de conexão com o banco de dados não encontrado");
		}
	}

	/**
	 * Returns PasswordFormat.unformat applied to the contents of LICENSE.DAT. A missing file, or
	 * any read or unformat error, becomes an IllegalStateException naming the file's path.
	 */
	private static String readLinceseDat() {
		String cryptedPass = null;

		if (!LICENSE_DAT_FILE.exists()) {
			throw new IllegalStateException("Arquivo contendo senha criptografada não foi encontrado: " + LICENSE_DAT_FILE.getAbsolutePath());
		}
		try {
			cryptedPass = PasswordFormat.unformat(FileUtil.readFile(LICENSE_DAT_FILE));
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao ler arquivo que contem senha criptografada " + LICENSE_DAT_FILE.getAbsolutePath());
		}

		return cryptedPass;
	}

	/**
	 * Walks application-policy elements whose name matches ignoring case, then their
	 * authentication child, then login-module elements with the WGEJBossJCALoginModule code, and
	 * returns the text of the first module-option named userName, or null when none matches.
	 * Errors during the walk, such as a matching policy without an authentication child, are
	 * wrapped in an IllegalStateException naming the file and policy.
	 */
	@SuppressWarnings("unchecked")
	private static String loadSecurityDomainUser(String securityDomainName, File loginConfigXml) throws Exception {
		String userName = null;

		// Non-validating parse; its exceptions occur outside the try below and reach the caller
		// unwrapped.
		Element loginConfElem = new SAXBuilder(false).build(loginConfigXml).getRootElement();

		try {
			for (Element policyElem : (List<Element>)loginConfElem.getChildren("application-policy")) {
				if (securityDomainName.equalsIgnoreCase(policyElem.getAttributeValue("name"))) {
					for (Element loginModule : (List<Element>)policyElem.getChild("authentication").getChildren("login-module")) {
						if ("br.com.meldaria.jbossaddons.WGEJBossJCALoginModule".equals(loginModule.getAttributeValue("code"))) {
							for (Element moduleOption : (List<Element>)loginModule.getChildren("module-option")) {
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
			errorMsg.append("Não foi possível carregar o nome do usuário configurados nas diretivas de segurança, arquivo: ");
			errorMsg.append(loginConfigXml.getAbsolutePath());
			errorMsg.append(", nome do 'application policy': ");
			errorMsg.append(securityDomainName);
			errorMsg.append(")");
			throw new IllegalStateException(errorMsg.toString(), e);
		}
		return userName;
	}

	/**
	 * Chooses Oracle parsing when driver-class contains "oracle", SQL Server parsing otherwise;
	 * only the fields found in the URL are set on ds.
	 */
	protected static final void parseDataSourceElem(Element dataSourceElem, DataSource ds) {
		if (dataSourceElem.getChild("driver-class").getValue().contains("oracle")) {
			String url = dataSourceElem.getChild("connection-url").getValue();

			// The port may have any number of digits. Either "/" or ":" may separate the port from
			// the SID or service, and slashes after "@" are skipped.
			Pattern commonsPattern = Pattern.compile("jdbc:oracle:thin:@/*(.+):(\\d+)(/|:)(.+)");
			// Example: jdbc:oracle:thin:@//db1:1521:ORCL gives host db1, port 1521, SID ORCL;
			// backtracking on the greedy host group leaves the last ":digits" before the separator
			// as the port.
			Matcher m = commonsPattern.matcher(url);

			if (m.find()) {
				ds.setDbType(DBType.ORACLE);
				ds.setHost(m.group(1));
				String port = m.group(2);
				try {
					ds.setPort(Integer.valueOf(port));
				} catch(Exception ignored) {
					// Reached when the digits do not fit an int; the type's default port is used
					// instead.
					ds.setPort(DBType.ORACLE.getDefaultPort());
				}
				ds.setSidInstance(m.group(4));
			} else {
				// Se a configuração não for padrão, assume que foi configurado otimização 
				// de acesso direto por TNS e considera RAC.
				Pattern racPattern = Pattern.compile("@\\s*\\(\\s*DESCRIPTION\\s*=");
				Matcher n = racPattern.matcher(url);

				// A TNS descriptor URL is kept whole as the custom string, so buildJdbcString
				// returns it unchanged; a URL matching neither pattern leaves ds's type and
				// address fields as they were.
				if (n.find()) {
					ds.setDbType(DBType.ORACLE_RAC);
					ds.setCustomJdbcString(url);
				}
			}
		} else {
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
			// The default port is set first and kept when there is no colon or the port text does
			// not parse; the host is set before parsing the port, so it survives a bad port.
			ds.setPort(DBType.MS_SQLSERVER.getDefaultPort());
			if (portColon > -1) {
				try {
					ds.setHost(hostPortStr.substring(0, portColon));

					String portStr = hostPortStr.substring(portColon + 1).trim();
					ds.setPort(Integer.valueOf(portStr));
				} catch(Exception ignored) {
					ignored.printStackTrace();
				}
			} else {
				ds.setHost(hostPortStr);
			}

			// Every token after the first ";" must be name=value with both sides non-empty, or an
			// IllegalStateException is thrown.
			String parametersString = urlJdbc.substring(firstSemicolon, urlJdbc.length());
			StringTokenizer st = new StringTokenizer(parametersString, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();

				int equalIndex = token.indexOf('=');
				if (equalIndex < 0) {
					throw new IllegalStateException("URL de conexão com formato inválido no arquivo mge-ds.xml: " + urlJdbc);
				}

				String parName = token.substring(0, equalIndex).trim();
				String parValue = token.substring(equalIndex + 1).trim();

				if (parName.length() == 0 || parValue.length() == 0) {
					throw new IllegalStateException("Parametro na URL de conexão com formato inválido no arquivo mge-ds.xml: " + urlJdbc);
				}

				// Upper-casing lets both instance and instanceName match INSTANCE, and both
				// DatabaseName and databaseName match BASENAME; other parameters, such as the
				// application name, are checked for format and then dropped.
				parName = parName.toUpperCase();

				if (parName.contains("INSTANCE")) {
					ds.setSidInstance(parValue);
				} else if (parName.contains("BASENAME")) {
					ds.setDatabaseName(parValue);
				}
			}
		}

	}

	/**
	 * Opens a connection and reads one row from TSIUSU; any exception is reported to the handler
	 * passed in, not the instance's own, as an ERROR, and false is returned. Connection and
	 * statement are closed in the finally block either way.
	 */
	public boolean testConnection(MsgHandler msgHndl) {
		Connection conn = null;
		Statement st = null;
		boolean res = true;

		try {
			conn = getConnection();
			st = conn.createStatement();

			ResultSet rs = st.executeQuery("SELECT 1 FROM TSIUSU");
			rs.next();
		} catch (Exception e) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, null, e);
			res = false;
		} finally {
			EnvironmentUtil.close(conn);
			EnvironmentUtil.close(st);
		}

		return res;
	}

	/**
	 * The driver is loaded on every call and registered once. The returned connection is wrapped
	 * with this instance's handler.
	 */
	public Connection getConnection() throws Exception {
		Class<?> driverClass = Class.forName(dbType.getDriverClass());
		// Locks on the class so concurrent callers do not both register the same driver; a driver
		// counts as registered only when DriverManager holds an instance of exactly this class.
		synchronized (DataSource.class) {
			if (!isDriverRegistered(driverClass)) {
				Driver driver = (Driver) driverClass.newInstance();
				DriverManager.registerDriver(driver);
			}
		}

		// buildJdbcString may set the default port on this instance.
		Connection conn = DriverManager.getConnection(buildJdbcString(), user, pass);
		return ConnectionProxy.wrapConnection(conn, msgHndl);
	}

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
	 * The copy starts with a new default handler and pool sizes of 100, since copyValues transfers
	 * only the connection fields.
	 */
	public DataSource clonagem() {
		DataSource clone = new DataSource();
		copyValues(clone);
		return clone;
	}

	/**
	 * Copies type, custom URL, host, instance, port, user, password and database name;
	 * cryptedPass, pool sizes, the handler and the extra URL properties are not copied.
	 */
	public void copyValues(DataSource dsCopy) {
		dsCopy.dbType = dbType;
		dsCopy.customJdbcString = customJdbcString;
		dsCopy.host = host;
		dsCopy.sidInstance = sidInstance;
		dsCopy.port = port;
		dsCopy.user = user;
		dsCopy.pass = pass;
		dsCopy.databaseName = databaseName;
	}

	/**
	 * Builds a dsData element whose dbType child holds the type's description with its id as an
	 * attribute, followed by one child per field, password and cryptedPass flag included; extra
	 * URL properties are not written.
	 */
	public final Element buildDsDataXML() throws Exception {
		Element dsData = new Element("dsData");

		Element dbTypeElem = new Element("dbType");
		dbTypeElem.setText(dbType.getDbDescription());
		dbTypeElem.setAttribute("id", String.valueOf(dbType.getId()));
		dsData.addContent(dbTypeElem);

		XMLUtils.addContentElement(dsData, "host", host);

		XMLUtils.addContentElement(dsData, "sidInstance", sidInstance);

		XMLUtils.addContentElement(dsData, "port", String.valueOf(port));

		XMLUtils.addContentElement(dsData, "user", user);

		XMLUtils.addContentElement(dsData, "pass", pass);

		XMLUtils.addContentElement(dsData, "cryptedPass", cryptedPass);

		XMLUtils.addContentElement(dsData, "databaseName", databaseName);

		XMLUtils.addContentElement(dsData, "customJdbcString", customJdbcString);

		XMLUtils.addContentElement(dsData, "poolSizeMin", String.valueOf(poolSizeMin));

		XMLUtils.addContentElement(dsData, "poolSizeMax", String.valueOf(poolSizeMax));

		return dsData;
	}

	/**
	 * Reads the child's content as a BigDecimal truncated to int, so "150.7" gives 150; a missing
	 * or unparsable element gives 0.
	 */
	private static int readPoolSizeElement(Element localTXElem, String elementName) {
		try {
			return XMLUtils.getContentChildAsBigDecimal(localTXElem, elementName).intValue();
		} catch (Exception ignored) {}

		return 0;
	}
}
