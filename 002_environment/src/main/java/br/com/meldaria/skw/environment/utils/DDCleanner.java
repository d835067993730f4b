/*
 * Runs a cleanup SQL script, bundled as a class resource and chosen by database type, against a
 * data source, and treats any failure as non-fatal.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptParser;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

public class DDCleanner {
	/**
	 * Limpa dicionário de dados .
	 */
	public void execute(DataSource dataSource, MsgHandler msgHndl) throws Exception{
		Connection conn = null;
		InputStream in = null;
		try {
			// Errors from single statements are answered with IGNORE by default, so one failing
			// statement does not stop the rest.
			DefaultDbErrorHandler dbErrorHndl = new DefaultDbErrorHandler();
			dbErrorHndl.setDefaulErrorAnswer(DBErrorHandler.Answer.IGNORE);
			ScriptRunner scriptRunner = new ScriptRunner(dataSource, null, msgHndl, dbErrorHndl);
			scriptRunner.setUpdateMode(ScriptRunner.UpdateMode.Extension);
			
			// Oracle data sources get their own script, and every other type gets the SQL Server
			// script.
			if (dataSource.isOracleType()) {
				in = this.getClass().getResourceAsStream("resources/ddCleanner_orcl.sql");
			} else {
				in = this.getClass().getResourceAsStream("resources/ddCleanner_mssqlserver.sql");
			}
			
			String fileContent = FileUtil.readStream(in);
			List<DBScript> scripts = new DBScriptParser().parse(fileContent);
			
			conn = dataSource.getConnection();
			
			scriptRunner.executeDBScripts(scripts, conn);
		} catch (Exception e) {
			// Any exception from reading, parsing or running the script is logged through the
			// handler and not rethrown; the connection is still closed in finally.
			msgHndl.showMsg(MsgHandler.MsgType.LOG, "Limpeza de dicionário de dados FALHOU!", e);
			//Ignora erro
			return;
		} finally {
			EnvironmentUtil.close(conn);
		}
	}
	
	public static void main(String[] args) throws Exception {
		
	}
}
