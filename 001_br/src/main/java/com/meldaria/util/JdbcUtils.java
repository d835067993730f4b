package com.meldaria.util;

import br.com.meldaria.jasperfuncs.Funcoes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class JdbcUtils {

	private JdbcUtils() {
	}

	/**
	 * Cria uma conexão com o banco de dados a partir
	 * de um conjunto propriedades cujos nomes foram definidos em 
	 * 'br.com.meldaria.database.{propriedade}'. Por exemplo: para obter o username
	 * do banco de dados, o valor será obtido em dbProperties, no campo
	 * 'br.com.meldaria.database.user'.
	 */
	public static Connection buildConnectionFromProperties(Properties dbProperties) throws Exception {
		String vendor = dbProperties.getProperty("br.com.meldaria.database.vendor");
		String host = dbProperties.getProperty("br.com.meldaria.database.host");
		String port = dbProperties.getProperty("br.com.meldaria.database.port");
		String servico = dbProperties.getProperty("br.com.meldaria.database.servico");
		String user = dbProperties.getProperty("br.com.meldaria.database.user");
		String password = dbProperties.getProperty("br.com.meldaria.database.password");
		

		Connection conn = null;
		// Vendor must be exactly "oracle" or "sqlserver"; any other value, or none, ends in the
		// exception below.
		if ("oracle".equals(vendor)) {
			conn = Funcoes.conectarOracle(host, port, servico, user, password);
		}else if ("sqlserver".equals(vendor)) {
			// The database name comes from a br.com.meldaria.test.* key, not the
			// br.com.meldaria.database.* prefix used above.
			String databasename = dbProperties.getProperty("br.com.meldaria.test.database.name");
			// Without servico, the overload that takes no servico argument is used.
			if (StringUtils.isEmpty(servico)) {
				conn = Funcoes.conectarSqlServer(host, port, databasename, user, password);
			}else {
				conn = Funcoes.conectarSqlServer(host, port, 
						servico, databasename, user, password);
			}
		}else {
			throw new Exception("Não foi possível identificar o tipo do banco de dados, verifique a propriedade 'br.com.meldaria.test.database.vendor'");
		}

		return conn;
	}

	/**
	 * Fecha a instância do objeto <code>ResultSet</code>, caso não esteja <code>null</code>
	 * 
	 * @param rset O objeto <code>ResultSet</code> a ser fechado
	 */
	public static void closeResultSet(ResultSet rset) {
		if (rset != null) {
			try {
				// A failure to close is ignored, so this call never throws.
				rset.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fecha a instância de <code>Statement</code>, caso não esteja <code>null</code>.
	 * 
	 * @param st A instância de <code>Statement</code> a ser fechado
	 */
	public static void closeStatement(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fecha a instância de conexão a um banco de dados, caso não esteja <code>null</code>.
	 * 
	 * @param conn A instância de <code>Connection</code> a ser fechada
	 */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Keys are column names from the metadata; when two columns share a name the later entry
	 * overwrites the earlier, and reads by name return the first matching column.
	 */
	public static void fillMapFromResultSet(Map<String, Object> map, ResultSet rset) throws SQLException {
		ResultSetMetaData metadata = rset.getMetaData();
		for (int i = 1; i <= metadata.getColumnCount(); i++) {
			String columnName = metadata.getColumnName(i);
			Object value = getTypedFieldFromResultSet(columnName, rset);
			map.put(columnName, value);
		}
	}

	/**
	 * Recupera um campo do <code>ResultSet</code> convertido para a classe Java apropriada.
	 * Esse método não lança exception caso uma coluna do <code>ResultSet</code>
	 * seja <code>NULL</code>.
	 */
	public static Object getTypedFieldFromResultSet(String fieldName, ResultSet rset) throws SQLException {
		// Each column is read twice: getObject picks the Java class, then a typed getter reads it
		// again.
		Object value = rset.getObject(fieldName);
		if (value == null) {
			return null;
		}else {
			return getTypedFieldFromResultSet(fieldName, value.getClass(), rset);
		}
	}

	public static Object getTypedFieldFromResultSet(String fieldName, Class<?> valueClass, ResultSet rset) throws SQLException {
		// Any Number, such as Integer or Double, is returned as BigDecimal.
		if (Number.class.isAssignableFrom(valueClass)) {
			return rset.getBigDecimal(fieldName);
		}else if (Date.class.isAssignableFrom(valueClass) || java.sql.Date.class.isAssignableFrom(valueClass)) {
			return rset.getTimestamp(fieldName);
		}else if (valueClass == String.class) {
			return rset.getString(fieldName);
		}else {
			return rset.getObject(fieldName);
		}
	}

}
