/*
 * Runs the .sql files of a directory against a DataSource in two passes. First every file is
 * parsed and checked: its first script must carry a version in Ocorrencia and a Conexao that suits
 * the database type, and accepted files go into a TreeMap ordered by version and name. Any failure
 * in this pass shows an error through MsgHandler and stops before any SQL runs. Then, on one
 * connection, each file in order is checked against the database's VERSAOATUALDB parameter and its
 * scripts are handed to a ScriptRunner in manual mode. onFinishScriptUpdate is reached only when
 * every file got through.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBScriptManualUpdater implements Runnable {

    private File scriptDir;
    private DataSource dataSource;
    private DBErrorHandler errHand;
    private MsgHandler msgHnd;

    public DBScriptManualUpdater(File scriptDir, DataSource dataSource,
            MsgHandler msgHnd, DBErrorHandler errHnd) {
        this.scriptDir = scriptDir;
        this.errHand = errHnd;
        this.msgHnd = msgHnd;
        this.dataSource = dataSource;
    }

    @Override
    public void run() {
        StringBuilder out = new StringBuilder();
        // A null directory is reported here, since the isDirectory check below would throw on it.
        if(scriptDir == null) {
            msgHnd.showMsg(MsgHandler.MsgType.ERROR, "Diretório de scripts inválido!");
            return;
        }
        if(scriptDir.exists() && scriptDir.isDirectory()) {
            // The suffix test upper-cases the name, so ".sql" and ".SQL" both pass; listFiles
            // gives null on an I/O error, which the check below treats like an empty directory.
            File[] scriptsFiles = scriptDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return file.getName().toUpperCase().endsWith(".SQL");
                }
            });
            if(scriptsFiles == null || scriptsFiles.length == 0) {
                msgHnd.showMsg(MsgHandler.MsgType.ERROR, "Não há script (arquivo) no diretório de scripts!");
                return;
            }
            // Orders by versao, then by file name, so every file keeps its own key and files with
            // the same version all run. ScriptFileInfo's equals and hashCode play no part here.
            Map<ScriptFileInfo, List<DBScript>> scriptsMap =
                new TreeMap(new Comparator<ScriptFileInfo>() {

                    @Override
                    public int compare(ScriptFileInfo o1, ScriptFileInfo o2) {
                        // BigDecimal.compareTo ignores scale, so versions 5 and 5.0 tie and the
                        // file name decides.
                        int cmp = o1.versao.compareTo(o2.versao);
                        if(cmp != 0) {
                            return cmp;
                        }
                        return o1.fileName.compareTo(o2.fileName);
                    }
                });
            DBScriptParser parser = new DBScriptParser();
            msgHnd.showMsg(MsgHandler.MsgType.INFO, "Verificando diretório \"dbscripts\"...");
            File scriptFile;
            for(File f : scriptsFiles) {
                scriptFile = f;
                try {
                    List<DBScript> scriptsList = parser.parse(scriptFile);
                    // A file without scripts is skipped with a warning and does not stop the run.
                    if(scriptsList.isEmpty()) {
                        msgHnd.showMsg(MsgHandler.MsgType.WARN, "Não há scripts no arquivo: "
                            + scriptFile.getName());
                        continue;
                    }
                    // The first script's header stands for the whole file: its Ocorrencia, Conexao
                    // and Requer are used for every script in it.
                    DBScript primeiroScript = scriptsList.get(0);
                    BigDecimal versaoScript = primeiroScript.getOcorrencia();
                    if(versaoScript == null) {
                        out.append("Não foi possível determinar a versão de scripts do arquivo ");
                        out.append(scriptFile.getName());
                        msgHnd.showMsg(MsgHandler.MsgType.ERROR, out.toString());
                        return;
                    }
                    String conexao = primeiroScript.getConexao();
                    // An Oracle source takes only ORCL files and a SQL Server source only
                    // SQLSERVER files; a source of neither type takes any Conexao. For example, an
                    // Oracle source and a SQLSERVER file fail the outer test and reach the error
                    // below.
                    if((! dataSource.isOracleType())
                        || DBScript.CONEXAO_ORACLE.equals(conexao)) {
                        if((! dataSource.isMSSQLType())
                            || DBScript.CONEXAO_MSSQL.equals(conexao)) {
                            ScriptFileInfo info = new ScriptFileInfo();
                            info.versao = versaoScript;
                            info.fileName = scriptFile.getName();
                            info.requer = primeiroScript.getRequer();
                            scriptsMap.put(info, scriptsList);
                        }
                        else {
                            out.append("Verificamos a pasta de scripts e encontramos problemas.\n");
                            out.append("O arquivo ");
                            out.append(scriptFile.getName());
                            out.append(" não é para ");
                            out.append(dataSource.getDbType().getDbDescription());
                            out.append("!\n");
                            out.append("Remova-o, verifique se não há outros e tente novamente.");
                            msgHnd.showMsg(MsgHandler.MsgType.ERROR, out.toString());
                            return;
                        }
                    }
                    else {
                        out.append("Verificamos a pasta de scripts e encontramos problemas.\n");
                        out.append("O arquivo ");
                        out.append(scriptFile.getName());
                        out.append(" não é para ");
                        out.append(dataSource.getDbType().getDbDescription());
                        out.append("!\n");
                        out.append("Remova-o, verifique se não há outros e tente novamente.");
                        msgHnd.showMsg(MsgHandler.MsgType.ERROR, out.toString());
                        return;
                    }
                }
                catch(Exception ex) {
                    out.append("Erro ao parser scripts do arquivo \"");
                    out.append(scriptFile.getName());
                    out.append("\"");
                    msgHnd.showMsg(MsgHandler.MsgType.ERROR, out.toString(), ex);
                    return;
                }
            }
            ScriptRunner scrRun = new ScriptRunner(dataSource, null, msgHnd,
                errHand);
            scrRun.setUpdateMode(ScriptRunner.UpdateMode.Manual);
            Connection c = null;
            try {
                // One connection serves every file and is closed in finally, also when validation
                // returns early.
                c = dataSource.getConnection();
                for(ScriptFileInfo scriptInfo : scriptsMap.keySet()) {
                    // Checked per file in version order. A failure returns at once; files already
                    // run stay applied, and onFinishScriptUpdate is not called.
                    if(! validaVersaoRequeridaScript(c, scriptInfo)) {
                        return;
                    }
                    // Clears the buffer so each progress message holds only this file's text.
                    out.setLength(0);
                    out.append("Processando arquivo ");
                    out.append(scriptInfo.fileName);
                    out.append("... [versão ");
                    out.append(scriptInfo.versao);
                    out.append("]");
                    msgHnd.showMsg(MsgHandler.MsgType.INFO, out.toString());
                    // The lookup goes through the TreeMap comparator, so the key from keySet finds
                    // its own list.
                    scrRun.executeDBScripts(scriptsMap.get(scriptInfo), c);
                }
                errHand.onFinishScriptUpdate();
            }
            catch(Exception e) {
                msgHnd.showMsg(MsgHandler.MsgType.LOG, "Falha ao processar lista de scripts!", e);
            }
            finally {
                EnvironmentUtil.close(c);
            }
        }
        else {
            out.append("Diretório de script \"");
            out.append(scriptDir.getAbsolutePath());
            out.append("\" não é um diretório válido!\n");
            msgHnd.showMsg(MsgHandler.MsgType.ERROR, out.toString());
        }
    }

    /**
     * Reads VERSAOATUALDB as an integer and passes when it is at least requer.intValue(). For
     * example, database 1020005 against requer 1020010 fails with the message below. A null
     * parameter value makes parseInt throw while the string is still null, so the first error text
     * is shown. A non-numeric value or a null requer leads to the second text instead.
     */
    private boolean validaVersaoRequeridaScript(Connection c,
        ScriptFileInfo scriptInfo) {
        String versaoAtualDbStr = null;
        try {
            versaoAtualDbStr = EnvironmentUtil.getMGEParamField(c,
                "VERSAOATUALDB",
                EnvironmentUtil.TSIPARField.INTEIRO);
            int versaoAtualDb = Integer.parseInt(versaoAtualDbStr);
            if(versaoAtualDb >= scriptInfo.requer.intValue()) {
                return true;
            }
            StringBuilder msg = new StringBuilder();
            msg.append("A base de dados está na versão ");
            msg.append(versaoAtualDb);
            msg.append(" e o scripts do arquivo \"");
            msg.append(scriptInfo.fileName);
            msg.append("\" requerem a versão ");
            msg.append(scriptInfo.requer);
            msg.append(". Por favor, verifique e obtenha os arquivos de scripts necessários.");
            msgHnd.showMsg(MsgHandler.MsgType.ERROR, msg.toString());
        }
        catch(Exception ex) {
            if(versaoAtualDbStr == null) {
                msgHnd .showMsg(MsgHandler.MsgType.ERROR,
                        "Erro ao obter versão atual do banco de dados", ex);
            }
            else {
                StringBuilder errRequer = new StringBuilder();
                errRequer.append("Erro ao confrontar versão do banco de dados (");
                errRequer.append(versaoAtualDbStr);
                errRequer.append(") com a versão requerida pelo script (");
                errRequer.append(scriptInfo.requer);
                msgHnd.showMsg(MsgHandler.MsgType.ERROR, errRequer.toString(), ex);
            }
        }
        return false;
    }

    /**
     * versao and requer come from the Ocorrencia and Requer of the file's first script; fileName
     * is the bare file name, used for ordering and messages.
     */
    private class ScriptFileInfo {

        BigDecimal versao;
        BigDecimal requer;
        String fileName;

        @Override
        public int hashCode() {
            return versao.intValue();
        }

        @Override
        public boolean equals(final Object obj) {
            if(! (obj instanceof ScriptFileInfo)) {
                return false;
            }
            return ((ScriptFileInfo) obj).versao == versao;
        }
    }
}
