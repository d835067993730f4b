/*
 * Wraps one update package archive. The file constructor checks the file, reads
 * info/pkg.properties through the inherited loadPkgProperties and records which known folders the
 * archive holds, all before anything is unpacked. extract then unpacks the whole archive into a
 * temporary folder beside it. getExtractDir resolves each PkgEntry inside that folder, so its
 * result exists on disk only after extract. asXml serialises the loaded properties and file data
 * into a pkg element.
 */
package br.com.meldaria.skw.environment.upd;

import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.exception.EnvironmentException;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;

/******************************************
 * This purpose of class is to deal with   *
 * the package itself updating logic       *
 *                                         *
 *                                         *
 *                                         *
 *                                         *
 ******************************************/

public class Pkg extends PkgProperties {

    /**
     * Profile named in the pkgProfile property; PkgProperties maps that text to a value ignoring
     * case.
     */
    public static enum PkgProfile {
        Meldaria,
        Jiva
    }

    protected static final String DESCRICAO_PKGPATCH_SUFIX = "PKGPATCH:";
    public static final String INFO = "info";

    /**
     * Temporary extraction target, named once in the file constructor; extract and
     * clearUnzipPkgFolder both act on it.
     */
    private File unzipPkgFolder;
    protected File pkgFile;
    /**
     * Reported as fileSize by asXml; the constructors here leave it at 0.
     */
    protected long pkgSize;
    protected String pkgFileName;
    protected String pkgUrl;
    /**
     * True when the archive has no bin directory entry; set by the file constructor.
     */
    protected boolean onlyDbUpdate;
    /**
     * PkgEntry values whose path appeared as a directory entry in the archive; filled once by the
     * file constructor.
     */
    private Set<PkgEntry> resumeContent;


    /**
     * Known locations inside a package. Each path is relative both to the archive root and to the
     * extraction folder, and it is also the lookup key when the constructor scans directory
     * entries. InfoProperties names a file rather than a folder, so that scan does not add it.
     */
    public static enum PkgEntry {
        Bin("Instalação/Atualização do sistema", "bin"),
        Deployments("Instalação/Atualização do sistema", "bin/default/deploy"),
        Lib("Instalação/Atualização do sistema", "bin/default/lib"),
        Metadata("Dicionário de Dados", "metadata"),
        DBUpdates("Scripts de Banco de Dados", "db_update"),
        InfoProperties("Informações", "info/pkg.properties"),
        WPM("Web Package Manager", "wpm");

        private String description;
        private String path;

        private PkgEntry(String description, String path) {
            this.description = description;
            this.path = path;
        }

        public String getDescription() {
            return description;
        }

        public String getPath() {
            return path;
        }

    }

    /**
     * Leaves archive-derived fields unset, including resumeContent and unzipPkgFolder, for
     * subclasses to populate.
     */
    protected Pkg() {
    }

    public long getPkgSize() {
        return pkgSize;
    }

    public String getPkgFileName() {
        return pkgFileName;
    }

    public String getPkgUrl() {
        return pkgUrl;
    }

    public boolean isOnlyDbUpdate() {
        return onlyDbUpdate;
    }

    /**
     * Clears any earlier extraction before unpacking, so stale files do not mix with this
     * archive's content. Any failure, including a corrupt zip, surfaces as EnvironmentException
     * with the cause attached, and the zip is closed in every case.
     */
    public void extract() throws EnvironmentException {
        ZipFile zip = null;
        try {
            zip = new ZipFile(pkgFile);
            clearUnzipPkgFolder();
            FileUtil.unzip(zip, unzipPkgFolder);
        } catch (Exception e) {
            EnvironmentException ae = new EnvironmentException("Erro ao tentar extrair o conteúdo do pacote de atualização, por favor verifique espaço e permissão de escrita no disco");
            ae.initCause(e);
            throw ae;
        } finally {
            EnvironmentUtil.close(zip);
        }
    }

    /**
     * Builds a pkg element from the loaded properties. As a side effect it caches pkgFile's name
     * into pkgFileName when that is still null. skwNumericVersion and pkgUrl are added only when
     * non-null.
     */
    public Element asXml() throws Exception {
        Element elem = new Element("pkg");
        XMLUtils.addContentElement(elem, "skwVersionFull", skwVersion);
        if (skwNumericVersion != null)
            XMLUtils.addContentElement(elem, "skwNumericVersion", skwNumericVersion);
        XMLUtils.addContentElement(elem, "mgeScriptRequired", mgeScriptRequired);
        XMLUtils.addContentElement(elem, "pkgmanRequiredVersion", pkgManRequiredMinVersion);
        XMLUtils.addContentElement(elem, "wpmRequiredVersion", wpmRequiredVersion);
        XMLUtils.addContentElement(elem, "javaRequiredVersion", javaRequiredVersion);
        XMLUtils.addContentElement(elem, "jbossRequiredVersion", jbossRequiredVersion);
        XMLUtils.addContentElement(elem, "fileSize", pkgSize);
        if (pkgFileName == null && pkgFile != null)
            pkgFileName = pkgFile.getName();
        XMLUtils.addContentElement(elem, "fileName", pkgFileName);
        XMLUtils.addContentElement(elem, "svnRevision", svnRevision);
        XMLUtils.addContentElement(elem, "hudsonBuildId", hudsonBuildId);
        XMLUtils.addContentElement(elem, "pkgDescription", pkgDescription);

        // hudsonDate was parsed with the Hudson format in loadPkgProperties and is rendered here
        // with the standard format.
        String formatedDate = EnvironmentUtil.getStdDateFormat().format(hudsonDate);
        XMLUtils.addContentElement(elem, "formatedDate", formatedDate);

        if (pkgUrl != null)
            XMLUtils.addContentElement(elem, "pkgUrl", pkgUrl);

        return elem;
    }


