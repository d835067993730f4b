/*
 * Wraps a JDBC Connection in a dynamic proxy that forwards every call to the real connection. Any
 * Statement or DatabaseMetaData it returns is wrapped too, and so is each ResultSet those
 * statements return. When the database is SQL Server with a collation found in DBEncoder's map,
 * text bound through statement setters is re-encoded and text read from result sets or CLOB
 * streams is decoded. Otherwise values pass through unchanged. A failed execute also posts a debug
 * message through MsgHandler listing the SQL and the bound parameters. All the nested handlers
 * share the one DBEncoder built when the connection is wrapped.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ConnectionProxy implements InvocationHandler {
	

	private Connection delegateConn;
	private MsgHandler msgHndl;
	
	/**
	 * Decided once per wrapped connection; when its charset is null, every setter and getter
	 * passes its value through untouched.
	 */
	private DBEncoder dbEncoder;
	/*
	 * ================================================================
	 * ================================================================
	 * construtores
	 * ================================================================
	 * ================================================================
	 */ 
	
	private ConnectionProxy(Connection c, MsgHandler msgHndl) {
		// DBEncoder runs a query on the connection for SQL Server, so a failure there aborts
		// wrapConnection before any proxy exists.
		try {
			delegateConn = c;
			this.msgHndl = msgHndl;
			dbEncoder = new DBEncoder(delegateConn);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}	
	}


	/**
	 * Converte a Connection original em uma Connection que converte os textos
	 * conforme a collation do banco de dados
	 *
	 * @param c a connection original
	 * @param msgHndl o tratador de mensagens
	 * @return Connection a connection wrap
	 */
	public static Connection wrapConnection(Connection c, MsgHandler msgHndl) throws Exception {
		ConnectionProxy proxy = new ConnectionProxy(c, msgHndl);
		// The proxy exposes only the Connection interface, so callers cannot cast it back to the
		// driver's own connection class.
		return (Connection)Proxy.newProxyInstance(
				Thread.currentThread().getContextClassLoader(), 
				new Class[]{Connection.class},
				proxy);
	}


	/*
	 * ================================================================
	 * ================================================================
	 * metodos de InvocationHandler
	 * ================================================================
	 * ================================================================
	 */

	/**
	 * Implementação de InvocationHandler
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Exceptions thrown by the real connection arrive wrapped in InvocationTargetException
			// and are unwrapped at the catch, so callers see the original SQLException.
			Object result = method.invoke(delegateConn, args);

			if(result instanceof Statement) {
				// torna o statement wrapable
				StatementProxy sp = null;
				// CallableStatement is tested first because it extends PreparedStatement; tested
				// later, it would be proxied as a plain PreparedStatement and its callable methods
				// would be lost. No SQL text is kept for it, so its error message shows null.
				if (result instanceof CallableStatement){
					sp = new StatementProxy((Statement)result, null);
					result = Proxy.newProxyInstance(
							Thread.currentThread().getContextClassLoader(), 
							new Class[]{CallableStatement.class},
							sp);
				} else if (result instanceof PreparedStatement) {
					// Every prepareStatement overload takes the SQL string as its first argument,
					// which is kept for the error message.
					sp = new StatementProxy((Statement)result, (String)args[0]);
					result = Proxy.newProxyInstance(
							Thread.currentThread().getContextClassLoader(), 
							new Class[]{PreparedStatement.class},
							sp);
				} else {
					sp = new StatementProxy((Statement)result, null);	
					result = Proxy.newProxyInstance(
							Thread.currentThread().getContextClassLoader(), 
							new Class[]{Statement.class},
							sp);
				}
				sp.proxy = result;
			} else if (result instanceof DatabaseMetaData) {
				// Given the connection proxy, so getConnection on the metadata hands back the
				// wrapped connection rather than the raw one.
				DatabaseMetadataProxy sp = new DatabaseMetadataProxy((DatabaseMetaData)result, proxy);
				result = Proxy.newProxyInstance(
						Thread.currentThread().getContextClassLoader(), 
						new Class[]{DatabaseMetaData.class},
						sp);

				
			}
			return result;
		} catch (InvocationTargetException e) {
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
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// Matched by name only, so every getConnection overload returns the proxy.
				if (method.getName().equals("getConnection")) {
					return connectionProxy;	
				}
				return method.invoke(dbmd, args);
				
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			
		}
		
	}


	private class StatementProxy implements InvocationHandler {
	
		Statement delegateStm;
		String preparedSql;
		/**
		 * A TreeMap keyed by the setter's first argument, which is normally the parameter index,
		 * so the debug listing comes out in index order.
		 */
		Map parameters;
		Object proxy;
		
		
		StatementProxy(Statement stm, String preparedSql) {
			this.delegateStm = stm;
			this.preparedSql = preparedSql;
			this.parameters = new TreeMap();
		};

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result = null;
			// A substring test, so execute, executeQuery, executeUpdate and executeBatch all
			// count.
			boolean isExecute = method.getName().indexOf("execute") > -1;
			boolean clearParam = false;
			
			// verifica o "set"
			String methodName = method.getName();
			// Membership is tested as a substring of this dash-joined list.
			if ("setBigDecimal-setString-setTimestamp-setObject-setCharacterStream".indexOf(methodName) > -1) {
				// First records the original value. The second put below replaces it with the
				// encoded value actually sent, so the debug listing shows what the database
				// received.
				parameters.put(args[0], args[1]);
				
				if (args[1] != null && dbEncoder.isEncodable()) {
					// setObject with a String value is encoded as well. Readers passed to
					// setCharacterStream are fully read and replaced.
					if (methodName.equals("setString") || args[1] instanceof String ) {
						args[1] = dbEncoder.encode((String)args[1]);
					} else if (methodName.equals("setCharacterStream")) {
						args[1] = encodeReader((Reader)args[1]);
					}
				}
				parameters.put(args[0], args[1]);
			} else if (isExecute) {
				// Parameters are cleared only after the call succeeds. The rethrow on failure
				// skips the clear, so a failed execute keeps its values.
				clearParam = true;
			}
			
			try {
				result = method.invoke(delegateStm, args);
			} catch (InvocationTargetException e) {
				if (isExecute) {
					StringBuilder err = new StringBuilder();
					err.append("Erro ao executar:\n'");
					err.append(preparedSql);
					err.append("'\n\nParametros:\n");
					Iterator<Object> pIte = parameters.keySet().iterator();
					while (pIte.hasNext()) {
						Object key = pIte.next();
						err.append("\n");
						err.append(key.toString());
						err.append(" -> ");
						Object value = parameters.get(key); 
						if (value == null) {
							err.append(" nulo");
						} else {
							err.append(value.toString());
						}
					}
					err.append("\n");
					// Logged only for execute calls; failing setters or other methods just
					// rethrow.
					msgHndl.showMsg(MsgHandler.MsgType.DEBUG, err.toString());
				}
				throw e.getCause();
			}

			// Result sets are wrapped so that text read from them is decoded with the same
			// encoder.
			if (result instanceof ResultSet) {
				// torna o result set wrapable
				ResultSetProxy rsProxy = new ResultSetProxy((ResultSet)result);
				result = Proxy.newProxyInstance(
							Thread.currentThread().getContextClassLoader(), 
							new Class[]{ResultSet.class},
							rsProxy);
			}
			if (clearParam) {
				parameters.clear();
			}

			return result;
		}
	
		/**
		 * Reads the whole stream into memory in 512-char chunks, encodes it as one string, and
		 * returns a new StringReader over the result.
		 */
		private Reader encodeReader(Reader reader) throws Exception{
			int BUFFER = 512;
			char cbuf[] = new char[BUFFER];
			StringBuilder stb = new StringBuilder();
			int readen=0;

			while ((readen=reader.read(cbuf, 0, BUFFER)) > -1) {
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

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				Object result = method.invoke(delegateResultSet, args);
				if (result != null && dbEncoder.isEncodable()) {
					// Any method returning a String is decoded, not only getString.
					if ("getString".equals(method.getName()) || result instanceof String) {
						result = dbEncoder.decode((String)result);
					} else if ("getClob".equals(method.getName())) {
						// CLOBs are wrapped so that reading their character stream decodes the
						// text.
						result = wrapDecodableClob((Clob)result);
					}
				}

				return result;
			} catch (InvocationTargetException e)  {
				throw e.getCause(); 
			} 
		}

		private Clob wrapDecodableClob(final Clob inputClob) throws Exception {
			InvocationHandler ih = new InvocationHandler() {
				Clob delegateClob;

				{
					delegateClob = inputClob;
				}
				
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Object invocationResult = null;
					// Only getCharacterStream is intercepted. It buffers the whole CLOB in memory
					// before decoding, and every other Clob method goes to the real object
					// unchanged.
					if (method.getName().equals("getCharacterStream")){
						
						Reader reader = delegateClob.getCharacterStream();
						
						
						int BUFFER = 512;
						char cbuf[] = new char[BUFFER];
						StringBuilder stb = new StringBuilder();
						int readen=0;

						while ((readen=reader.read(cbuf, 0, BUFFER)) > -1) {
							stb.append(cbuf, 0, readen);
						}
						
						invocationResult = new StringReader(dbEncoder.decode(stb.toString()));
						
						
						return invocationResult;
					}
					
					invocationResult = method.invoke(delegateClob,args);
					return invocationResult;
				}
			};
			
			Clob clobProxy = (Clob)Proxy.newProxyInstance(
										Thread.currentThread().getContextClassLoader(), 
										new Class[]{Clob.class},
										ih);
			
			return clobProxy;
		}

	}

	private static class DBEncoder {
		
		private String charSet;
		/**
		 * Maps an upper-cased SQL Server collation name to a Java charset name. Only the collation
		 * listed here turns conversion on.
		 */
		private static final Map collations = new HashMap();
		
		static {
			collations.put("SQL_LATIN1_GENERAL_CP850_CI_AI","cp850");
		}

		public DBEncoder(Connection conn) throws IllegalStateException {
			Statement st = null;
			try {
				DatabaseMetaData md = conn.getMetaData();
				String databaseName = md.getDatabaseProductName().toUpperCase();
				// Any product name other than one containing SQL SERVER leaves charSet null, which
				// disables conversion.
				boolean isMSSQL = databaseName.indexOf("SQL SERVER") > -1;
				
				if (isMSSQL) {
					st = conn.createStatement();
					ResultSet rs = st.executeQuery("SELECT CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR)");
					if (rs.next()) {
						String dbCollation = rs.getString(1);
						// A collation missing from the map leaves charSet null. A null collation
						// would throw here, and it reaches the caller as the IllegalStateException
						// below.
						charSet = (String)collations.get(dbCollation.toUpperCase());
					}
				}
				
			} catch(Exception e) {
				throw new IllegalStateException("Erro ao instanciar encoder para a collation do banco de dados", e);
			} finally {
				if (st != null) {
					try {
						st.close(); 
					} catch(Exception e){}
				}
			}
		}
		
		public String encode(String input) throws Exception {
			if (input != null && charSet != null) {
				// Takes the string's ISO-8859-1 bytes, one per character, and reads them back as
				// the target charset. decode reverses this, so decode(encode(s)) returns s for
				// characters both charsets can map. Characters outside ISO-8859-1 become '?'
				// during getBytes.
				return new String(input.getBytes("ISO-8859-1"), charSet);
			} else { 
				return input;
			}
		}

		public String decode(String input) throws Exception {
			if (input != null && charSet != null) {
				return  new String(input.getBytes(charSet), "ISO-8859-1");
			} else { 
				return input;
			}
		}	
	
		/**
		 * True exactly when a charset was found; callers check this before calling encode or
		 * decode.
		 */
		public boolean isEncodable() {
			if (charSet != null) {
				return true;
			} else {
				return false;
			}
		}
	
	}

}
