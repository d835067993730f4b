/*
 * Pairs a failed DBScript with its Throwable for DBErrorHandler.onScriptError. The no-argument
 * constructor leaves both null with simpleMode true, while the two-argument one leaves simpleMode
 * false until setSimpleMode changes it.
 */
package br.com.meldaria.skw.environment.upd.db;

public class DBScriptError {

    private DBScript dbScript;
    private Throwable throwable;
    private boolean simpleMode;

    public DBScriptError() {
        simpleMode = true;
    }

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

    public boolean isSimpleMode() {
        return simpleMode;
    }

    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }
}
