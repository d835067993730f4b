/*
 * Rebuilds the deployed EAR so that it carries the signed extension packages (".ext" files) found
 * in a directory, and applies each extension's database scripts and data-dictionary metadata in
 * one JDBC transaction. execute reads the EAR's package properties, developer keys and blacklist,
 * then filters the extensions by blacklist, minimum platform version and signature. It copies the
 * EAR into a temporary zip without the content of previously installed extensions, and adds each
 * accepted extension's ejb/web/lib entries under its id, along with matching application.xml
 * modules. It then runs the SQL and dictionary import and writes license properties on the
 * imported controls. Last, it writes installed-extensions.xml and application.xml, commits, and
 * swaps the temporary zip in for the EAR.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.pkgextension.metadata.ObsoleteDDController;
import br.com.meldaria.skw.environment.pkgextension.metadata.QueryManager;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.MsgHandler.MsgType;
import br.com.meldaria.skw.environment.upd.Pkg;
import br.com.meldaria.skw.environment.upd.PkgProperties;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner.UpdateMode;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.SkwVersion;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Holds the run's inputs, all set once by the constructor. execute is the only entry point and
 * does all the work in one call.
 */
public class SkWExtensionInstaller {
    /**
     * Names of the control properties written for each imported control: the license module number
     * and the comma-joined optional numbers.
     */
    private static final String MODULE_NAME = "MI_S4W8LB";
    private static final String OPTIONAL_NAME = "OI_S4W8LB";

    /**
     * Formats the install-datetime attribute stamped on each installed extension's element.
     */
    public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Directory where the rebuilt EAR is assembled before it replaces the original.
     */
    private static File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
    /**
     * Copy buffer shared by every putEntry call; 1024 bytes are moved per read.
     */
    private static byte[] BUF = new byte[1024];

    private File earFile;
    private File extensionsDir;
    private MsgHandler msgHndl;
    private DBErrorHandler dbErrorHndl;
    private DataSource ds;

    /**
     * earFile may be null; execute then reports an error after the directory scan and installs
     * nothing.
     */
    public SkWExtensionInstaller(File earFile, File extensionsDir, DataSource ds, MsgHandler msgHndl, DBErrorHandler dbErrorHndl) {
        this.earFile = earFile;
        this.extensionsDir = extensionsDir;
        this.ds = ds;
        this.msgHndl = msgHndl;
        this.dbErrorHndl = dbErrorHndl;
    }

