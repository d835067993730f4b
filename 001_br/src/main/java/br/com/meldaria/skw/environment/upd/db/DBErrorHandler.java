/*
 * Lets a caller decide, through an Answer, how processing continues after a failed connection test
 * or script.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;

import java.io.File;

public interface DBErrorHandler {
	
	public enum Answer {
		RETRY,
		OK,
		IGNORE,
		ABORT
	}
 
	public Answer onTestConnectionFail(DataSource ds, File errFile, Throwable throwable);	
	public Answer onScriptError(DBScriptError scriptError);
}
