/*
 * Oracle implementation. create copies each table with CREATE TABLE ... AS SELECT, in
 * DD_TABLES_PARENT_ORDER, and reports progress. apply disables constraints on all listed tables,
 * then truncates and refills each table from its copy in forward order, and finally enables
 * constraints again. Errors from the constraint statements are not caught here, so any failure
 * ends apply with its exception.
 */
package br.com.meldaria.skw.environment.restorepoint;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

class OracleDDRestorePoint extends DataDictionaryRestorerPoint {

	private String SQL_SET_ENABLE_FK;
	
	public OracleDDRestorePoint(final Connection connection, final RestorePointInfo restorePointInfo, MsgHandler msgHandler) {
		this.connection = connection;
		this.restorePointInfo = restorePointInfo;
		this.msgHandler = msgHandler;
	}
	
	@Override
	public void create() throws Exception {
		
		Statement st = null;
		
		try{
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			StringBuilder msg = new StringBuilder();
			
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
				sql.append(" CREATE TABLE ");
				sql.append(getRestoreTableName(table));
				// With the tab that follows, the statement reads "CREATE TABLE X_RP_V
				// AS<tab>SELECT * FROM X".
				sql.append(" AS");
				sql.append("\tSELECT * FROM ");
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
		
		try{
			st = connection.createStatement();
			StringBuilder sql = new StringBuilder();
			
			String table = null;
			
			// Disabling first lets each table be truncated and refilled in list order without
			// waiting for its referenced or referencing tables.
			setEnabledFk(false, st);
			
			for (int i = 0; i < RestorePoint.DD_TABLES_PARENT_ORDER.length; i++){
				
				table = RestorePoint.DD_TABLES_PARENT_ORDER[i];
				
				msgHandler.showMsg(MsgHandler.MsgType.INFO, new StringBuilder("Restaurando tabela ").append(table).toString());
				
				sql.setLength(0);
				// TRUNCATE is DDL in Oracle and commits implicitly, so emptying a table cannot be
				// rolled back with the surrounding transaction.
				sql.append("TRUNCATE TABLE ");
				sql.append(table);
				st.executeUpdate(sql.toString());

				sql.setLength(0);
				sql.append(" INSERT INTO ");
				sql.append(table);
				// The subquery is wrapped in parentheses and its columns are matched by position
				// against the live table.
				sql.append(" ( SELECT * FROM ");
				sql.append(getRestoreTableName(table));
				sql.append(" )");
				st.executeUpdate(sql.toString());
			}
			
			setEnabledFk(true, st);
			
		}finally{
			EnvironmentUtil.close(st);
		}
	}

	
	private void setEnabledFk(final boolean enable, Statement st) throws Exception{
		
		for (String table : RestorePoint.DD_TABLES_PARENT_ORDER){
			
			// The resource is loaded on the first iteration only; later iterations and later calls
			// reuse the cached text.
			if (SQL_SET_ENABLE_FK == null){
				InputStream in = null;
				try{
					in = getClass().getResourceAsStream("setEnableFkOracle.sql");
					
					SQL_SET_ENABLE_FK = FileUtil.readStream(in);
					// A CRLF line break becomes a space followed by a newline, so no carriage
					// returns reach the driver.
					SQL_SET_ENABLE_FK = SQL_SET_ENABLE_FK.replace("\r", " ");
					
				}finally{
					EnvironmentUtil.close(in);
				}
			}
			
			String sql = SQL_SET_ENABLE_FK;
			// ${HABILITA} becomes ENABLE or DISABLE, and ${TABELA} becomes the current table name.
			sql = sql.replace("${HABILITA}", enable ? "ENABLE" : "DISABLE");
			sql = sql.replace("${TABELA}", table);
			st.execute(sql);
		}
		
	}

}
