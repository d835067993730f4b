/*
 * Lists the supported database kinds, each with a numeric id, a display description, a default
 * driver jar name, a driver class name and a default port. fromId turns a stored id back into its
 * constant.
 */
package br.com.meldaria.skw.environment;

/**
 * Enumeracao de tipos de banco de dados suportados
 */
public enum DBType {
	ORACLE(0, "Oracle","ojdbc.jar", "oracle.jdbc.driver.OracleDriver", 1521),
	/**
	 * The RAC entry carries no jar or driver class, so both of those getters return null for it.
	 */
	ORACLE_RAC(1, "Oracle (RAC)",null, null, 1521),
	MS_SQLSERVER(2, "SQLServer (driver MS)", "sqljdbc.jar","com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433),
	JTDS_SQLSERVER(3, "SQLServer (driver JTDS)", "jtds.jar", "net.sourceforge.jtds.jdbc.Driver", 1433);
	
	private int id;
	private String defaultJarName;
	private String dbDescription;
	private String driverClass;
	private int defaultPort;
	
	DBType(int id, String dbDescription, String defaultJarName, String driverClass, int defaultPort){
		this.id = id;
		this.dbDescription = dbDescription;
		this.defaultJarName = defaultJarName;
		this.driverClass = driverClass;
		this.defaultPort = defaultPort;
	}

	public String getDefaultJarName() {
		return defaultJarName;
	}

	public String getDbDescription() {
		return dbDescription;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public int getDefaultPort() {
		return defaultPort;
	}

	public int getId() {
		return id;
	}

	/**
	 * A linear scan on the id field, not the ordinal. fromId(2) gives MS_SQLSERVER, while an
	 * unknown id such as 7 gives null.
	 */
	public static DBType fromId(int id) {
		for(DBType type : DBType.values()) {
			if (type.getId() == id) {
				return type;
			}
		}
		return null;
	}
}
