/*
 * SQL Server implementation. create copies each table with SELECT INTO, which creates the copy in
 * the same statement, in DD_TABLES_PARENT_ORDER, and reports progress through msgHandler. apply
 * switches constraint checking off for all listed tables, then empties them in reverse order. It
 * then reinserts the copy rows in forward order and switches checking back on. The constraint
 * statement is read once per instance from a classpath resource and filled in per table.
 */
package br.com.meldaria.skw.environment.restorepoint;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

class MsSqlServerDDRestorerPoint extends DataDictionaryRestorerPoint {

	/**
	 * Holds the resource text after the first setEnableFks call and is null until then. It is
	 * cached per instance, despite the constant-style name.
	 */
	private String SQL_SET_ENABLE_FK;
	
	public MsSqlServerDDRestorerPoint(final Connection connection, final RestorePointInfo restorePointInfo, MsgHandler msgHandler) {
		this.connection = connection;
		this.restorePointInfo = restorePointInfo;
		this.msgHandler = msgHandler;
	}
	
	
	@Override
	public void create() throws Exception {
		
		Statement st = null;
		
		try{
			st = connection.createStatement();
			StringBuilder msg = new StringBuilder();
			
			StringBuilder sql = new StringBuilder();
			
			for (int i = 0; i < RestorePoint.DD_TABLES_PARENT_ORDER.length; i++){
				
				String table = RestorePoint.DD_TABLES_PARENT_ORDER[i];
				
				msg.setLength(0);
				msg.append("[");
				msg.append(i+1);
				msg.append(" de ");
				msg.append(RestorePoint.DD_TABLES_PARENT_ORDER.length);
				msg.append("] Ponto de restauração para a tabela ");
				msg.append(table);
				msgHandler.showMsg(MsgHandler.MsgType.INFO, msg.toString());
				
				sql.setLength(0);
				// SELECT INTO fails when the target already exists, so create needs earlier copies
				// of this version to have been removed, for example by delete.
				sql.append(" SELECT * INTO ");
				sql.append(getRestoreTableName(table));
				sql.append(" FROM ");
				sql.append(table);
				
				st.executeUpdate(sql.toString());
			}
			
		}finally{
			EnvironmentUtil.close(st);
		}
		
	}


	@Override
	public void apply() throws Exception {
		Statement st = null;
		// Tells the finally block whether checking must be switched back on. It is set only after
		// disabling returns, and cleared after a successful re-enable so that re-enabling does not
		// run twice.
		boolean fksDisabled = false;
		
		try{
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			
			String table = null;
			
			setEnableFks(false, st);
			fksDisabled = true;
			
			// limpeza
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Efetuando limpeza das tabelas...");
			for (int i = RestorePoint.DD_TABLES_PARENT_ORDER.length - 1; i >= 0; i--){
				table = RestorePoint.DD_TABLES_PARENT_ORDER[i];
				msgHandler.showMsg(MsgHandler.MsgType.INFO, table);
				sql.setLength(0);
				// T-SQL accepts DELETE without FROM; this removes every row of the table.
				sql.append("DELETE ");
				sql.append(table);
				st.executeUpdate(sql.toString());
			}
			
			StringBuilder msg = new StringBuilder();
			for (int i = 0; i < RestorePoint.DD_TABLES_PARENT_ORDER.length; i++){
				
				table = RestorePoint.DD_TABLES_PARENT_ORDER[i];
				msg.setLength(0);
				msg.append("[");
				msg.append(i+1);
				msg.append("de");
				msg.append(RestorePoint.DD_TABLES_PARENT_ORDER.length);
				msg.append("] restaurando tabela ");
				msg.append(table);
				msgHandler.showMsg(MsgHandler.MsgType.INFO, msg.toString());
				
				
				
				sql.setLength(0);
				sql.append(" INSERT INTO ");
				sql.append(table);
				sql.append(" SELECT * FROM ");
				sql.append(getRestoreTableName(table));
				// SELECT * inserts by position, so the copy's columns must line up with the live
				// table's columns.
				st.executeUpdate(sql.toString());
			}
			
			

			// Reached only when every insert succeeded. On an exception, the finally block
			// switches the constraints back on.
			setEnableFks(true, st);
			fksDisabled = false;
			
		}finally{
			if (fksDisabled){
				setEnableFks(true, st);
			}
			EnvironmentUtil.close(st);
		}
	}

	
	private void setEnableFks(final boolean enable, Statement st) throws Exception{
		
		if (SQL_SET_ENABLE_FK == null){
			InputStream in = null;
			try{
				in = getClass().getResourceAsStream("setEnableFkMsSqlServer.sql");
				
				SQL_SET_ENABLE_FK = FileUtil.readStream(in);
			}finally{
				EnvironmentUtil.close(in);
			}
		}
		
		for (String table : RestorePoint.DD_TABLES_PARENT_ORDER){
			String sql = SQL_SET_ENABLE_FK;
			// String.replace is literal, not a regex. ${HABILITA} becomes CHECK or NOCHECK, and
			// ${TABELA} becomes the table name.
			sql = sql.replace("${HABILITA}", enable ? "CHECK" : "NOCHECK");
			sql = sql.replace("${TABELA}" , table);
			
			// A failure is only printed, so one table's error does not stop the remaining tables
			// from being processed.
			try{
				st.execute(sql);
			}catch(Exception ignored){
				ignored.printStackTrace();
			}
		}
		
		
	}

}
