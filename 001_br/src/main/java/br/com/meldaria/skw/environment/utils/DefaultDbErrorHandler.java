/*
 * Handles database update failures by printing diagnostics to standard output and answering ABORT
 * in both cases, so any script error or failed connection test stops the update.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultDbErrorHandler implements DBErrorHandler {

	@Override
	public Answer onScriptError(DBScriptError dbScriptError) {
		StringBuilder msg = new StringBuilder();
		msg.append("Aborando processo de atualização por causa de erro de execução de scripts de banco de dados");
		
		DBScript script = dbScriptError.getDbScript();
		msg.append("\nNro: ").append(script.getNumScript());
		msg.append("\nObjeto: ").append(script.getNomeObjeto());
		msg.append("\n");
		
		System.out.println(msg.toString());		
		StringWriter sw = new StringWriter();
		// The stack trace is written into a string so it prints as one block after the script
		// details.
		PrintWriter pw = new PrintWriter(sw, true);
		dbScriptError.getThrowable().printStackTrace(pw);
		System.out.println(sw.toString());
		
		return Answer.ABORT;
	}

	@Override
	public Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e) {
		// The data source, file and exception are ignored; only a fixed message is printed.
		System.out.println("Teste de conexão falhou");
		return Answer.ABORT;
	}

}
