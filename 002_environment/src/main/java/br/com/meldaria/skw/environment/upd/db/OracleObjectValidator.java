/*
 * Recompiles invalid Oracle packages, procedures, views and triggers in the connected user's
 * schema. validate announces the step and runs execute, which repeatedly reads the invalid objects
 * from USER_OBJECTS and issues "ALTER type name COMPILE" for each one. The passes stop once a pass
 * finds as many invalid objects as the pass before it. Objects still invalid afterwards are listed
 * in one warning, and compile failures and other errors go to the MsgHandler instead of being
 * thrown.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public class OracleObjectValidator
{
	private Connection conn;
	private MsgHandler msgHndl;

	public static void validate(Connection conn, MsgHandler msgHndl) { msgHndl.showMsg(MsgHandler.MsgType.INFO, "Validando Triggers, views e procedures...");
		OracleObjectValidator oracleOV = new OracleObjectValidator(conn, msgHndl);
		oracleOV.execute(); }

	private OracleObjectValidator(Connection conn, MsgHandler msgHandler)
	{
		this.conn = conn;
		this.msgHndl = msgHandler;
	}

	public void execute() {
		try {
			// Recompile repeatedly until the number of invalid objects stops changing
			int anterior = -1; int concluido = 0;
			while (anterior != concluido) {
				Statement st = null;
				try {
					StringBuilder sqlValidate = new StringBuilder();
					Map<String, String> invalidsObj = getInvalidObjects(this.conn);
					anterior = concluido;
					concluido = invalidsObj.size();

					st = this.conn.createStatement();
					// Objects are compiled in the query's ORDEM order: packages, procedures, views,
					// then triggers.
					for (String objKey : invalidsObj.keySet()) {
						String objType = invalidsObj.get(objKey);
						// The key is "TYPE NAME", so removing the type and its space gives the
						// name: "VIEW V1" yields "V1".
						String objName = objKey.substring(objType.length() + 1);
						try {
							sqlValidate.setLength(0);
							sqlValidate.append(" ALTER ");
							sqlValidate.append(objType);
							sqlValidate.append(" ");
							sqlValidate.append(objName);
							sqlValidate.append(" COMPILE");
							st.executeUpdate(sqlValidate.toString());
						} catch (Exception e) {
							StringBuilder errStb = new StringBuilder();
							errStb.append("Erro ao tentar validar o objeto ");
							errStb.append(objName);
							errStb.append(" (");
							errStb.append(objType);
							errStb.append(").\n\u00c9 extremamente recomend\u00e1vel que seja feita a verfica\u00e7\u00e3o e valida\u00e7\u00e3o manual deste objeto:\n");
							this.msgHndl.showMsg(MsgHandler.MsgType.ERROR, errStb.toString(), e);
						}
					}
				} finally {
					EnvironmentUtil.close(st);
				}
			}
			// A fresh query after the loop, so it reflects the last round of compiles.
			Map<String, String> incompilavies = getInvalidObjects(this.conn);
			if (incompilavies.size() > 0) {
				StringBuilder stb = new StringBuilder();
				stb.append("N\u00e3o foi poss\u00edvel compilar alguns objetos do banco de dados:");
				for (String objKey : incompilavies.keySet()) {
					String objName = objKey.substring(incompilavies.get(objKey).length() + 1);
					stb.append("\n  - ");
					stb.append(incompilavies.get(objKey));
					stb.append(" ");
					stb.append(objName);
					stb.append(".");
				}
				stb.append("\n\n\u00c9 EXTREMAMENTE RECOMEND\u00c1VEL que o DBA verifique e COMPILE ");
				if (incompilavies.size() > 1)
					stb.append("tais objetos INV\u00c1LIDOS.");
				else
					stb.append("este objeto INV\u00c1LIDO.");
				this.msgHndl.showMsg(MsgHandler.MsgType.WARN, stb.toString());
			}
		} catch (Exception e) {
			this.msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha no processo de valida\u00e7\u00e3o de objectos de banco de dados.\n\u00c9 extremamente recomendado que seja feita uma verifica\u00e7\u00e3o manual das procedures e triggers n\u00e3o compiladas", e); }
	}

	/**
	 * Maps "TYPE NAME" to object type, so objects sharing a name stay distinct. The result set
	 * is closed together with its statement.
	 */
	private Map<String, String> getInvalidObjects(Connection conn) throws Exception {
		Statement st = null;
		try {
			StringBuilder sqlInvalidDBObj = new StringBuilder();
			sqlInvalidDBObj.append(" SELECT ");
			sqlInvalidDBObj.append("\tOBJECT_NAME, ");
			sqlInvalidDBObj.append("\tOBJECT_TYPE, ");
			sqlInvalidDBObj.append("\tCASE ");
			sqlInvalidDBObj.append("\t\tWHEN OBJECT_TYPE = 'PACKAGE' THEN 1 ");
			sqlInvalidDBObj.append("\t\tWHEN OBJECT_TYPE = 'PROCEDURE' THEN 2 ");
			sqlInvalidDBObj.append("\t\tWHEN OBJECT_TYPE = 'VIEW' THEN 3 ");
			sqlInvalidDBObj.append("\t\tELSE 4 ");
			sqlInvalidDBObj.append("\tEND AS ORDEM ");
			sqlInvalidDBObj.append(" FROM ");
			sqlInvalidDBObj.append(" \tUSER_OBJECTS ");
			sqlInvalidDBObj.append(" WHERE  ");
			sqlInvalidDBObj.append("\tOBJECT_TYPE IN ('PACKAGE','PROCEDURE','VIEW','TRIGGER')  ");
			sqlInvalidDBObj.append(" \tAND STATUS = 'INVALID'   ");
			// The ORDEM column exists only for sorting; TRIGGER falls to ELSE 4 and so comes last.
			sqlInvalidDBObj.append("\tORDER BY ORDEM  ");

			st = conn.createStatement();
			ResultSet rsInvalids = st.executeQuery(sqlInvalidDBObj.toString());

			Map<String, String> invalidsObj = new LinkedHashMap<>();
			while (rsInvalids.next()) {
				// A LinkedHashMap keeps the ORDER BY ORDEM sequence, which execute relies on for
				// its compile order.
				invalidsObj.put(rsInvalids.getString(2) + " " + rsInvalids.getString(1), rsInvalids.getString(2));
			}
			return invalidsObj;
		}
		finally
		{
			EnvironmentUtil.close(st);
		}
	}

	/**
	 * Builds a DataSource by hand and runs execute with a console handler that prints each message
	 * and the stack trace of any error.
	 */
	public static void main(String[] args) throws Exception {
		DataSource ds = new DataSource(new DefaultMsgHandler());
		ds.setHost("192.168.0.210");
		ds.setSidInstance("ORCL");
		ds.setPort(1521);
		ds.setUser("TEST_USER");
		ds.setPass("<password>");
		Connection conn = null;
		try {
			conn = ds.getConnection();
			OracleObjectValidator oov = new OracleObjectValidator(conn, new MsgHandler()
			{
				public void showMsg(MsgHandler.MsgType type, String msg, Throwable e) {
					showMsg(type, msg);
					e.printStackTrace();
				}

				public void showMsg(MsgHandler.MsgType type, String msg)
				{
					System.out.println(type + ": " + msg);
				}
			});
			oov.execute();
		} finally {
			if (conn != null)
				try {
					conn.close();
				}
				catch (Exception closeException)
				{
				}
		}
	}
}
