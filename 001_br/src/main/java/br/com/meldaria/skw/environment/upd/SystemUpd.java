package br.com.meldaria.skw.environment.upd;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.exception.EnvironmentException;
import br.com.meldaria.skw.environment.pkgextension.SkWExtensionInstaller;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.OracleObjectValidator;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner;
import br.com.meldaria.skw.environment.upd.dd.MetadataProcessor;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.Connection;

/**
 * Utilitário para atualização de Sistema.
 *
 */
public class SystemUpd implements Runnable {

    /**
     * The same prefix selects both the installed WAR files to remove and the new ones to deploy
     * from the package.
     */
    public static final String WPM_WAR_PREFIX = "wpm";

    public enum UpdaterStatus {
        Init
        , Running
        , Sucess
        , Abort
        , Fail
    }

    /**
     * A single static lock guards the abort flag for every instance, so cancel() from another
     * thread is seen by run(). Two updaters running at once share this lock.
     */
    private static final Object MONITOR_ABORT = new Object();

    private Server server;
    private File pkgFile;
    private MsgHandler msgHndl;
    private DBErrorHandler dbErrorHndl;

    private Runnable onAbort;
    private Runnable onFinish;

    /**
     * Diretório que contem as extensões do skw
     */
    private File skwExtDir;

    /**
     * Validação da atualização
     */
    private PkgValidation pkgValidation;

    private Boolean abort = false;

    private UpdaterStatus status;

    /**
     * Certa estratégia de extensibilidade.
     * Permite que uma atualização possa validar o pacote
     */
    public interface PkgValidation {
        boolean isValid(Pkg pkg);
    }

    public void setSkwExtDir(File skwExtDir) {
        this.skwExtDir = skwExtDir;
    }

    public SystemUpd(Server server,
                     File pkgFile,
                     MsgHandler msgHndl,
                     DBErrorHandler dbErrorHndl) {
        this.server = server;
        this.pkgFile = pkgFile;
        this.msgHndl = msgHndl;
        this.dbErrorHndl = dbErrorHndl;

        status = UpdaterStatus.Init;
    }

    public UpdaterStatus getStatus() {
        return status;
    }

    /**
     *  extrai o pacote e instala
     *    - roda scripts de atualização do banco
     *    - atualiza o dicionário de dados
     *    - reinstala o WPM
     *    - instala arquivos binarios
     *    - registra informações dos binários no banco
     */
    @Override
    public void run() {
        status = UpdaterStatus.Running;

        Connection connection = null;
        Pkg pkg = null;
        try {
            //create datasource
            server.loadDataSource(msgHndl);

            //leio datasource
            //nao ler aqui, metdados pode ser oracle
            DataSource mgeDs = server.getDataSource();

            //test connection

            // The loop exits only on OK. An ABORT answer sets the status to Abort and returns,
            // leaving cleanup to finally.
            DBErrorHandler.Answer connAnswer = DBErrorHandler.Answer.RETRY;
            while (connAnswer != DBErrorHandler.Answer.OK) {
                try {
                    connection = mgeDs.getConnection();
                    connAnswer = DBErrorHandler.Answer.OK;
                } catch (Exception e) {
                    connAnswer = dbErrorHndl.onTestConnectionFail(
                            mgeDs, server.getMgeDsFile(), e);
                    if (connAnswer == DBErrorHandler.Answer.ABORT) {
                        status = UpdaterStatus.Abort;
                        //fecho todos os recursos( finally )
                        return;
                    }
                }
            }

            checkUserAbort();

            //assume que o pacote existe. Foi checado antes de chamar esta classe
            pkg = new Pkg(pkgFile);

            // A rejected package ends as Fail. The validator is expected to
            // have shown the reason already.
            if (pkgValidation != null && pkgValidation.isValid(pkg) == false) {
                status = UpdaterStatus.Fail;
                return;
                //aqui ja foi mostrado mensagem do motivo
            }


            int mgeDbScriptVersion = EnvironmentUtil.getMGEDBScriptVersion(connection);
            // Stops before extraction when the database script version is below what the package
            // requires. For example, a database at 120 with a package requiring 125 ends as Fail,
            // while an equal or higher version continues.
            if (pkg.getMgeScriptRequired() > mgeDbScriptVersion) {

                StringBuilder stb = new StringBuilder();
                stb.append("\n\nAVISO: A versão dos scripts é a ").append(mgeDbScriptVersion).append("\n");
                stb.append("O pacote ").append(pkg.getSkwVersion());
                stb.append(" requer que a base de dados esteja com os scripts na versão ").append(pkg.getMgeScriptRequired()).append("\n");

                msgHndl.showMsg(MsgHandler.MsgType.WARN, stb.toString());
                status = UpdaterStatus.Fail;
                return;
            }

            checkUserAbort();

            // Extraction must come before every step that reads getExtractDir.
            pkg.extract();//this is monitored

//6)
            if (pkg.contains(Pkg.PkgEntry.DBUpdates)) {
                // This connection is separate from the main one, so script commits never mix with
                // the metadata transaction.
                Connection connScritps = null;
                try {
                    // Usando autocommit pois se o script desativa sequencias e desativou porem nao conseguiu ativar
                    // se falhar na hora do commit o processo fica manco, pois desabilitou mas nao ativou a sequencia
                    // e o rollback evitou rollback
                    connScritps = mgeDs.getConnection();//commit separado pois rollback desfaz alterações nos scripts de DML anteriores
                    connScritps.setAutoCommit(true);//pois comandos ddl faz commit

                    //this is monitored
                    ScriptRunner scriptRunner = new ScriptRunner(
                            mgeDs, pkg.getExtractDir(Pkg.PkgEntry.DBUpdates)
                            , msgHndl, dbErrorHndl
                            , pkg.isDevVersion());
                    scriptRunner.setUltimaRlzFechada(pkg.getUltimaRlzFechada());
                    msgHndl.showMsg(MsgHandler.MsgType.INFO, "Iniciando execução de scripts.");
                    scriptRunner.execute(connScritps);

                } finally {
                    EnvironmentUtil.close(connScritps);
                }


            } else {
                // A package without database scripts is not an error. The update continues with
                // the next step.
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Arquivo de atualização não possui atualização de scripts de banco de dados");
            }

            checkUserAbort();
//7)META DADOS
            if (pkg.contains(Pkg.PkgEntry.Metadata)) {
                msgHndl.showMsg(MsgHandler.MsgType.INFO, "Inicializando processo de atualização de Dicionário de Dados");

                //filter files
                File[] xmlFiles = pkg.getExtractDir(Pkg.PkgEntry.Metadata).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().toLowerCase().endsWith(".xml");
                    }
                });

