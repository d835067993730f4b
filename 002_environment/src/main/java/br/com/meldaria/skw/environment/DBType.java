/*
 * Lists the supported database kinds with a numeric id, display label, default driver jar name,
 * JDBC driver class and default port. fromId turns a stored id back into its constant.
 */
package br.com.meldaria.skw.environment;

public enum DBType {

	ORACLE(0, "Oracle", "ojdbc.jar", "oracle.jdbc.driver.OracleDriver", 1521),
	ORACLE_RAC(1, "Oracle (RAC)", "ojdbc.jar", "oracle.jdbc.driver.OracleDriver", 1521),
	MS_SQLSERVER(2, "SQLServer (driver MS)", "sqljdbc.jar", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433),
	JTDS_SQLSERVER(3, "SQLServer (driver JTDS)", "jtds.jar", "net.sourceforge.jtds.jdbc.Driver", 1433);
	
	private String defaultJarName;
	private String dbDescription;
	private String driverClass;
	private int defaultPort;
	private int id;
	
	
	private DBType(int id, String dbDescription, String defaultJarName, String driverClass, int defaultPort) {
		this.id = id;
		this.dbDescription = dbDescription;
		this.defaultJarName = defaultJarName;
		this.driverClass = driverClass;
		this.defaultPort = defaultPort;
	}
	
	public String getDefaultJarName() {
		return this.defaultJarName;
	}
	
	public String getDbDescription() {
		return this.dbDescription;
	}
	
	public String getDriverClass() {
		return this.driverClass;
	}
	
	public int getDefaultPort() {
		return this.defaultPort;
	}
	
	public int getId() {
		return this.id;
	}
	
	public boolean isAnOracle() {
		// Compares ids, so both ORACLE and ORACLE_RAC answer true and the two SQL Server drivers
		// false.
		if ((this.id == DBType.ORACLE.id) || (this.id == DBType.ORACLE_RAC.id)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Linear scan over the constants; fromId(2) gives MS_SQLSERVER and an unknown id such as 4
	 * gives null, so callers must check for null.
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
