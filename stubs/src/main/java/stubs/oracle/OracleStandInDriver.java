/*
 * Stand-in for the Oracle database server (and its thin JDBC driver) that the code reaches through
 * jdbc:oracle:thin:@host:port/service URLs. Each connection goes to an H2 database on this machine
 * in Oracle mode, named after the connecting user (upper case), in the folder given by the system
 * property stubs.db.dir (default target/stubs-db under the working folder). Any host in the URL is
 * taken as this machine. On first use the schema gets the host's tables from host-tables.sql.
 * Oracle accepts a select or HAVING expression built on a GROUP BY expression (SUBSTR(C, ...) || '0000'
 * while grouping by SUBSTR(C, ...)); H2 does not. The connection hands H2 each prepared statement
 * with such a select expression, in the select list and in HAVING, inside ANY_VALUE(), which is the
 * one value it has in each group.
 */
package stubs.oracle;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {

	public static final String PREFIX = "jdbc:oracle:thin:@";
	public static final String DIR_PROPERTY = "stubs.db.dir";

	private static final org.h2.Driver H2 = new org.h2.Driver();

	private static final Pattern GROUP_BY = Pattern.compile("(?is)^(\\s*SELECT\\s)(.*?)(\\sFROM\\s.*\\sGROUP\\s+BY\\s)(.*?)(\\sHAVING\\s.*?)?(\\sORDER\\s+BY\\s.*)?$");

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
			// The Oracle driver (also on the classpath) takes the same URLs: move every other
			// driver that accepts them behind this one, so it never tries a real listener first.
			List<Driver> others = new ArrayList<>();
			for (Driver d : Collections.list(DriverManager.getDrivers())) {
				if (!(d instanceof OracleStandInDriver) && d.acceptsURL(PREFIX + "localhost:1521/X")) {
					others.add(d);
				}
			}
			for (Driver d : others) {
				DriverManager.deregisterDriver(d);
				DriverManager.registerDriver(d);
			}
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String user = info.getProperty("user");
		if (user == null || user.trim().isEmpty()) {
			throw new SQLException("ORA-01017: invalid username/password; logon denied");
		}
		user = user.trim().toUpperCase();
		File dir = new File(System.getProperty(DIR_PROPERTY, "target/stubs-db")).getAbsoluteFile();
		Properties h2Info = new Properties();
		h2Info.setProperty("user", user);
		h2Info.setProperty("password", info.getProperty("password", ""));
		String h2Url = "jdbc:h2:file:" + new File(dir, user).getPath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
		Connection conn = H2.connect(h2Url, h2Info);
		try {
			synchronized (OracleStandInDriver.class) {
				createSchema(conn, user);
			}
			conn.setSchema(user);
		} catch (SQLException | RuntimeException e) {
			conn.close();
			throw e;
		}
		return (Connection) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("prepareStatement")) {
						args[0] = groupedExpressions((String) args[0]);
					}
					try {
						return method.invoke(conn, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** Wraps in ANY_VALUE() each select expression that is built on, but is not, a GROUP BY expression. */
	static String groupedExpressions(String sql) {
		Matcher m = GROUP_BY.matcher(sql);
		if (!m.matches()) {
			return sql;
		}
		List<String> groups = new ArrayList<>();
		for (String g : topLevelItems(m.group(4))) {
			groups.add(g.trim().replaceAll("\\s+", " "));
		}
		String select = m.group(2);
		String having = m.group(5) == null ? "" : m.group(5);
		for (String item : topLevelItems(select)) {
			String expr = item.replaceAll("(?is)\\s+AS\\s+\\w+\\s*$", "").trim().replaceAll("\\s+", " ");
			if (!groups.contains(expr) && groups.stream().anyMatch(expr::contains)) {
				List<String> parts = new ArrayList<>();
				for (String part : expr.split(" ")) {
					parts.add(Pattern.quote(part));
				}
				String found = String.join("\\s+", parts);
				select = select.replaceAll(found, "ANY_VALUE($0)");
				having = having.replaceAll(found, "ANY_VALUE($0)");
			}
		}
		return m.group(1) + select + m.group(3) + m.group(4) + having + (m.group(6) == null ? "" : m.group(6));
	}

	/** The items of a comma-separated list, splitting only outside parentheses and quotes. */
	private static List<String> topLevelItems(String list) {
		List<String> items = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				items.add(list.substring(start, i));
				start = i + 1;
			}
		}
		items.add(list.substring(start));
		return items;
	}

	/** Creates the host's schema, tables and catalog views once per database. */
	private static void createSchema(Connection conn, String user) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = 'TSIPAR'")) {
			ps.setString(1, user);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return;
				}
			}
		}
		String ddl;
		try (InputStream in = OracleStandInDriver.class.getResourceAsStream("host-tables.sql")) {
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SQLException("host-tables.sql not readable", e);
		}
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
			st.execute("CREATE SCHEMA IF NOT EXISTS SCRIPT");
			st.execute("SET SCHEMA \"" + user + "\"");
			for (String sql : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 19;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