                MetadataProcessor metadataProcessor = null;
                // The metadata step uses the main connection with autocommit off, so all XML files
                // are committed together at the end. If any file fails, the generic catch sees
                // autocommit off and rolls back every file's changes.
                connection.setAutoCommit(false);//rollback

                // listFiles returns null when the directory is missing or unreadable. An empty
                // directory gives an empty array, so the loop does nothing and the commit still
                // runs.
                if (xmlFiles == null) {
                    throw new IllegalStateException("Lista de arquivos inválida! Diretório: "
                            + pkg.getExtractDir(Pkg.PkgEntry.Metadata).getAbsolutePath());
                }
                // Files are processed in listFiles order, which is not guaranteed to be sorted.
                for (File ddXml : xmlFiles) {
                    metadataProcessor = new MetadataProcessor(ddXml, connection, mgeDs, msgHndl);
                    //this is monitored
                    metadataProcessor.run();
                }
                connection.commit();
                msgHndl.showMsg(MsgHandler.MsgType.INFO
                        , "Atualização de Dicionário de Dados concluída com sucesso!!!");

            } else {
                msgHndl.showMsg(MsgHandler.MsgType.INFO, "Pacote de atualização não possui atualização de dicionário de dados...");
            }


            checkUserAbort();


//8//UNDEPLOY WPM
            if (pkg.contains(Pkg.PkgEntry.WPM)) {

                FileFilter wpmFileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().startsWith(WPM_WAR_PREFIX);
                    }
                };

                //todo voltar escolha entre mover e copiar ( criar dirs????)

                File[] wpmInstaleds = server.getDeploymentDir().listFiles(wpmFileFilter);
                if (wpmInstaleds == null) {
                    throw new IllegalStateException("Lista de arquivos inválidas. Diretório: "
                            + server.getDeploymentDir().getAbsolutePath());
                }
                // Existing WPM files are removed before the new one is deployed. A failed removal
                // is only printed and does not stop the update.
                for (File wpmWarFile : wpmInstaleds) {
                    if (wpmWarFile.exists()) {
                        if (server.removeDeployedFile(wpmWarFile) == false) {
                            System.out.println(" FALHA AO DELETAR ARQUIVO: " + wpmWarFile.getAbsolutePath());
                        }

                    }

                    //todo lançar exceção?
                }

