/*
 * Applies an update package to a server's system, moving through a fixed sequence of stages on the
 * thread that calls run(). It opens the database connection, retrying through the DBErrorHandler.
 * It then validates and extracts the package and logs environment details. After that it runs
 * database scripts, applies metadata XML files, replaces the WPM war, validates Oracle objects,
 * and installs binaries (help wars, the system EAR with extensions, JBoss libs). Between stages,
 * checkUserAbort() polls an abort flag that cancel() sets under a static monitor, and throws
 * AbortException once the flag is set. The result is recorded in status; the final block always
 * deletes the extraction folder, rolls back a failed manual-commit transaction and closes the
 * connection.
 */
package br.com.meldaria.skw.environment.upd;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.exception.EnvironmentException;
import br.com.meldaria.skw.environment.pkgextension.SkWExtensionInstaller;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.servers.Server.DeployFileOperation;
import br.com.meldaria.skw.environment.servers.Server.ServerType;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.Pkg.PkgEntry;
import br.com.meldaria.skw.environment.upd.Pkg.PkgProfile;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler.Answer;
import br.com.meldaria.skw.environment.upd.db.OracleObjectValidator;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner.UpdateMode;
import br.com.meldaria.skw.environment.upd.dd.MetadataProcessor;
import br.com.meldaria.skw.environment.utils.ApplicationServerUtil;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil.TSIPARField;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.ForceModeDbErrorHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SystemUpd implements Runnable {

    /**
     * Filename prefix used by one filter to pick both the installed WPM wars to remove and the
     * packaged WPM war to deploy.
     */
    public static final String WPM_WAR_PREFIX = "wpm";

    /**
     * Constructors set Init, run() sets Running at entry and then leaves exactly one of Sucess,
     * Abort or Fail when it returns.
     */
    public enum UpdaterStatus {
	Init, Running, Sucess, Abort, Fail
    }

    /**
     * Static, so every SystemUpd instance locks on the same object when reading or writing its own
     * abort flag.
     */
    private static final Object MONITOR_ABORT = new Object();
    private Server server;
    private Pkg pkg;
    private MsgHandler msgHndl;
    private DBErrorHandler dbErrorHndl;
    /**
     * Runs inside checkUserAbort while MONITOR_ABORT is held, just before the AbortException is
     * thrown.
     */
    private Runnable onAbort;
    // Callback caso sejá necessario realizar alguma ação após o pkg ser instalado
    private Runnable onFinish;
    /**
     * Extensions are installed only when this is a non-null, existing directory and the package
     * profile is not Jiva.
     */
    private File skwExtDir;
    /**
     * Optional hook; when set and it rejects the package, run() ends with Abort before anything is
     * extracted or changed.
     */
    private PkgValidation pkgValidation;

    /**
     * Written by cancel() and read by checkUserAbort(), both under MONITOR_ABORT; once true it is
     * never reset.
     */
    private Boolean abort = false;

    private UpdaterStatus status;

    public void setSkwExtDir(File extDir) {
        this.skwExtDir = extDir;
    }

    /**
     * Any failure while building the Pkg from the file surfaces as IllegalArgumentException
     * carrying the original cause.
     */
    public SystemUpd(Server server, File pkgFile, MsgHandler msgHndl, DBErrorHandler dbErrorHndl) {
        try {
            this.pkg = new Pkg(pkgFile);
        } catch (Exception e) {
            throw new IllegalArgumentException("Arquivo pkg inválido!", e);
        }
        this.server = server;
        this.msgHndl = msgHndl;
        this.dbErrorHndl = dbErrorHndl;
        this.status = UpdaterStatus.Init;
    }

    /**
     * Takes an already built Pkg; unlike the file constructor, nothing here can fail on package
     * content.
     */
    public SystemUpd(Server server, Pkg pkg, MsgHandler msgHndl, DBErrorHandler dbErrorHndl) {
        this.server = server;
        this.pkg = pkg;
        this.msgHndl = msgHndl;
        this.dbErrorHndl = dbErrorHndl;
        this.status = UpdaterStatus.Init;
    }

    public UpdaterStatus getStatus() {
        return status;
    }

    @Override
    public void run() {
        status = UpdaterStatus.Running;
        Connection connection = null;

        try {
            server.loadDataSource(msgHndl);
            DataSource mgeDs = server.getDataSource();
            // Starting at RETRY guarantees the loop below tries to connect at least once.
            Answer connAnswer = Answer.RETRY;

            // Each failed attempt asks the handler what to do; any answer other than ABORT loops
            // back and tries again, so this can retry indefinitely.
            while (connAnswer != Answer.OK) {
                try {
                    connection = mgeDs.getConnection();
                    connAnswer = Answer.OK;
                } catch (Exception e) {
                    connAnswer = dbErrorHndl.onTestConnectionFail(mgeDs, server.getMgeDsFile(), e);

                    if (connAnswer == Answer.ABORT) {
                        // Returning here still runs the finally block, which cleans up with
                        // connection still null.
                        status = UpdaterStatus.Abort;
                        return;
                    }
                }
            }

            checkUserAbort();

            if (pkgValidation != null) {
                if (!pkgValidation.isValid(pkg)) {
                    status = UpdaterStatus.Abort;
                    return;
                }
            }

            // Extraction happens before any getExtractDir call below, because the script,
            // metadata, WPM and binary stages all read from the extracted directories.
            pkg.extract();
            printEnvironmentInfo(connection, mgeDs);
            ApplicationServerUtil.clearWildflyDeploymentFlags(this.server);

            // A DB-only package skips the version comparison entirely and runs every script in
            // forced mode, using ForceModeDbErrorHandler on the main connection.
            if (pkg.isOnlyDbUpdate()) {
                DBErrorHandler foceModeDbErrorHndl = new ForceModeDbErrorHandler(msgHndl);
                ScriptRunner scriptRunner = new ScriptRunner(mgeDs, pkg.getExtractDir(PkgEntry.DBUpdates), msgHndl,
                        foceModeDbErrorHndl, pkg.isDevVersion());

                scriptRunner.setUpdateMode(UpdateMode.ForceScriptExecution);
                scriptRunner.execute(connection);
            } else if (pkg.contains(PkgEntry.DBUpdates)) {
                // Example: a database at 4120003 gives verBd 412; a package requiring 4100000
                // gives verReq 410 + 1 = 411, so 412 > 411 marks the database as advanced.
                long mgeDbScriptVersion = EnvironmentUtil.getMGEDBScriptVersion(connection).longValue();
                boolean versaoBdAdiantada = false;

                int verBd = (int) (mgeDbScriptVersion / 10000);
                int verReq = (int) (pkg.getMgeScriptRequired() / 10000) + 1;

                versaoBdAdiantada = verBd > verReq;

                // The database must already be at least at the required script version; a newer
                // package requirement ends the run as Fail before any script runs.
                if (pkg.getMgeScriptRequired() > mgeDbScriptVersion) {
                    StringBuilder stb = new StringBuilder();

                    stb.append("\n\nAVISO: A versão dos scripts é a ");
                    stb.append(mgeDbScriptVersion);
                    stb.append("\nO pacote ").append(pkg.getSkwVersion())
                            .append(" requer que a base de dados esteja com os scripts na versão ")
                            .append(pkg.getMgeScriptRequired());
                    stb.append("\n");
                    msgHndl.showMsg(MsgType.WARN, stb.toString());
                    status = UpdaterStatus.Fail;
                    return;
                }

                checkUserAbort();
                Connection connScritps = null;

                try {
                    // Scripts use their own auto-committing connection, so each script's changes
                    // persist regardless of what later happens to the main connection's
                    // transaction.
                    connScritps = mgeDs.getConnection();
                    connScritps.setAutoCommit(true);

                    ScriptRunner scriptRunner = new ScriptRunner(mgeDs, pkg.getExtractDir(PkgEntry.DBUpdates),
                            msgHndl, dbErrorHndl, pkg.isDevVersion());

                    scriptRunner.setUltimaRlzFechada(pkg.getUltimaRlzFechada());
                    msgHndl.showMsg(MsgType.INFO, "Iniciando execução de scripts.");

                    // When the database is ahead, every script in the package is forced, and the
                    // warning is shown as ERROR with a five-second pause before execution.
                    if (versaoBdAdiantada) {
                        StringBuilder msg = new StringBuilder();

                        msg.append("\n\n AVISO IMPORTANTE: ");
                        msg.append("\nA base de dados está com a versão ADIANTADA em relação ao sistema.");
                        msg.append("\nÉ EXTREMAMENTE RECOMENDADO utilizar uma versão do sistema mais nova,");
                        msg.append(" compatível com a versão do banco ").append(verBd).append("0000.");
                        msg.append("\nFORÇAREMOS a execução de todos os scripts que estão no pacote.");
                        msg.append("\nPreparando lista de scripts...");
                        msg.append("\n\n");
                        scriptRunner.setUpdateMode(UpdateMode.ForceScriptExecution);
                        msgHndl.showMsg(MsgType.ERROR, msg.toString());

                        try {
                            // An interrupt during the pause is swallowed and script execution
                            // proceeds.
                            Thread.sleep(5000);
                        } catch (Exception e) {
                        }
                    }

                    scriptRunner.execute(connScritps);
                } finally {
                    EnvironmentUtil.close(connScritps);

                    // The handler is asked even when execute threw; on ABORT the run cancels
                    // itself, and the AbortException from checkUserAbort replaces any exception
                    // still pending from the try block.
                    if (dbErrorHndl.onFinishScriptUpdate() == Answer.ABORT) {
                        msgHndl.showMsg(MsgType.ERROR,
                                "O processo de atualização do sistema " + "foi cancelado por causa de erros em scripts");
                        cancel();
                        checkUserAbort();
                    }
                }
            } else {
                msgHndl.showMsg(MsgType.WARN, "Arquivo de atualização não possui atualização "
                        + "de scripts de banco de dados");
            }

            checkUserAbort();

            if (pkg.contains(PkgEntry.Metadata)) {
                msgHndl.showMsg(MsgType.INFO, "Inicializando processo de atualização de Dicionário de Dados.");
                msgHndl.showMsg(MsgType.INFO, "Executando scripts de retificação de dicionário de dados...");

                // Only files ending in .xml, ignoring case, are treated as metadata definitions.
                File[] xmlFiles = pkg.getExtractDir(PkgEntry.Metadata).listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().toLowerCase().endsWith(".xml");
                    }
                });

                MetadataProcessor metadataProcessor = null;
                // All metadata files share one manual transaction committed once at the end, so a
                // failure in any file leaves status Fail and the finally block rolls all of them
                // back.
                connection.setAutoCommit(false);

                if (xmlFiles == null) {
                    throw new IllegalStateException("Lista de arquivos inválida! Diretório: "
                            + pkg.getExtractDir(PkgEntry.Metadata).getAbsolutePath());
                }

                // Files are processed in whatever order listFiles returns, which the platform does
                // not specify.
                for (File ddXml : xmlFiles) {
                    metadataProcessor = new MetadataProcessor(ddXml, connection, mgeDs, msgHndl);
                    metadataProcessor.run();
                }

                connection.commit();
            } else {
                msgHndl.showMsg(MsgType.INFO, "Pacote de atualização não possui atualização "
                        + "de dicionário de dados...");
            }

            checkUserAbort();

            if (pkg.contains(PkgEntry.WPM)) {
                FileFilter wpmFileFilter = new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().startsWith(WPM_WAR_PREFIX);
                    }
                };

                // Every installed wpm* file in the deployment directory is removed first; a failed
                // removal is only printed to stdout and does not stop the update.
                File[] wpmInstaleds = server.getDeploymentDir().listFiles(wpmFileFilter);

                if (wpmInstaleds == null) {
                    throw new IllegalStateException(
                            "Lista de arquivos inválidas. Diretório: " + server.getDeploymentDir().getAbsolutePath());
                }

                for (File wpmWarFile : wpmInstaleds) {
                    if (wpmWarFile.exists() && !server.removeDeployedFile(wpmWarFile)) {
                        System.out.println(" FALHA AO DELETAR ARQUIVO: " + wpmWarFile.getAbsolutePath());
                    }
                }

                File[] newWPM = pkg.getExtractDir(PkgEntry.WPM).listFiles(wpmFileFilter);

                if (newWPM == null) {
                    throw new IllegalStateException(
                            "Lista de arquivos inválida. Diretório: " + pkg.getExtractDir(PkgEntry.WPM).getAbsolutePath());
                }

                // Only the first matching war from the package is deployed, and it is moved rather
                // than copied out of the extraction folder.
                server.deploy(newWPM[0], DeployFileOperation.MOVE);
            }

            checkUserAbort();

            // Oracle object validation runs on the main connection after the scripts and metadata
            // have changed the schema.
            if (mgeDs.isOracleType()) {
                OracleObjectValidator.validate(connection, msgHndl);
            }

            checkUserAbort();

            // Binaries are installed only when the package has both Bin and Deployments entries;
            // Bin alone only reaches the JBoss lib step.
            if (pkg.contains(PkgEntry.Bin)) {
                if (pkg.contains(PkgEntry.Deployments)) {
                    // Se o pacote trouxer um war de ajuda, ele substitui o war de ajuda instalado no servidor
                    File[] warsAjudaNoPkg = pkg.getExtractDir(PkgEntry.Deployments)
                                                        .listFiles(new FilenameFilter() {
                                                            public boolean accept(File dir, String name) {
                                                                // A help war is recognised by either the skwajuda or
                                                                // the jvwajuda filename prefix.
                                                                if (name.startsWith("skwajuda")) {
                                                                    return true;
                                                                }else if (name.startsWith("jvwajuda")) {
                                                                    return true;
                                                                }
                                                                return false;
                                                            };
                                                        });

                    // The installed help wars are deleted only when the package actually brings a
                    // replacement, and just the first match is deployed.
                    if (warsAjudaNoPkg != null && warsAjudaNoPkg.length > 0) {
                        EnvironmentUtil.deleteSkwAjuda(server.getDeploymentDir());
                        server.deploy(warsAjudaNoPkg[0], DeployFileOperation.MOVE);
                    }

                    File extractEarFile = EnvironmentUtil.getSystemEar(pkg.getExtractDir(PkgEntry.Deployments));

                    if (extractEarFile != null) {
                        File earDeployed;

                        msgHndl.showMsg(MsgType.INFO, "Removendo arquivos da instalação antiga...");

                        // The old EAR is removed before the extensions are merged and the new one
                        // is deployed, so the server never holds two system EARs.
                        earDeployed = server.getSystemEar();

                        if (earDeployed != null) {
                            server.removeDeployedFile(earDeployed);
                        }

                        // não instala extensões em pacotes com perfil Jiva.
                        if (pkg.getPkgProfile() != PkgProfile.Jiva) {
                            if ((skwExtDir != null) && skwExtDir.exists() && skwExtDir.isDirectory()) {
                                msgHndl.showMsg(MsgType.INFO, "Instalando extensões...");

                                // Extensions are applied to the extracted EAR while it is still in
                                // the extraction folder, before it is moved into deployment.
                                SkWExtensionInstaller extensionInst = new SkWExtensionInstaller(extractEarFile, skwExtDir,
                                        server.getDataSource(), msgHndl, dbErrorHndl);

                                extensionInst.execute(true);
                            }
                        }

                        server.deploy(extractEarFile, DeployFileOperation.MOVE);
                        msgHndl.showMsg(MsgType.INFO, "Gravando informações de arquivos binários");

                        SystemBinaryInfo binInfo = new SystemBinaryInfo();

                        binInfo.setSkwVersion(pkg.getSkwVersion());
                        binInfo.setRevisionNumber(pkg.getSvnRevision());
                        binInfo.setBuildId(pkg.getHudsonBuildId());
                        binInfo.setBuildDate(pkg.getHudsonDate());

                        // The numeric version is recorded only for versions starting with "des".
                        if (pkg.getSkwVersion().startsWith("des")) {
                            binInfo.setSkwNumericVersion(pkg.getSkwNumericVersion());
                        }

                        // Auto-commit makes the binary info and last-version writes persist
                        // immediately. The connection is closed here because no later stage uses
                        // it.
                        connection.setAutoCommit(true);
                        EnvironmentUtil.setSkwBinaryInfo(connection, binInfo);
                        EnvironmentUtil.setUltimaVersaoSkw(connection, pkg.getSkwVersion());
                        EnvironmentUtil.close(connection);
                    } else {
                        msgHndl.showMsg(MsgType.INFO, "Pacote possui entry de binários mas não possui um EAR.");
                    }
                }

                // Libraries are copied only for JBoss servers into server/default/lib under the
                // server home. A failed copy is warned about and logged, and the remaining files
                // are still copied.
                if ((ServerType.JBoss == server.getType()) && pkg.contains(PkgEntry.Lib)) {
                    File[] libs = pkg.getExtractDir(PkgEntry.Lib).listFiles();
                    File libDir = new File(server.getHome(), "server/default/lib");

                    if (libs != null) {
                        for (File lib : libs) {
                            try {
                                FileUtil.copy(lib, new File(libDir, lib.getName()));
                            } catch (Exception e) {
                                msgHndl.showMsg(MsgType.WARN, "Erro ao copiar biblioteca: " + lib.getName());
                                msgHndl.showMsg(MsgType.LOG, "Erro ao copiar biblioteca", e);
                            }
                        }
                    }
                }
            } else {
                msgHndl.showMsg(MsgType.WARN, "Pacote de atualização não possui atualização de binários...");
            }

            // Reaching this point means no stage threw; onFinish runs only on this path and never
            // after Abort or Fail.
            status = UpdaterStatus.Sucess;
            msgHndl.showMsg(MsgType.INFO,
                    "\nO processo de atualização do sistema foi executado com sucesso!\n");
            if(onFinish != null)
                onFinish.run();
        } catch (SQLException sqlEx) {
            msgHndl.showMsg(MsgType.ERROR, sqlEx.getMessage(), sqlEx);
            status = UpdaterStatus.Fail;
        } catch (EnvironmentException ee) {
            msgHndl.showMsg(MsgType.ERROR, ee.getMessage(), ee);
            status = UpdaterStatus.Fail;
        } catch (AbortException ae) {
            msgHndl.showMsg(MsgType.ERROR, "Processo de atualização foi cancelado pelo usuário!");
            status = UpdaterStatus.Abort;
        } catch (Exception e) {
            status = UpdaterStatus.Fail;
            msgHndl.showMsg(MsgType.ERROR, "Falha no processo de atualização do sistema.", e);
        } finally {
            // The extraction folder is deleted on every outcome; a failure here is only warned
            // about and does not change status.
            try {
                if (pkg != null) {
                    pkg.clearUnzipPkgFolder();
                }
            } catch (Exception e) {
                msgHndl.showMsg(MsgType.WARN, "Não foi possivel deletar diretório temporário criado "
                        + "para o processo de atualização ");
            }

            // Every failure, whichever catch set it, rolls back what it left open.
            try {
                // A rollback happens only for Fail while the connection is still in manual-commit
                // mode, which in practice means a failure during the metadata stage; an Abort
                // leaves the transaction to the close below.
                if ((status == UpdaterStatus.Fail) && (connection != null) && !connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (Exception ignored) {
                msgHndl.showMsg(MsgType.ERROR,
                        "Processo de atualização falhou e não "
                                + "foi possível desfazer operações feitas no banco(rollback).",
                        ignored);
            }

            EnvironmentUtil.close(connection);
        }
    }

    /**
     * Builds one INFO message that describes the installed environment and the selected package,
     * then shows it. It reads from the main connection but does not change anything.
     */
    private void printEnvironmentInfo(Connection connection, DataSource mgeDs) throws Exception {
        StringBuilder info = new StringBuilder();

        info.append("Obtendo informações do ambiente de instalação...");

        // Cliente
        StringBuilder sqlEmp = new StringBuilder();

        sqlEmp.append(" SELECT ");
        sqlEmp.append(" \tNOMEFANTASIA, ");
        sqlEmp.append(" \tRAZAOSOCIAL ");
        sqlEmp.append(" FROM ");
        sqlEmp.append(" \tTSIEMP ");
        sqlEmp.append(" WHERE ");
        // Picks the company with the smallest positive CODEMP, which excludes code zero and
        // negative codes.
        sqlEmp.append(" \tCODEMP = (SELECT ");
        sqlEmp.append(" \t\t\t\tMIN (CODEMP) ");
        sqlEmp.append("               FROM ");
        sqlEmp.append("               \tTSIEMP ");
        sqlEmp.append("               WHERE ");
        sqlEmp.append("               \tCODEMP > 0 ");
        sqlEmp.append("              ) ");

        Statement st = null;
        ResultSet rs = null;

        try {
            st = connection.createStatement();
            rs = st.executeQuery(sqlEmp.toString());

            // When no company row exists, the client section is omitted entirely rather than
            // printed empty.
            if (rs.next()) {
                info.append("\n\nINFORMAÇÕES DO CLIENTE");
                info.append("\nEmpresa: ");
                info.append(rs.getString(1));
                info.append("\nRazão Social: ");
                info.append(rs.getString(2));
            }
        } finally {
            EnvironmentUtil.close(rs);
            EnvironmentUtil.close(st);
        }

        // Binários
        String binInfo = EnvironmentUtil.getMGEParamText(connection, "VERSAOSKWBIN");

        info.append("\n\nINFORMAÇÕES DA VERSÃO EM USO");
        info.append("\n");

        // A missing VERSAOSKWBIN parameter is reported as no installation info rather than printed
        // as null.
        if (binInfo == null) {
            info.append("Não há informaçoes de instalação do sistema");
        } else {
            info.append(binInfo);
        }

        // Oracle data sources are identified by user or schema, and other databases by database
        // name.
        if (mgeDs.isOracleType()) {
            info.append("\n\nUsuário da base de dados: ");
            info.append(mgeDs.getUser());
        } else {
            info.append("\n\nNomde da base de dados: ");
            info.append(mgeDs.getDatabaseName());
        }

        info.append("\nVersão dos scripts de banco de dados: ");
        info.append(EnvironmentUtil.getMGEParamField(connection, "VERSAOATUALDB", TSIPARField.INTEIRO));

        // Dicionário
        String ddInfo = EnvironmentUtil.getMGEParamText(connection, "VERSAOSKWBIN");

        info.append("\n\nDICIONÁRIO DE DADOS");
        info.append("\n");

        if (ddInfo == null) {
            info.append("Não há informações");
        } else {
            info.append(ddInfo);
        }

        // Pacote Atualizado
        info.append("\n\nINFORMAÇÕES DA VERSÃO SELECIONADA");
        info.append("\nVersão: ");
        info.append(pkg.skwVersion);

        if (pkg.isDevVersion()) {
            info.append(" (");
            info.append(pkg.getSkwNumericVersion());
            info.append(")");
        }

        // Build id, build date, revision, required scripts and required Java are printed only when
        // positive or non-null, so unset package metadata produces no line.
        if (pkg.getHudsonBuildId() > 0) {
            info.append("\nID da compilação: ");
            info.append(pkg.getHudsonBuildId());
        }

        if (pkg.getHudsonDate() != null) {
            info.append("\nDt da compilação: ");
            info.append(EnvironmentUtil.getStdDateFormat().format(pkg.getHudsonDate()));
        }

        if (pkg.getSvnRevision() > 0) {
            info.append("\nNúmero da revisão: ");
            info.append(pkg.getSvnRevision());
        }

        if (pkg.getMgeScriptRequired() > 0) {
            info.append("\nScripts requeridos: ");
            info.append(pkg.getMgeScriptRequired());
        }

        if (pkg.getJavaRequiredVersion() != null) {
            info.append("\nJava (JDK) requerido: ");
            info.append(pkg.getJavaRequiredVersion());
        }

        info.append("\n\n");

        msgHndl.showMsg(MsgType.INFO, info.toString());
    }

    /**
     * Only sets the flag; work in progress is not interrupted, and the effect comes at the next
     * checkUserAbort call in run().
     */
    public void cancel() {
        synchronized (MONITOR_ABORT) {
            this.abort = true;
        }
    }

    /**
     * Throws on every call once cancel() has run, invoking onAbort each time before the exception.
     */
    public void checkUserAbort() throws AbortException {
        synchronized (MONITOR_ABORT) {
            if (abort) {
                if (onAbort != null) {
                    onAbort.run();
                }

                throw new AbortException("Processo de atualização abortado pelo usuário!");
            }
        }
    }

    public void setOnAbortAction(Runnable action) {
        this.onAbort = action;
    }
    
    public void setOnFinish(Runnable action) {
        this.onFinish = action;
    }

    /**
     * Lets callers reject a package before extraction; returning false makes run() end with Abort
     * without any message.
     */
    public static interface PkgValidation {
        public boolean isValid(Pkg pkg);
    }

    public void setPkgValidation(PkgValidation pkgValidation) {
        this.pkgValidation = pkgValidation;
    }
}
