/*
 * Callbacks that update code invokes on a script error, a failed connection test and at the end of
 * updating, each returning an Answer to act on.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;

import java.io.File;

public interface DBErrorHandler {

    public enum Answer {
        RETRY,
        OK,
        IGNORE,
        ABORT,
        FORCED_IGNORE,
        TIMEOUT
    }

    public Answer onScriptError(DBScriptError scriptErr);

    public Answer onTestConnectionFail(DataSource source,
            File baseLocation, Throwable err);

    public Answer onFinishScriptUpdate();

}