//9) INSTALA WPM
                File[] newWPM = pkg.getExtractDir(Pkg.PkgEntry.WPM).listFiles(wpmFileFilter);
                if (newWPM == null) {
                    throw new IllegalStateException("Lista de arquivos inválida. Diretório: "
                            + pkg.getExtractDir(Pkg.PkgEntry.WPM).getAbsolutePath());
                }

                // Only the first matching file is deployed. An empty list throws
                // ArrayIndexOutOfBoundsException, which the generic catch turns into Fail.
                server.deploy(newWPM[0], Server.DeployFileOperation.MOVE);
            }

            checkUserAbort();
//10)VALIDATE ORACLE OBJECTS
            if (mgeDs.isOracleType()) {
                OracleObjectValidator.validate(connection, msgHndl);
            }
            checkUserAbort();
//11)CARREGA bin no server
            if (pkg.contains(Pkg.PkgEntry.Bin)) {
                if (pkg.contains(Pkg.PkgEntry.Deployments)) {

                    File[] warsAjudaNoPkg = pkg.getExtractDir(Pkg.PkgEntry.Deployments)
                            .listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.startsWith("skwajuda");
                                }
                            });

                    // Old help deployments are deleted only when the package brings a replacement,
                    // and only the first match is deployed.
                    if (warsAjudaNoPkg != null && warsAjudaNoPkg.length > 0) {
                        //deleto antigos de ajuda web
                        EnvironmentUtil.deleteSkwAjuda(server.getDeploymentDir());
                        server.deploy(warsAjudaNoPkg[0], Server.DeployFileOperation.MOVE);
                    }


                    File extractEarFile = EnvironmentUtil.getSystemEar(pkg.getExtractDir(Pkg.PkgEntry.Deployments));
                    //se o pacote de bin nao possui ear, não faz nada( ainda que tenha apenas um war, nao tem como saber qual webserver vai ser implantado)
                    if (extractEarFile != null) {

                        msgHndl.showMsg(MsgHandler.MsgType.INFO, "Removendo arquivos da instalação antiga...");
                        // The old EAR is removed before the new one is deployed, so both are never
                        // in the deployment directory at the same time.
                        File earDeployed = server.getSystemEar();
                        if (earDeployed != null) {
                            server.removeDeployedFile(earDeployed);
                        }

                        // Extensions are installed using the extracted EAR, so this must happen
                        // before the MOVE below relocates that file.
                        if (skwExtDir != null && skwExtDir.exists() && skwExtDir.isDirectory()) {
                            //tem algum aspecto ruim com processo da extensao rodando criar outro modulo.
                            //pensar em deinir método no skwupd, nesse método colocar essa lógica q já existe no exec (enhance)
                            msgHndl.showMsg(MsgHandler.MsgType.INFO, "Instalando extensões...");

                            //TODO aqui ta passando o ear que tava no pkg, verificar porque ele ta extraindo tudo
                            SkWExtensionInstaller extensionInst = new SkWExtensionInstaller(
                                    extractEarFile, skwExtDir, server.getDataSource(), msgHndl, dbErrorHndl);
                            extensionInst.execute(true);
                        }

                        server.deploy(extractEarFile, Server.DeployFileOperation.MOVE);


                        msgHndl.showMsg(MsgHandler.MsgType.INFO, "Gravando informações de arquivos binários");

                        SystemBinaryInfo binInfo = new SystemBinaryInfo();
                        binInfo.setSkwVersion(pkg.getSkwVersion());
                        binInfo.setRevisionNumber(pkg.getSvnRevision());
                        binInfo.setBuildId(pkg.getHudsonBuildId());
                        binInfo.setBuildDate(pkg.getHudsonDate());
                        // The numeric version is recorded only for versions whose name starts with
                        // "des".
                        if (pkg.getSkwVersion().startsWith("des")) {
                            binInfo.setSkwNumericVersion(pkg.getSkwNumericVersion());
                        }

                        // Autocommit is switched back on so the binary info is stored without an
                        // explicit commit. After this point, a failure is no longer rolled back.
                        connection.setAutoCommit(true);
                        EnvironmentUtil.setSkwBinaryInfo(connection, binInfo);
                        // The connection is closed here, and the finally block closes it again.
                        EnvironmentUtil.close(connection);
                    } else {
                        msgHndl.showMsg(MsgHandler.MsgType.INFO, "Pacote possui entry de binários mas não possui um EAR.");
                    }
                }

                // Libraries are copied only for JBoss, into server/default/lib under the server
                // home. A copy failure is reported as a warning and the remaining libraries are
                // still copied.
                if (Server.ServerType.JBoss == server.getType()
                        && pkg.contains(Pkg.PkgEntry.Lib)) {
                    File[] libs = pkg.getExtractDir(Pkg.PkgEntry.Lib).listFiles();
                    File libDir = new File(server.getHome(), "server/default/lib");
                    // A missing or unreadable library directory is skipped silently.
                    if (libs != null) {
                        for (File lib : libs) {
                            try {
                                FileUtil.copy(lib, new File(libDir, lib.getName()));
                            } catch (Exception e) {
                                msgHndl.showMsg(MsgHandler.MsgType.WARN,
                                        "Erro ao copiar biblioteca: " + lib.getName());
                                msgHndl.showMsg(MsgHandler.MsgType.DEBUG, "Erro ao copiar biblioteca", e);
                            }
                        }
                    }
                }
            } else {
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Pacote de atualização não possui atualização de binários...");
            }

            //processo de atualização finalizado
            status = UpdaterStatus.Sucess;
            msgHndl.showMsg(MsgHandler.MsgType.INFO, "O processo de atualização do sistema foi executado com sucesso!");


            if (onFinish != null) {
                onFinish.run();
            }
            return;
        } catch (EnvironmentException ee) {
            msgHndl.showMsg(MsgHandler.MsgType.ERROR, ee.getMessage(), ee);
            status = UpdaterStatus.Fail;
            return;
        } catch (AbortException ae) {
            msgHndl.showMsg(MsgHandler.MsgType.ERROR, ae.getMessage(), ae);
            if (onAbort != null && !abort) {
                onAbort.run();
            }
            status = UpdaterStatus.Abort;
            return;
        } catch (Exception e) {
            status = UpdaterStatus.Fail;
            msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha no processo de atualização do sistema.", e);

            try {
                // A rollback is attempted only while autocommit is off, that is, for failures
                // between enabling manual commit for metadata and re-enabling autocommit for
                // binary info.
                if (connection != null && !connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (Exception ignored) {
                msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Processo de atualização falhou e não foi possível desfazer operações feitas no banco(rollback).", ignored);
            }
            return;
        } finally {
            try {
                // pkg stays null when the failure happened before the package was created, so
                // there is nothing to clean up.
                if (pkg != null) { //se for um caminho invalido o new pkg gera npe
                    pkg.clearUnzipPkgFolder();//como o extract n invoca ele dentro, quando nao tem caminho valido o extrac dir nao existiu
                }
            } catch (Exception e) {
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não foi possivel deletar diretório temporário criado para o processo de atualização ");
            }
            // The main connection is always closed here, whatever path run() took.
            EnvironmentUtil.close(connection);
        }
    }


    /**
     * Cancelling only sets the flag. The update stops at the next checkUserAbort() call, so a
     * script run or file copy already in progress finishes first.
     */
    public void cancel() {
        synchronized (MONITOR_ABORT) {
            abort = true;
        }
    }

    public void checkUserAbort() throws AbortException {
        /*nao posso usar o popup de confirmacao q faz q o exec espere
        usuario abortar pois aqui ou esta rodando um script
        ou copiando arquivo.

        todo:
        deixar mais bonito. marcar um rollback pos.

        no undo, ficar no tratamento de cada erro.
        o sistema ira tentar desfazer a operacao e dps pr.ex.
        no metadados, o window modal ok volta ao sistema.
        */
        synchronized (MONITOR_ABORT) {
            // On abort, onAbort runs here before the exception is thrown. The catch for
            // AbortException in run() then skips onAbort.
            if (abort) {

                if (onAbort != null) {
                    onAbort.run();
                }

                throw new AbortException("Processo de atualização abortado pelo usuário!");
            }
        }
    }

    public void setOnAbortAction(Runnable action) {
        onAbort = action;
    }

    public void setOnFinish(Runnable action) {
        onFinish = action;
    }

    public void setPkgValidation(PkgValidation pkgValidation) {
        this.pkgValidation = pkgValidation;
    }

    //test
    public static void main(String[] args) throws Exception {
        // This standalone entry point runs only the metadata step for a single XML file against a
        // fixed SQL Server data source.
        File xmlMetadataFilePath = new File("d:/temp/tarefa/dd.xml");
        DataSource ds = new DataSource();
        ds.setHost("192.168.0.201");
        ds.setDbType(DBType.MS_SQLSERVER);
        ds.setSidInstance("SQLINSTANCE");
        ds.setUser("DBUSER");
        ds.setDatabaseName("EXAMPLEDB");
        ds.setPass("<DB_PASSWORD>");
        Connection connection = null;
        try {
            connection = ds.getConnection();
            //this is monitored
            MetadataProcessor m = new MetadataProcessor(xmlMetadataFilePath, connection, ds, new DefaultMsgHandler());
            m.run();
        } finally {
            EnvironmentUtil.close(connection);
        }
    }
}
