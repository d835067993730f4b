/*
 * Pairs a DBScript with a Throwable so both reach DBErrorHandler.onScriptError as one argument.
 */
package br.com.meldaria.skw.environment.upd.db;

public class DBScriptError {
	
	private DBScript dbScript;
	private Throwable throwable;
	
	public DBScriptError(DBScript dbScript, Throwable throwable) {
		this.dbScript = dbScript;
		this.throwable = throwable;
	}

	public DBScript getDbScript() {
		return dbScript;
	}

	public Throwable getThrowable() {
		return throwable;
	}
	


}