    /**
     * pkgInstall only silences the "loading", "directory empty" and "nothing to install" INFO
     * messages. All other messages are shown either way.
     */
    public void execute(boolean pkgInstall) throws Exception {
        StringBuilder msgBuild = new StringBuilder();
        long time = System.currentTimeMillis();
        ZipFile ear = null;
        FileInputStream destIn = null;
        ZipOutputStream zos = null;
        File earExtMount = null;
        ZipFile extZip = null;

        Connection conn = null;
        QueryManager qm = null;
        Document docEarExtensions = null;
        try {
            conn = this.ds.getConnection();
            // Everything up to the commit at the end runs in one transaction. The finally block
            // rolls back, so any early return discards the database work, including the obsolete
            // marking below.
            conn.setAutoCommit(false);

            qm = new QueryManager(conn);

            // Marks the whole data dictionary as obsolete inside the transaction. It pairs with
            // deleteObsoletes, which runs only on the empty-directory path and after a full
            // install.
            ObsoleteDDController.markAllAsObsolete(conn);

            if (!pkgInstall) {
                this.msgHndl.showMsg(MsgType.INFO, "Carregando extensões...");
            }
            // Only files whose names end in ".ext" count; a null result (directory missing or
            // unreadable) is handled like an empty one.
            File[] dirExtensions = this.extensionsDir.listFiles(new FileFilter() { public boolean accept(File file) { return file.getName().endsWith(".ext"); }});
            if ((dirExtensions == null) || (dirExtensions.length == 0)) {
                if (!pkgInstall) {
                    this.msgHndl.showMsg(MsgType.INFO, "O diretório de extensões está vazio!\n");
                }

                // With no extensions, the obsolete dictionary entries are deleted and committed,
                // while the EAR is left untouched.
                ObsoleteDDController.deleteObsoletes(this.msgHndl, conn);
                conn.commit();
                return;
            }
            // Sorting by path fixes the order in which extensions are validated and installed.
            Arrays.sort(dirExtensions);
            // Returning here skips the commit, so the finally rollback undoes the obsolete
            // marking.
            if (this.earFile == null) {
                this.msgHndl.showMsg(MsgType.ERROR, "Extensões NÃO FORAM instaladas pois não encontramos uma instalação do sistema!\n");
                return;
            }
            ear = new ZipFile(this.earFile);

            ZipEntry pkgPropZE = ear.getEntry("META-INF/pkg.properties");

            if (pkgPropZE == null) {
                this.msgHndl.showMsg(MsgType.WARN, "Não foi possível verificar a versão do sistema. Isso impede que as extensões sejam instaladas.");
                return;
            }


            // A missing or unreadable pkg.properties stops the run, because the version check and
            // the trunk flag below come from it.
            PkgProperties pkgProperties = new PkgProperties();
            InputStream pkgPropIS = null;
            try {
                pkgPropIS = ear.getInputStream(pkgPropZE);
                pkgProperties.loadPkgProperties(pkgPropIS);
            } catch (Exception e) {
                this.msgHndl.showMsg(MsgType.WARN, "Erro ao efetuar leitura do 'pkg.properties'");
                return;
            } finally {
                EnvironmentUtil.close(pkgPropIS);
            }

            // The Jiva package profile refuses extensions outright.
            if (pkgProperties.getPkgProfile() == Pkg.PkgProfile.Jiva) {
                this.msgHndl.showMsg(MsgType.INFO, "Não é permitido instalar extensões no  Jiva-W");
                return;
            }

            // This EAR entry is a properties file whose keys are MD5 hex digests of vendor ids and
            // whose values are the salts used to verify signatures. Without it no extension can be
            // checked, so the run stops.
            ZipEntry entryPropDevs = ear.getEntry("META-INF/oimp07dphbr09slrf1822bcpi");
            if (entryPropDevs == null) {
                this.msgHndl.showMsg(MsgType.WARN, "[OIMP-07] Pacote não suporta instalação de extensões!");
                return;
            }

            Properties extDevelopersKeys = new Properties();
            InputStream devsIn = null;
            try {
                devsIn = ear.getInputStream(entryPropDevs);
                extDevelopersKeys.load(devsIn);
            } finally {
                EnvironmentUtil.close(devsIn);
            }
            // If the blacklist cannot be loaded from the EAR, the run stops.
            SkwExtBlackList listaNegativa = new SkwExtBlackList();
            try {
                listaNegativa.load(ear);
            } catch (Exception ignored) {
                this.msgHndl.showMsg(MsgType.WARN, "[BL4CKL157] Pacote não suporta instalação de extensões!");
                return;
            }
            Document docAppXml = null;
            InputStream inAppXml = null;
            SAXBuilder sax = new SAXBuilder();
            // ZipFile.getInputStream looks entries up by name, so a fresh ZipEntry carrying only
            // the name is enough here. The same ZipEntry object is reused when the rebuilt
            // application.xml is written.
            ZipEntry entryAppXml = new ZipEntry("META-INF/application.xml");
            try {
                inAppXml = ear.getInputStream(entryAppXml);
                docAppXml = sax.build(inAppXml);
            } finally {
                EnvironmentUtil.close(inAppXml);
            }
            ZipEntry entryEarExtensionsXml = new ZipEntry("META-INF/installed-extensions.xml");
            InputStream instExtIn = null;
            docEarExtensions = null;
            // Collects the ids of extensions recorded in the EAR from an earlier run. Their
            // modules, comments and zip entries are stripped so they can be rebuilt from the
            // current directory contents.
            Set<String> installedExtensions = new HashSet();
            try {
                instExtIn = ear.getInputStream(entryEarExtensionsXml);
                // getInputStream returns null when the entry is absent, which is how a first-time
                // install is detected.
                if (instExtIn != null) {
                    docEarExtensions = sax.build(instExtIn);
                    List<Element> extList = docEarExtensions.getRootElement().getChildren("extension");
                    for (Element extensionElem : extList) {
                        SkWExtensionsDescriptor ext = SkWExtensionsDescriptor.load(extensionElem);
                        installedExtensions.add(ext.getId());
                    }
                    // Removes the modules and comments that an earlier run added for these ids,
                    // before new ones are appended.
                    clearExtensionInApplicationXML(installedExtensions, docAppXml);
                } else {
                    // With no earlier record, starts an empty installed-extensions document that
                    // the current extensions are appended to.
                    docEarExtensions = new Document();
                    docEarExtensions.setRootElement(new Element("installed-extensions"));
                }
            } finally {
                if (instExtIn != null) {
                    instExtIn.close();
                }
            }
            // Keyed by File, so iteration follows the same path order as the sorted directory
            // listing.
            TreeMap<File, SkWExtensionsDescriptor> ext4Install = new TreeMap();
            for (File extFile : dirExtensions) {
                SkWExtensionsDescriptor extDescriptor = null;
                try {
                    // A descriptor that fails to load only skips that file; the other extensions
                    // are still considered.
                    extDescriptor = SkWExtensionsDescriptor.load(extFile);
                } catch (Exception e) {
                    this.msgHndl.showMsg(MsgType.WARN,
                            "Arquivo de extensão corrompido: " + extFile.getName());
                    continue;
                }
                // Blacklisted vendor/id pairs are logged and skipped without stopping the run.
                if (listaNegativa.isBlocked(extDescriptor.getVendorId(), extDescriptor.getId())) {
                    msgBuild.setLength(0);
                    msgBuild.append("A extensão '");
                    msgBuild.append(extDescriptor.getId());
                    msgBuild.append("' não será mais instalada.");
                    this.msgHndl.showMsg(MsgType.LOG, msgBuild.toString());
                } else {
                    // Trunk builds skip the platform-version check.
                    if (!pkgProperties.isTrunk()) {
                        SkwVersion skwVersExtRequired = null;
                        try {
                            skwVersExtRequired = new SkwVersion(extDescriptor.getPlatformMinVersion());
                            SkwVersion skwVersion = new SkwVersion(pkgProperties.getSkwVersion());

                            // When compareTo ranks the system version below the extension's
                            // minimum, the whole run stops here instead of just skipping that
                            // extension. No temporary EAR exists yet, and the database work is
                            // rolled back.
                            if (skwVersion.compareTo(skwVersExtRequired) < 0) {
                                msgBuild.setLength(0);
                                msgBuild.append("O sistema está na versão ");
                                msgBuild.append(pkgProperties.getSkwVersion());
                                msgBuild.append(" e a extensão '");
                                msgBuild.append(extDescriptor.getId());
                                msgBuild.append("' requer que o sistema esteja pelo menos na versão ");
                                msgBuild.append(extDescriptor.getPlatformMinVersion());
                                this.msgHndl.showMsg(MsgType.WARN, msgBuild.toString());
                                return;
                            }
                        } catch (Exception e) {
                            StringBuilder err = new StringBuilder();
                            err.append("Erro ao comparar a versão do sistema (valor: '");
                            err.append(pkgProperties.getSkwVersion());
                            err.append("') com a versão requerida pela extensão (valor: '");
                            err.append(extDescriptor.getPlatformMinVersion());
                            err.append("'). Provavelmente a extensão está corrompida ou a versão exigida pela extensão está incorreta!");
                            this.msgHndl.showMsg(MsgType.ERROR, err.toString());
                            return;
                        }
                    }

                    // The salt is looked up under the MD5 hex of the vendor id's string form. For
                    // vendor id 42, the key is md5Hex("42").
                    String salt = extDevelopersKeys.getProperty(DigestUtils.md5Hex(extDescriptor.getVendorId().toString()));
                    if (salt == null) {
                        msgBuild.setLength(0);
                        msgBuild.append("A extensão \"");
                        msgBuild.append(extDescriptor.getId());
                        msgBuild.append("\" não será instalada.\n");
                        msgBuild.append("Não encontramos uma chave de desenvolvimentos para o fornecedor desta extensão!");
                        this.msgHndl.showMsg(MsgType.INFO, msgBuild.toString());
                    } else if (!extDescriptor.getSignature().equals(SkWExtensionUtils.generateKey(extFile, salt))) {
                        msgBuild.setLength(0);
                        msgBuild.append("A extensão \"");
                        msgBuild.append(extDescriptor.getId());
                        msgBuild.append("\" está com assinatura incorrreta!");
                        this.msgHndl.showMsg(MsgType.WARN, msgBuild.toString());
                    } else {
                        ext4Install.put(extFile, extDescriptor);
                    }
                }
            }
            // Returning before the temporary zip is created leaves the EAR unchanged; the finally
            // rollback discards the obsolete marking.
            if (ext4Install.isEmpty()) {
                if (!pkgInstall) {
                    this.msgHndl.showMsg(MsgType.INFO, "Não há extensões a serem instaladas!");
                }
                return;
            }
            // The timestamp in the file name is the same one stamped as install-datetime, so all
            // extensions in a run share it.
            earExtMount = new File(TMP_DIR, "earExt_" + time);
            zos = new ZipOutputStream(new FileOutputStream(earExtMount));
            // Copies the EAR's entries into the new zip. application.xml and
            // installed-extensions.xml are left out because rebuilt versions are written at the
            // end.
            Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) ear.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if ((!entryAppXml.getName().equals(entry.getName()))
                        && (!entryEarExtensionsXml.getName().equals(entry.getName()))) {

                    InputStream in = null;
                    try {
                        // entries of previously installed extensions are dropped and rebuilt below
                        boolean fromInstalledExt = false;
                        // The match is a plain prefix test on the id: with "fin" installed
                        // earlier, "fin/ejb/core.jar" is dropped, and so is any entry whose name
                        // merely begins with "fin".
                        for (String prefixExt : installedExtensions) {
                            if (entry.getName().startsWith(prefixExt)) {
                                fromInstalledExt = true;
                                break;
                            }
                        }
                        if (!fromInstalledExt) {
                            in = ear.getInputStream(entry);
                            // Only the name is carried over, so ZipOutputStream sets size, CRC and
                            // compression anew as the data is written.
                            putEntry(zos, new ZipEntry(entry.getName()), in);
                        }
                    } finally {
                        EnvironmentUtil.close(in);
                    }
                }
            }
            StringBuilder entryPath = new StringBuilder();
            for (File extFile : ext4Install.keySet()) {
                SkWExtensionsDescriptor extDescr = ext4Install.get(extFile);

                this.msgHndl.showMsg(MsgType.INFO, "  " + extDescr.getId());

                // This comment text contains the id, which lets clearExtensionInApplicationXML
                // find and remove it on a later run.
                docAppXml.getRootElement().addContent(new Comment("Extensao " + extDescr.getId()));

                // Kept in the method-level variable so that the finally block closes it if this
                // extension fails partway.
                extZip = new ZipFile(extFile);
                Enumeration<ZipEntry> extEntries = (Enumeration<ZipEntry>) extZip.entries();
                while (extEntries.hasMoreElements()) {
                    ZipEntry eFrom = extEntries.nextElement();
                    // extension.xml is not copied into the EAR; its root element is recorded in
                    // installed-extensions.xml instead.
                    if (eFrom.getName().equals("extension.xml")) {
                        InputStream extXmlIn = null;
                        try {
                            extXmlIn = extZip.getInputStream(eFrom);
                            Element extElem = sax.build(extXmlIn).getRootElement();
                            extElem.setAttribute("install-datetime", this.DATE_FORMAT.format(Long.valueOf(time)));
                            // detach is needed because JDOM refuses to add an element that still
                            // belongs to its parsed document.
                            docEarExtensions.getRootElement().addContent(extElem.detach());

                            extXmlIn.close();
                        } finally {
                            EnvironmentUtil.close(extXmlIn);
                        }
                    } else if ((eFrom.getName().startsWith("ejb")) || (eFrom.getName().startsWith("web")) || (eFrom.getName().startsWith("lib"))) {
                        entryPath.setLength(0);
                        entryPath.append(extDescr.getId()).append("/").append(eFrom.getName());

                        InputStream extIn = null;
                        try {
                            extIn = extZip.getInputStream(eFrom);
                            putEntry(zos, new ZipEntry(entryPath.toString()), extIn);
                        } finally {
                            EnvironmentUtil.close(extIn);
                        }
                        // Directory entries are copied but get no application.xml module.
                        if (!eFrom.isDirectory()) {
                            updateAppXmlModule(docAppXml.getRootElement(), extDescr.getId(), entryPath.toString());
                        }
                    }
                }
                InputStream sqlIn = null;
                InputStream ddIn = null;
                try {
                    // Picks the script for the database type; getInputStream returns null when the
                    // extension ships no script for it.
                    if (this.ds.isOracleType()) {
                        sqlIn = extZip.getInputStream(new ZipEntry("dbscripts/oracle.sql"));
                    } else {
                        sqlIn = extZip.getInputStream(new ZipEntry("dbscripts/mssqlserver.sql"));
                    }
                    if (sqlIn != null) {
                        List<DBScript> scripts = SkWExtScriptParser.parse(sqlIn, this.ds.isOracleType());
                        ScriptRunner scrRun = new ScriptRunner(this.ds, null, this.msgHndl, this.dbErrorHndl);
                        scrRun.setUpdateMode(UpdateMode.Extension);
                        scrRun.executeDBScripts(scripts, conn);
                        // Re-asserts manual commit after the script runner, so the remaining
                        // statements stay in this connection's transaction until the final commit.
                        conn.setAutoCommit(false);
                    } else {
                        msgBuild.setLength(0);
                        msgBuild.append("A extensão \"");
                        msgBuild.append(extDescr.getId());
                        msgBuild.append("\" não possui scripts!");
                        this.msgHndl.showMsg(MsgType.LOG, msgBuild.toString());
                    }
                    // Imports the extension's data-dictionary metadata on the same connection, so
                    // it commits or rolls back together with the scripts.
                    ddIn = extZip.getInputStream(new ZipEntry("datadictionary/metadata.xml"));
                    if (ddIn != null) {
                        DataDictionaryTransporter ddExp = new DataDictionaryTransporter();
                        ddExp.loadFromStream(ddIn);

                        ddExp.saveToDataBase(conn);

                        // Each entry of getNuControleMap pairs a control name with the control
                        // number assigned on import; license properties are written for each one.
                        for (String nomeControle : ddExp.getNuControleMap().keySet()) {
                            // The extension's default license module applies unless a license
                            // resource for this control names its own module.
                            BigDecimal module = extDescr.getDefaultModuleLicense();
                            BigDecimal nuControle = ddExp.getNuControleMap().get(nomeControle);
                            // This changes CONTROLE from 'X' to 'Z' on this control's TRDPCO rows
                            // named by the two property names, so the updates below match them.
                            updateControlsToMeldariaModuleId(conn, nuControle);
                            LicenseResource licRsrc = null;
                            if (extDescr.getLicenseResource().containsKey(nomeControle)) {
                                licRsrc = extDescr.getLicenseResource().get(nomeControle);
                                if (licRsrc.getModule() != null) {
                                    module = licRsrc.getModule();
                                }
                            }
                            // With no module from either source, the control gets no license
                            // properties, including no optionals.
                            if (module == null) {
                                continue;
                            }
                            // Upsert: the property is updated if it already exists for the
                            // control, otherwise inserted.
                            if (qm.existsControlProperty(nuControle, MODULE_NAME)) {
                                qm.updateControlProperty(nuControle, MODULE_NAME, module.toString());
                            } else {
                                qm.insertControlProperty(nuControle, MODULE_NAME, module.toString());
                            }
                            if ((licRsrc != null) && (!licRsrc.getOptionals().isEmpty())) {
                                // Joins the optional numbers with commas; optionals {3, 7} give
                                // "3,7".
                                StringBuilder opcoes = new StringBuilder();
                                Iterator<BigDecimal> iteOpc = licRsrc.getOptionals().iterator();
                                while (iteOpc.hasNext()) {
                                    opcoes.append(iteOpc.next());
                                    if (iteOpc.hasNext()) {
                                        opcoes.append(",");
                                    }
                                }
                                if (qm.existsControlProperty(nuControle, OPTIONAL_NAME)) {
                                    qm.updateControlProperty(nuControle, OPTIONAL_NAME, opcoes.toString());
                                } else {
                                    qm.insertControlProperty(nuControle, OPTIONAL_NAME, opcoes.toString());
                                }
                            }
                        }
                    }
                } finally {
                    EnvironmentUtil.close(sqlIn);
                    EnvironmentUtil.close(ddIn);
                }
                // Closes each extension's zip before the next is opened.
                EnvironmentUtil.close(extZip);
            }
            // Pretty printing with ISO-8859-1 declared. The bytes below are encoded with the same
            // charset, so the XML declaration matches the stored content.
            Format format = Format.getPrettyFormat();
            format.setEncoding("ISO-8859-1");
            XMLOutputter xOut = new XMLOutputter(format);

