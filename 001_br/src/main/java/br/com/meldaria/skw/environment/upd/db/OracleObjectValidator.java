/*
 * Recompiles invalid Oracle objects in the connected user's schema. validate announces the step
 * and runs execute. execute lists INVALID packages, procedures, views and triggers through
 * getInvalidObjects and issues ALTER ... COMPILE for each, repeating until a pass finds as many
 * invalid objects as the pass before. Whatever stays invalid is then reported in one warning. The
 * connection is used but not closed here.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public class OracleObjectValidator {
	
	private Connection conn;
	private MsgHandler msgHndl;
	
	public static void validate(Connection conn, MsgHandler msgHndl) {
		msgHndl.showMsg(MsgType.INFO, "Validando Triggers, views e procedures...");
		OracleObjectValidator oracleOV = new OracleObjectValidator(conn, msgHndl);
		oracleOV.execute();
	}
	
	private OracleObjectValidator(Connection conn, MsgHandler msgHandler) {
		this.conn = conn;
		this.msgHndl = msgHandler;
	}
	
	public void execute() {
		Statement st = null;
		try {
			// Validar os objetos invalidos até que todos estejam compilados
			int anterior = -1;
			// anterior starts at -1 so the loop runs at least once. For example, finding 5, then
			// 2, then 2 invalid objects gives three passes. If the first query finds none, both
			// counters are 0 and the loop ends after that pass.
			int concluido = 0;
			while (anterior != concluido) {
				StringBuilder sqlValidate = new StringBuilder();
				Map<String, String> invalidsObj = getInvalidObjects(conn);
				anterior = concluido;
				concluido = invalidsObj.size();
				// Each pass closes the previous Statement before making a new one; the last one is
				// closed in finally.
				EnvironmentUtil.close(st);
				st = conn.createStatement();
				for (String objName : invalidsObj.keySet()){
					String objType = invalidsObj.get(objName);
					try {
						sqlValidate.setLength(0);
						sqlValidate.append(" ALTER ");
						sqlValidate.append(objType);
						sqlValidate.append(" ");
						sqlValidate.append(objName);
						sqlValidate.append(" COMPILE");
						st.executeUpdate(sqlValidate.toString());
					} catch (Exception e) {
						// One object's failure is reported and the rest of the pass continues.
						StringBuilder errStb = new StringBuilder();
						errStb.append("Erro ao tentar validar o objeto ");
						errStb.append(objName);
						errStb.append(" (");
						errStb.append(objType);
						errStb.append(").\nÉ extremamente recomendável que seja feita a verficação e validação manual deste objeto:\n");						
						msgHndl.showMsg(MsgType.ERROR, errStb.toString(), e);
					}			
				}
			}
			// Verificar Objetos que nâo conseguiram compilar 
			Map<String, String> incompilavies = getInvalidObjects(conn);
			// A fresh query after the loop, so objects fixed during the last pass are not
			// reported.
			if (incompilavies.size() > 0) {
				StringBuilder stb = new StringBuilder();
				stb.append("Não foi possível compilar alguns objetos do banco de dados:");
				for (String objName: incompilavies.keySet()){
					stb.append("\n  - ");
					stb.append(incompilavies.get(objName));
					stb.append(" ");
					stb.append(objName);
					stb.append(".");					
				}
				stb.append("\n\nÉ EXTREMAMANETE RECOMENDÁVEL que o DBA verifique e COMPILE ");
				if (incompilavies.size() > 1) {
					stb.append("tais objetos INVÁLIDOS.");
				} else {
					stb.append("este objeto INVÁLIDO.");
				}
				msgHndl.showMsg(MsgType.WARN, stb.toString());
			} 
		} catch (Exception e) {
			// Only failures outside a single compile, such as the listing query, end validation
			// here.
			msgHndl.showMsg(MsgType.ERROR, "Falha no processo de validação de "
					+ "objectos de banco de dados.\nÉ extremamente recomendado que seja feita uma verificação manual "
					+ "das procedures e triggers não compiladas", e);
		} finally {
			EnvironmentUtil.close(st);
		}
	}

	/**
	 * Maps object name to type in ORDEM order, which LinkedHashMap keeps; a later row with a name
	 * already present replaces its type. Closing the Statement in finally also closes its
	 * ResultSet.
	 */
	private Map<String, String> getInvalidObjects(Connection conn) throws Exception {
		Statement st = null;
		try {
			StringBuilder sqlInvalidDBObj = new StringBuilder();

			sqlInvalidDBObj.append(" SELECT ");
			sqlInvalidDBObj.append("\tOBJECT_NAME, ");
			sqlInvalidDBObj.append("\tOBJECT_TYPE, ");

			// Campo que indica sequencia de compilação para evitar erros
			sqlInvalidDBObj.append("\tCASE ");
			// An invalid TRIGGER and an invalid PACKAGE come back with the PACKAGE first.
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
			sqlInvalidDBObj.append("\tORDER BY ORDEM  ");

			st = conn.createStatement();
			ResultSet rsInvalids = st.executeQuery(sqlInvalidDBObj.toString());
			Map<String, String> invalidsObj = new LinkedHashMap<>();
			while (rsInvalids.next()){
				invalidsObj.put(rsInvalids.getString(1), rsInvalids.getString(2));
			}
			
			return invalidsObj;
		} finally {
			EnvironmentUtil.close(st);
		}
	}

	/**
	 * Console harness: connects with fixed settings and runs execute, printing messages to
	 * standard output and stack traces to standard error.
	 */
	public static void main(String[] args) throws Exception {
		DataSource ds = new DataSource(new DefaultMsgHandler());
		ds.setHost("192.168.0.210");
		ds.setSidInstance("ORCL");
		ds.setPort(1521);
		ds.setUser("TESTEJAVA2120");
		ds.setPass("<password>");
		
		Connection conn = null;
		try {
			conn = ds.getConnection();
			new OracleObjectValidator(conn, new MsgHandler() {
				@Override
				public void showMsg(MsgType type, String msg) {
					System.out.println(type + ": " + msg);
				}
				@Override
				public void showMsg(MsgType type, String msg, Throwable e) {
					showMsg(type, msg);
					e.printStackTrace();
				}
			}).execute();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {}
			}
		}
		
		
	}

}
