/*
 * Wraps a JDBC Connection in a dynamic proxy so that every statement, metadata object and result
 * set it hands out is proxied as well. StatementProxy records the values passed to certain setters
 * and, when an execute call fails, logs the SQL with those values through MsgHandler before
 * rethrowing the driver's own exception. On SQL Server databases whose collation is listed in
 * DBEncoder, strings are converted on the way in. They are also converted back when read from
 * result sets and Clob readers. One DBEncoder is built per wrapped connection and shared by all
 * the proxies created under it.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.SQLQueryFormatter;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Proxy para que se obtenha identificação do erro (sql, e lista de argumentos)
 * Proxy também transforma a string (que atualmente é gravada no banco de dados a partir de codificação iso) 
 * do sistema para formato compativel com o encoding do banco de dados)
 */
public class ConnectionProxy implements InvocationHandler {

	private Connection delegateConn;
	private MsgHandler msgHndl;
	private DBEncoder dbEncoder;
	
	
	/**
	 * Building DBEncoder runs a query on the connection, so the connection must already be open;
	 * any failure surfaces as IllegalStateException.
	 */
	private ConnectionProxy(Connection c, MsgHandler msgHndl) {
		try {
			this.delegateConn = c;
			this.msgHndl = msgHndl;
			// Each wrapped connection keeps the encoder for its own collation.
			dbEncoder = new DBEncoder(this.delegateConn);			
		} catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
	
	
	/**
	 * The returned object implements only Connection, so casting it to a driver-specific
	 * connection class fails; the proxy classes are defined in the thread context class loader.
	 */
	public static Connection wrapConnection(Connection c, MsgHandler msgHndl) throws Exception {
		ConnectionProxy proxy = new ConnectionProxy(c, msgHndl);
		return (Connection)java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
						                                          new Class[]{Connection.class}, proxy);		
	}
	