            ByteArrayInputStream bais = null;
            try {
                StringWriter sw = new StringWriter();
                xOut.output(docEarExtensions, sw);
                sw.flush();
                bais = new ByteArrayInputStream(sw.toString().getBytes(format.getEncoding()));

                // Written with a fresh entry named like the original, which was skipped during the
                // copy.
                putEntry(zos, new ZipEntry(entryEarExtensionsXml.getName()), bais);
            } finally {
                EnvironmentUtil.close(bais);
            }
            try {
                StringWriter sw = new StringWriter();
                xOut.output(docAppXml, sw);
                sw.flush();
                bais = new ByteArrayInputStream(sw.toString().getBytes(format.getEncoding()));

                putEntry(zos, entryAppXml, bais);
            } finally {
                EnvironmentUtil.close(bais);
            }

            // Deletes the dictionary entries that are still marked obsolete, then commits
            // everything. The temporary zip stays open until finally closes it.
            ObsoleteDDController.deleteObsoletes(this.msgHndl, conn);

            conn.commit();
        } catch (Exception e) {
            // The stream is closed before the partial temporary EAR is deleted, and the original
            // exception is rethrown after the rollback.
            if ((earExtMount != null) && (earExtMount.exists())) {
                EnvironmentUtil.close(zos);
                earExtMount.delete();
            }

            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception localException) {
                }
            }
            throw e;
        } finally {
            // qm is non-null only once a connection exists. The rollback here affects nothing
            // after a commit, but it discards work on every early-return path. Auto-commit is
            // restored before the connection is closed.
            if (qm != null) {
                conn.rollback();
                conn.setAutoCommit(true);
                qm.closePreparedStatements();
            }
            EnvironmentUtil.close(conn);
            EnvironmentUtil.close(zos);
            EnvironmentUtil.close(ear);
            EnvironmentUtil.close(destIn);
            EnvironmentUtil.close(extZip);
        }
        // Reached only after a commit; every early return happens inside the try. The original EAR
        // must be deleted before the rebuilt one can take its place.
        if (this.earFile.exists()) {
            if (!this.earFile.delete()) {
                throw new IllegalStateException("Não foi possível deletar o EAR da pasta deploy para copiar a EAR montado com as extensões!\nVerifique as perimissões de acesso ao arquivo: " + this.earFile.getAbsolutePath());
            }
            // Renaming can fail, for example across file systems, so the file is copied instead
            // and the temporary file removed, with only a warning if that removal fails.
            if (!earExtMount.renameTo(this.earFile)) {
                FileUtil.copy(earExtMount, this.earFile);

                if (!earExtMount.delete()) {
                    msgBuild.setLength(0);
                    msgBuild.append("Arquivo temporário não foi deletado: \"");
                    msgBuild.append(earExtMount.getAbsolutePath());
                    msgBuild.append("\" !");
                    this.msgHndl.showMsg(MsgType.WARN, msgBuild.toString());
                }
            }
            this.msgHndl.showMsg(MsgType.INFO, "Extensões instaladas com sucesso!");
        } else {
            this.msgHndl.showMsg(MsgType.ERROR, "Extensões instaladas com sucesso!");
        }
    }

    /**
     * Maps an extension path to an application.xml module: "<id>/ejb/..." gives an ejb element,
     * "<id>/lib/..." a java element, and anything else a web element with a web-uri. Each is built
     * with XMLUtils.addContentElement and appended to the root.
     */
    private static void updateAppXmlModule(Element earAppXml, String descriptorID, String path) throws Exception {
        Element module = new Element("module");
        if (path.startsWith(descriptorID + "/ejb/")) {
            XMLUtils.addContentElement(module, "ejb", path);
        } else if (path.startsWith(descriptorID + "/lib/")) {
            XMLUtils.addContentElement(module, "java", path);
        } else {
            Element webElem = new Element("web");
            XMLUtils.addContentElement(webElem, "web-uri", path);
            module.addContent(webElem);
        }
        earAppXml.addContent(module);
    }

    /**
     * Streams the input into the entry until read returns no more bytes. The input stream is not
     * closed here; each caller closes it.
     */
    private static void putEntry(ZipOutputStream zos, ZipEntry entry, InputStream in) throws Exception {
        zos.putNextEntry(entry);
        int length;
        while ((length = in.read(BUF)) > 0) {
            zos.write(BUF, 0, length);
        }
        zos.flush();
        zos.closeEntry();
    }

    /**
     * This updates only the control's rows whose NOME is one of the two property names used by this class.
     */
    private static void updateControlsToMeldariaModuleId(Connection connection, BigDecimal nuControle) throws SQLException {
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append("\tTRDPCO");
            sql.append(" SET ");
            sql.append("\tCONTROLE = 'Z' ");
            sql.append(" WHERE ");
            sql.append(" \tCONTROLE = 'X' ");
            sql.append(" \tAND (NOME = ? OR NOME = ?) ");
            sql.append(" \tAND NUCONTROLE = ? ");

            // All values are bound as parameters. For control 10, only rows with NUCONTROLE 10 and
            // CONTROLE 'X' change.
            ps = connection.prepareStatement(sql.toString());
            ps.setString(1, MODULE_NAME);
            ps.setString(2, OPTIONAL_NAME);
            ps.setBigDecimal(3, nuControle);

            ps.executeUpdate();
        } finally {
            EnvironmentUtil.close(ps);
        }
    }

    /**
     * Removes two kinds of root children: module elements whose path starts with an installed id,
     * and comments whose text contains one. These are the forms execute adds, "<id>/..." paths and
     * "Extensao <id>" comments.
     */
    private static void clearExtensionInApplicationXML(final Set<String> installedIds, Document applicationXml) {
        Element root = applicationXml.getRootElement();
        root.removeContent(new Filter() {
            public boolean matches(Object object) {
                if ((object instanceof Element)) {
                    Element module = (Element) object;
                    if (!module.getName().equals("module")) {
                        return false;
                    }
                    // Assumes every module has at least one child, and that a web child has its
                    // web-uri first; a module without children makes get(0) throw.
                    Element child = (Element) module.getChildren().get(0);
                    String path = null;
                    if ("web".equals(child.getName())) {
                        path = ((Element) child.getChildren().get(0)).getText();
                    } else {
                        path = child.getText();
                    }
                    if (path != null) {
                        for (String extensionId : installedIds) {
                            if (path.startsWith(extensionId)) {
                                return true;
                            }
                        }
                    }
                }
                // Non-module elements and other content types fall through to false and are kept.
                if ((object instanceof Comment)) {
                    String text = ((Comment) object).getText();
                    for (String extensionId : installedIds) {
                        if (text.contains(extensionId)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Standalone routine outside the install flow. It loads a properties file from a fixed path,
     * prints the value stored under the MD5 hex of a constant, and then prints the MD5 hex of
     * another constant.
     */
    public static void main(String[] args) throws Exception {
        File f = new File("D:\\temp\\usuario\\agoravai.txt");
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            Properties p = new Properties();
            p.load(in);
            String salt = p.getProperty(DigestUtils.md5Hex("647"));
            System.out.println(salt);

            System.out.println(DigestUtils.md5Hex("f7ab1a4ef23522d005f79bf2d5499cbc"));
        } finally {
            EnvironmentUtil.close(in);
        }
    }
}