    /**
     * Fails fast with IllegalStateException when the file is absent. It then names the temporary
     * folder beside the file from the file name with dots replaced, the current HHmmss time and a
     * tmp suffix; for example, pkg_1.zip at 14:03:09 gives pkg_1_zip140309tmp.
     */
    public Pkg(File pkgFile) throws Exception {
        if (!pkgFile.exists())
            throw new IllegalStateException("Arquivo de atualização não encontrado: " + pkgFile.getAbsolutePath());
        this.pkgFile = pkgFile;

        StringBuilder unziDirName = new StringBuilder();
        unziDirName.append(pkgFile.getName().replace(".", "_"));
        unziDirName.append(new SimpleDateFormat("HHmmss").format(System.currentTimeMillis()));
        unziDirName.append("tmp");
        unzipPkgFolder = new File(pkgFile.getParent(), unziDirName.toString());

        // so precisamos do arquivo properties
        ZipFile zipFile = new ZipFile(pkgFile);
        InputStream inProp = null;
        // From here on any error is rewrapped as AbortException with the cause attached. Opening
        // the zip just above sits outside this try, so a failure there propagates as is.
        try {

            // Reverse lookup from archive path to PkgEntry, used to match directory entries.
            Map<String, PkgEntry> validsPaths = new HashMap<String, PkgEntry>();
            for (PkgEntry pkgEntry : PkgEntry.values()) {
                validsPaths.put(pkgEntry.path, pkgEntry);
            }

            resumeContent = new HashSet<PkgEntry>();
            ZipEntry propEntry = zipFile.getEntry(PkgEntry.InfoProperties.getPath());
            ZipEntry entry;
            String name;

            Enumeration<? extends ZipEntry> ite = zipFile.entries();
            while (ite.hasMoreElements()) {
                entry = ite.nextElement();
                name = entry.getName();
                // Only directory entries count. A nested path such as bin/default/lib matches only
                // if the archive stores that directory explicitly.
                if (entry.isDirectory()) {
                    if (name.endsWith("/")) {
                        // Zip directory names end with a slash, so bin/ becomes bin and can match
                        // the enum paths.
                        name = name.substring(0, name.lastIndexOf("/"));
                    }
                    if (validsPaths.containsKey(name)) {
                        resumeContent.add(validsPaths.get(name));
                    }
                }
            }

            // Derived from Bin alone, so an archive holding just db_update and metadata counts as
            // a database-only update.
            onlyDbUpdate = !resumeContent.contains(PkgEntry.Bin);

            // extrair e fechar o stream
            inProp = zipFile.getInputStream(propEntry);

            // Fills the inherited PkgProperties fields; a parse failure there rejects the whole
            // package as invalid.
            loadPkgProperties(inProp);

        } catch (Exception e) {
            AbortException ae = new AbortException(new StringBuilder().append("Erro! O arquivo \"")
                                                                      .append(pkgFile.getName())
                                                                      .append("\" não") .append(" parecer um pacote de instalação válido ou está corrompido.\n")
                                                                      .append(" Por favor efetue o download novamente.")
                                                                      .toString());
            ae.initCause(e);
            throw ae;
        } finally {
            EnvironmentUtil.close(inProp);
            EnvironmentUtil.close(zipFile);
        }
    }

    /**
     * Deletes the extraction folder through FileUtil; extract calls it before every unpack.
     */
    public void clearUnzipPkgFolder() {
        FileUtil.delete(unzipPkgFolder);
    }

    public boolean contains(PkgEntry pkgEntry) {
        return resumeContent.contains(pkgEntry);
    }

    /**
     * A null version, or any version starting with des, counts as development, e.g. des-1.0.
     * loadPkgProperties defaults a missing version to an empty string, which does not count.
     */
    public boolean isDevVersion() {
        return (skwVersion == null || skwVersion.startsWith("des"));

    }

    /**
     * Resolves an entry below the extraction folder, e.g. Lib gives the folder plus
     * bin/default/lib; the file exists only after extract.
     */
    public File getExtractDir(PkgEntry entry) {
        return new File(unzipPkgFolder, entry.getPath());
    }

    public File getPkgFile() {
        return pkgFile;
    }

    /**
     * Returns the live set, so changes made by a caller also change what contains reports.
     */
    public Set<PkgEntry> getResumeContent() {
        return resumeContent;
    }


    public static void main(String[] args) throws Exception {
    }

}
