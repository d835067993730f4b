/*
 * Handles database script errors during an update with no user prompt. It logs the failing
 * script's number, object name and stack trace at debug level and tells the caller to continue. It
 * aborts when the connection test fails. When the script run finishes, it answers OK.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Um handler para resolver erros na execução de scripts de banco de dados, sem interação do usuário,
 * logando o escript com erro e continuando execução.
 */
public class ForceModeDbErrorHandler implements DBErrorHandler {

    private MsgHandler msgHndl;

    public ForceModeDbErrorHandler(MsgHandler msgHndl) {
        this.msgHndl = msgHndl;
    }

    /**
     * The stack trace is printed into a string writer so the whole message goes out as one debug
     * entry before FORCED_IGNORE lets execution continue.
     */
    @Override
    public Answer onScriptError(DBScriptError dbScriptError) {
        StringBuilder msg = new StringBuilder();
        msg.append("Encerrando processo de atualização por causa de erro de execução de scripts de banco de dados");

        DBScript script = dbScriptError.getDbScript();

        msg.append("\nNro: ").append(script.getNumScript());
        msg.append("\nObjeto: ").append(script.getNomeObjeto());
        msg.append("\n");

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);

        dbScriptError.getThrowable().printStackTrace(pw);
        msg.append(sw.toString());

        msgHndl.showMsg(MsgType.DEBUG, msg.toString());

        return Answer.FORCED_IGNORE;
    }

    /**
     * Prints to standard output instead of the message handler and aborts without retrying.
     */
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
