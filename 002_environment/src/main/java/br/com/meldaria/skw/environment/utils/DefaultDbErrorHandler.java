/*
 * Reports database update events on the console. On a script error it prints the script number,
 * object name and stack trace, but only while the configured answer is ABORT, and it returns that
 * answer either way. A failed connection test always aborts, and a finished update always answers
 * OK.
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
	
	
	public Answer getDefaulErrorAnswer() {
		return defaulErrorAnswer;
	}



	public void setDefaulErrorAnswer(Answer defaulErrorAnswer) {
		this.defaulErrorAnswer = defaulErrorAnswer;
	}



	/**
	 * Starts as ABORT; any other answer makes script errors pass silently with that answer.
	 */
	private Answer defaulErrorAnswer = Answer.ABORT; 
	


	@Override
	public Answer onScriptError(DBScriptError dbScriptError) {
		if(defaulErrorAnswer == Answer.ABORT){
			StringBuilder msg = new StringBuilder();
			msg.append("Encerrando processo de atualização por causa de erro de execução de scripts de banco de dados");
			DBScript script = dbScriptError.getDbScript();
			msg.append("\nNro: ").append(script.getNumScript());
			msg.append("\nObjeto: ").append(script.getNomeObjeto());
			msg.append("\n");			
			System.out.println(msg.toString());
			
			// The stack trace is captured as text so it goes to standard output next to the
			// message instead of to standard error.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			dbScriptError.getThrowable().printStackTrace(pw);
			System.out.println(sw.toString());
		}
		return defaulErrorAnswer;
	}

	@Override
	public Answer onTestConnectionFail(DataSource mgeDs, File mgeDsXml, Throwable e) {
		System.out.println("Teste de conexão falhou");
		return Answer.ABORT;
	}

	@Override
	public Answer onFinishScriptUpdate() {
		return Answer.OK;
	}

}