	/**
	 * Every call goes to the real connection first, then the result is wrapped by type.
	 * CallableStatement is tested before PreparedStatement because it extends it; otherwise a
	 * prepareCall result would take the prepared branch and be exposed only as PreparedStatement.
	 */
	public Object invoke(Object proxy, Method method,
            Object[] args) throws Throwable {
		try {
			Object result = method.invoke(this.delegateConn, args);
			if (result instanceof Statement) {
				StatementProxy sp = null;
				if (result instanceof CallableStatement) {
					sp = new StatementProxy((Statement)result, null);
					result = java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
																  new Class[]{CallableStatement.class}, sp);
				} else if (result instanceof PreparedStatement) {
					// For prepareStatement args[0] is the SQL text, kept so a failed execute can
					// print it.
					sp = new StatementProxy((Statement)result, (String)args[0]);
					result = java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
							  										  new Class[]{PreparedStatement.class}, sp);
					
				} else {
					sp = new StatementProxy((Statement)result, null);
					result = java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
							  new Class[]{Statement.class}, sp);
				}
			} else if (result instanceof DatabaseMetaData) {
				// Passing the Connection proxy lets DatabaseMetaData.getConnection return the
				// wrapper instead of the raw connection, so statements created through it stay
				// wrapped.
				DatabaseMetadataProxy sp = new DatabaseMetadataProxy((DatabaseMetaData)result, proxy);
				result = java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
						  										  new Class[]{DatabaseMetaData.class}, sp);
			}
			return result;
		} catch (InvocationTargetException e) {
			// Unwrapping the reflection exception makes callers see the driver's SQLException, not
			// InvocationTargetException.
			throw e.getCause();
		}		
	}
	
	private class DatabaseMetadataProxy implements InvocationHandler {
			
		DatabaseMetaData dbmd = null;
		Object connectionProxy;
		DatabaseMetadataProxy(DatabaseMetaData dbmd, Object connectionProxy) {
			this.dbmd = dbmd;
			this.connectionProxy = connectionProxy;
		}
		
		public Object invoke(Object proxy, Method method,
											Object[] args) throws Throwable {
			try {
				if (method.getName().equals("getConnection")) {
					return connectionProxy;
				} else {
					return method.invoke(this.dbmd, args);
				}
			} catch(InvocationTargetException e) {
				throw e.getCause();
			}
		}		
	}
	
	/**
	 * Its parameter map is a TreeMap, so the failure log lists parameters sorted by their index
	 * keys, e.g. 1, 2, 10 rather than insertion order.
	 */
	private class StatementProxy implements InvocationHandler {		
		
		Statement delegateStm;		
		/**
		 * Null for plain and callable statements, which switches the failure message to the
		 * argument-list form.
		 */
		String preparedSql;		
		Map<Object, Object> parameters;
		
		StatementProxy(Statement stm, String preparedSql) {
			this.delegateStm = stm;
			this.preparedSql = preparedSql;
			this.parameters = new TreeMap<Object, Object>();
		}
		
		public Object invoke(Object proxy, Method method,
                Object[] args) throws Throwable {
			Object result = null;
			// True for any name containing "execute", such as executeQuery, executeUpdate or
			// executeBatch.
			boolean isExecute = (method.getName().indexOf("execute") > -1);			
			boolean clearParam = false;
			String methodName = method.getName();
			// Matches the method name as a substring of this list, so only these five setters
			// record a parameter. args[0] is the parameter index and args[1] its value.
			if ("setBigDecimal-setString-setTimestamp-setObject-setCharacterStream".indexOf(methodName) > -1) {
				parameters.put(args[0], args[1]);				
				// Conversion happens only when the connection's collation mapped to a charset;
				// otherwise the value goes to the driver untouched.
				if ((args[1] != null) && dbEncoder.isEncodable()) {
					// setObject with a String value is converted too, not only setString.
					if ((methodName.equals("setString")) || (args[1] instanceof String)) {
						args[1] = dbEncoder.encode((String)args[1]);
					} else if (methodName.equals("setCharacterStream")) {
						// encode Reader						
						args[1] = encodeReader((Reader)args[1]);						
					}					
				}
				// Overwrites the raw value stored above with the converted one, so the log shows
				// what the driver received.
				parameters.put(args[0], args[1]);
			} else if (isExecute) {
				// Parameters are cleared only after an execute call returns normally, so a failed
				// execute still has them for the log.
				clearParam = true;
			}
			try {
				result = method.invoke(this.delegateStm, args);
			} catch(InvocationTargetException e) {	
				// Only failures of execute methods are logged; a failing setter is rethrown
				// without a message.
				if (isExecute) {
					StringBuilder err = new StringBuilder();
					if (this.preparedSql != null) {
						err.append("Erro ao executar:\n'").append(SQLQueryFormatter.format(this.preparedSql)).append("'\n\nParametros:\n");						
						for (Object key : parameters.keySet()) {
							err.append("\n").append(key.toString()).append(" -> ");
							Object value = parameters.get(key);
							if (value == null) {
								err.append(" nulo");
							} else {
								err.append(value.toString());
							}
						}
						err.append("\n");
					} else {
						// Plain statements carry their SQL in the execute arguments, e.g.
						// execute("DELETE ...") logs that SQL text.
						err.append("Erro ao executar Statement. Argumento(s):\n");
						if (args != null) {
							for (Object arg : args) {
								err.append("\n").append(arg.toString());
							}
						} else {
							err.append("<LISTA DE ARGUMENTOS VAZIA>");
						}
						err.append("\n");
					}
					 msgHndl.showMsg(MsgHandler.MsgType.LOG, err.toString());
				}
				throw e.getCause();
			}
			// Result sets from executeQuery or getResultSet are wrapped so the strings read from
			// them are decoded.
			if (result instanceof ResultSet) {
				ResultSetProxy rsProxy = new ResultSetProxy((ResultSet)result);
				result = java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
						  new Class[]{ResultSet.class}, rsProxy);
			}
			if (clearParam) {
				parameters.clear();
			}
			return result;
		}
		
		/**
		 * Reads the whole Reader into memory 512 chars at a time, then returns a StringReader over
		 * the converted text.
		 */
		private Reader encodeReader(Reader reader) throws Exception {
			final int BUFFER = 512;			
			char[] cbuf = new char[BUFFER];
			StringBuilder stb = new StringBuilder();
			int readen = 0;
			while ((readen = reader.read(cbuf, 0, BUFFER)) > -1) {
				stb.append(cbuf, 0, readen);
			}
			return new StringReader(dbEncoder.encode(stb.toString()));
		}
	}
	
	private class ResultSetProxy implements InvocationHandler {
		
		ResultSet delegateResultSet;
		ResultSetProxy(ResultSet delegateResultSet) {
			this.delegateResultSet = delegateResultSet;
		}
		
		public Object invoke(Object proxy, Method method,
				      				   Object[] args) throws Throwable {
			try {
				Object result = method.invoke(this.delegateResultSet, args);
				if ((result != null) && dbEncoder.isEncodable()) {
					// Also decodes getObject or other calls that return a String.
					if (("getString".equals(method.getName())) || (result instanceof String)) {
						result = dbEncoder.decode((String)result);
					} else if ("getClob".equals(method.getName())) {						
						result = wrapDecodableClob((Clob)result);
					}
				}
				return result;
			} catch(InvocationTargetException e) {
				throw e.getCause();
			}
		}
		
		/**
		 * Utilizado para que a leitura de clobs obtidos pelo resultSet sejam corretamente decodificados
		 */
		private Clob wrapDecodableClob(final Clob inputClob) throws Exception {
			// Only getCharacterStream is decoded, by reading the full Clob into memory and closing
			// the source reader; getSubString and other methods pass through undecoded.
			InvocationHandler ih = new InvocationHandler() {
				Clob delegateClob = inputClob;
				@Override
				public Object invoke(Object proxy, Method method,
						Object[] args) throws Throwable {
					Object invocationResult = null;
					if (method.getName().equals("getCharacterStream")) {
						Reader reader = delegateClob.getCharacterStream();
						final int BUFFER = 512;			
						char[] cbuf = new char[BUFFER];
						StringBuilder stb = new StringBuilder();
						int readen = 0;
						try {
							while ((readen = reader.read(cbuf, 0, BUFFER)) > -1) {
								stb.append(cbuf, 0, readen);
							}
						} finally {
							reader.close();
						}
						invocationResult = new StringReader(dbEncoder.decode(stb.toString()));
					} else {
						invocationResult = method.invoke(delegateClob, args);
					}
					return invocationResult;
				}			
			};			
			return (Clob) java.lang.reflect.Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
					  										 				 new Class[]{Clob.class}, ih);
		}
	}
	
	/**
	 * Holds the Java charset chosen from the database collation; a null charset means no
	 * conversion, and encode and decode then return their input as is.
	 */
	private static class DBEncoder {
		private String charSet = null;
		/**
		 * Keys are upper-case collation names mapped to Java charset names; a collation not listed
		 * here leaves conversion off.
		 */
		private static final Map<String, String> collations = new HashMap<String, String>();
		
		static {
			collations.put("SQL_LATIN1_GENERAL_CP850_CI_AI", "cp850");			
		}
		
		/**
		 * For products whose name lacks "SQL SERVER", such as Oracle, no query runs and charSet
		 * stays null.
		 */
		public DBEncoder(Connection conn) throws IllegalStateException {
			Statement st = null;
			try {
				DatabaseMetaData md = conn.getMetaData();
				String databaseName = md.getDatabaseProductName().toUpperCase();
				boolean isMSSQL = (databaseName.indexOf("SQL SERVER") > -1);
				if (isMSSQL) {
					st = conn.createStatement();
					ResultSet rs = st.executeQuery("SELECT CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR)");
					if (rs.next()) {
						String dbCollation = rs.getString(1);
						// Upper-casing matches the keys of collations regardless of how the server
						// cases the name.
						this.charSet = collations.get(dbCollation.toUpperCase());
					}
				}
			} catch(Exception e){
				throw new IllegalStateException("Erro ao instanciar encoder para a collation do banco de dados", e);
			} finally {
				if (st != null) {
					// Closing the statement also closes its result set; an error on close is
					// ignored so it cannot hide the outcome.
					try { st.close(); } catch(Exception ee){}
				} 
			}
		}
				
		public String encode(String input) throws Exception {
			if ((input != null) && (charSet != null)) {
				// Takes the bytes in ISO-8859-1 and reads them back as the collation
				// charset.
				return new String(input.getBytes("ISO-8859-1"), charSet);
			} else {
				return input;
			}
		}
		
		/**
		 * Reverses encode, taking the bytes in the collation charset and reading them back as
		 * ISO-8859-1.
		 */
		public String decode(String input) throws Exception {
			if ((input != null) && (charSet != null)) {			
				return new String(input.getBytes(charSet), "ISO-8859-1");
			} else {
				return input;
			}			
		}
		
		public boolean isEncodable() {
			if (this.charSet != null) {
				return true;
			} else {
				return false;
			}			
		}
	}
}
