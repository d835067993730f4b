package br.com.meldaria.jasperfuncs;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Funcoes {


	/**
	 * Porta padrão do Sql server;
	 */
	private static final int SQLSERVER_PORTAPADRAO = 1433;

	/**
	 * 
	 * Executa um select com vários campos
	 * 
	 * Params:
	 * c - Conn
	 * sCol - Seleção de colunas ignorando o Select Ex:
	 * "COUNT(NUNOTA)","NUNOTA","NUNOTA + 1"
	 * sTable - Nome da tabela sem o "De"
	 * sWhere - Condições
	 * @param c
	 * @param sCol
	 * @param sTable
	 * @param sWhere
	 * @return
	 */
	public static String pdes(Connection c, String sCol, String sTable, String sWhere) {
		PreparedStatement pstm = null;
		try {
			StringBuffer sSQL = new StringBuffer();
			sSQL.append(" SELECT ");
			sSQL.append(sCol);
			sSQL.append(" FROM ");
			sSQL.append(sTable);
			sSQL.append(" WHERE ");
			sSQL.append(sWhere);
			pstm = c.prepareStatement(sSQL.toString(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			pstm.setMaxRows(1);
			ResultSet rs = pstm.executeQuery();
			String result = "";
			if (rs.next() ) {
				result = rs.getString(1);
			}			
			return (result==null?"":result);
		} catch (Exception e) {
			IllegalArgumentException ie = new IllegalArgumentException();
			ie.initCause(e);
			throw ie;
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
	}
	
 
	/**
	 * Conecta a um servidor oracle
	 * @param ip
	 * @param numeroPorta
	 * @param servico
	 * @param usuario
	 * @param senha
	 * @return
	 */
	public static Connection conectarOracle(String ip, String numeroPorta,String servico, String usuario, String senha){

		carregarDriver("oracle.jdbc.driver.OracleDriver");

		StringBuilder url = new StringBuilder();
		url.append("jdbc:oracle:thin:@");
		url.append(ip);
		url.append(":");
		url.append(numeroPorta);
		url.append(":");
		url.append(servico);

		return conectar(url.toString(), usuario, senha);
	}
	
	
	/**
	 * Conecta a um servidor SQL Server
	 * @param ip
	 * @param numeroPorta
	 * @param nomeBanco
	 * @param usuario
	 * @param senha
	 * @return
	 */
	public static Connection conectarSqlServer(String ip, String numeroPorta, String nomeBanco, String usuario, String senha){

		return conectarSqlServer(ip, numeroPorta, null, nomeBanco, usuario, senha);
	}
	
	
	/**
	 * Conecta a um servidor SQL Server
	 * @param ip
	 * @param numeroPorta
	 * @param instancia
	 * @param nomeBanco
	 * @param usuario
	 * @param senha
	 * @return
	 */
	public static Connection conectarSqlServer(String ip, String numeroPorta, String instancia, String nomeBanco, String usuario, String senha){

		carregarDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		
		StringBuilder url = new StringBuilder();
		url.append("jdbc:sqlserver://");
		url.append(ip);
		if (Integer.parseInt(numeroPorta) != SQLSERVER_PORTAPADRAO) {
			url.append(":");
			url.append(numeroPorta);
		}
		if (!StringUtils.isEmpty(instancia)) {
			url.append(";instanceName=");
			url.append(instancia);
		}
		
		url.append(";databaseName=");
		url.append(nomeBanco);
		url.append(";lastUpdateCount=true");

		return conectar(url.toString(), usuario, senha);
	}
	


	private static void carregarDriver(String driverName) {
		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(new StringBuilder() //
					.append("N\u00e3o foi poss\u00edvel carregar o driver: ") //
					.append(driverName) //
					.append(".\nVerifique se o arquivo est\u00e1 em seu classpath") //
					.toString());
		}
	}
	
	
	  private static Connection conectar(String url, String usuario, String senha) {
		  Connection conn = null;
		  try {
			conn = DriverManager.getConnection(url, usuario, senha);  
		  } catch (SQLException e) {
			  throw new IllegalArgumentException("N\u00e3o foi poss\u00edvel conectar-se ao banco de dados. Verifique os dados da conex\u00e3o.",e);
		  }
		  return conn;
	  }

	
	/**
	 * 
	 * Param:
	 * 	c Connection  
	 * * Executa uma função
	 * Parâmetros:
	 * 	T - Tipo Timestamp
	 *  N - Numerico
	 *  S - para String
	 * @param c
	 * Conexão
	 * @param name
	 * Nome da StoredProcedure
	 * @return Objeto inferido
	 * @throws Exception
	 */
	public static Object stp(Connection c,String name) throws Exception{
		return stp(c,name,new Object[0],0);
	}
	
	
	public static Object stp(Connection c,String name, Object[] inParams) throws Exception{
		return stp(c,name,inParams,0);
	}
	
	/**
	 * 
	 * Param:
	 * 	c Connection
	 * 
	 * * Executa uma função
	 * Parâmetros:
	 * Nome da StoredProcedure
	 * 
	 * @param name  
	 * @param inParams
	 * Array de parâmetros de entrada
	 * @param outType Tipo de parâmetro de saída. Quando nulo não há parâmetro de saída
	 * @return Objeto inferido
	 * @throws Exception
	 */
	public static Object stp(Connection c,String name, Object[] inParams, int outType) throws Exception{
		
		CallableStatement cstmt = null;
		Object result = null;
		try{
			//Cria a Query
			StringBuffer buf = new StringBuffer();
			buf.append("{call ").append(name).append("(");
			
			int paramCount = 0;
			if (inParams.length > 0) {				
				if (inParams.length % 2 > 0) {
					throw new IllegalStateException("Parametros de entrada devem ser " +
							"informados em pares de tipo e valor");
				}
				paramCount = inParams.length/2;
				for(int i=0;i<paramCount;i++) {
					if (i>0) {
						buf.append(",");
					}
					buf.append("?");
				}
			}
			if (outType != Types.NULL) {
				if (paramCount > 0) {
					buf.append(",");
				}
				buf.append("?");
			}
			buf.append(")}");
			
			//Prepara a chamada
			cstmt = c.prepareCall(buf.toString()); 
			
			// Eh um por causa do indice baseado em 1
			int p = 1; 
			if (inParams.length > 0) {
				paramCount = inParams.length/2;
				for(int i=0, j=0;i<paramCount;i++) {
					String type =(String) inParams[j];
					Object val = inParams[j+1];
					if("T".equalsIgnoreCase(type)) {
						if (val instanceof String) {
							String s = (String)val;
							if( s.length() == "99/99/9999".length() ){
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
								val = sdf.parse(s);
							} else if( s.length() == "99/99/9999 99:99:99".length() ){
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								val = sdf.parse(s);
							} 
						}
						
						cstmt.setTimestamp( p, new Timestamp(((Date)val).getTime()));     
					} else if("S".equalsIgnoreCase(type)) {
						cstmt.setString(p,(String) val);
					} else if("N".equalsIgnoreCase(type)) {
						cstmt.setBigDecimal( p, new BigDecimal (val.toString() ));  
					}
					p++;
					j=j+2;
				}				
			} 
			if (outType != Types.NULL) {
				cstmt.registerOutParameter(p,outType);				
			}
			cstmt.execute();
			
			if (outType != Types.NULL) {
				result = cstmt.getObject(p);
			}
			
		}
		finally{
			if (cstmt!=null) cstmt.close();
		}
		return result;
	}
}
