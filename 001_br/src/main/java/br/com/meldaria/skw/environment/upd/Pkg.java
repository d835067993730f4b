/*
 * Represents an update package zip. The constructor reads info/pkg.properties into version and
 * requirement fields and records which known folders exist in the archive, opening and closing the
 * zip itself. extract later reopens the archive and unzips it into a temporary folder beside the
 * package, emptying that folder first. getExtractDir resolves package paths inside that same
 * folder. Parsing failures surface as AbortException and extraction failures as
 * EnvironmentException.
 */
package br.com.meldaria.skw.environment.upd;

import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.exception.EnvironmentException;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Pkg{
	public static final String INFO = "info";
	
	private final static int BUFFER_SIZE = 2048;
	private File unzipPkgFolder;
	private String skwVersion;
	private String skwNumericVersion;
	private String pkgManRequiredMinVersion;
	private String wpmRequiredVersion;	
	private long svnRevision;
	private long hudsonBuildId;
	private Date hudsonDate;
	private int mgeScriptRequired;
	private String javaRequiredVersion;
	private String jbossRequiredVersion;
	private String pkgDescription;
	private File pkgFile;
	private long ultimaRlzFechada;
	/**
	 * Filled only by the constructor's directory scan. It holds each PkgEntry whose path appeared
	 * as a directory entry.
	 */
	private Set<PkgEntry> resumeContent; 
	
	
	/**
	 * Each constant pairs a user-facing description with a path relative to the archive root.
	 * InfoProperties names a file, so the directory-only scan never adds it to resumeContent.
	 */
	public static enum PkgEntry {
		Bin("Instalação/Atualização do sistema", "bin"),
		Deployments("Instalação/Atualização do sistema", "bin/default/deploy"),
		Lib("Instalação/Atualização do sistema", "bin/default/lib"),
		Metadata("Dicionário de Dados", "metadata"),
		DBUpdates("Scripts de Banco de Dados", "db_update"),
		InfoProperties("Informações","info/pkg.properties"),
		WPM("Web Package Manager","wpm");
		private String description;
		private String path;
		private PkgEntry(String description, String path) {
			this.description = description;
			this.path = path;			
		}
		
		public String getDescription(){
			return this.description;
		}
		
		public String getPath(){
			return this.path;
		}
	}
	
	public int getMgeScriptRequired() {
		return this.mgeScriptRequired;
	}
	
	public String getJavaRequiredVersion() {
		return javaRequiredVersion;
	}
	
	public String getJbossRequiredVersion() {
		return jbossRequiredVersion;
	}
	
	public String getPkgDescription() {
		return pkgDescription;
	}
	
	public String getSkwVersion() {
		return skwVersion;
	}
	
	public String getSkwNumericVersion() {
		return skwNumericVersion;
	}
	
	public long getSvnRevision() {
		return svnRevision;
	}
	
	public long getUltimaRlzFechada() {
		return ultimaRlzFechada;
	}
	
	public long getHudsonBuildId() {
		return hudsonBuildId;
	}
	
	public Date getHudsonDate() {
		return hudsonDate;
	}
	
	public String getPkgManRequiredMinVersion() {
		return this.pkgManRequiredMinVersion;
	}
	
	public String getWpmRequiredVersion(){
		return this.wpmRequiredVersion;
	}
		
	/**
	 * Clearing first removes leftovers from an earlier extraction. Any failure, including opening
	 * the zip, is reported as a disk space or permission problem with the cause attached.
	 */
	public void extract() throws EnvironmentException {
		ZipFile zip = null;
		try {
			zip = new ZipFile(this.pkgFile);			
			this.clearUnzipPkgFolder();
			FileUtil.unzip(zip, this.unzipPkgFolder);
		} catch (Exception e) {

			EnvironmentException ae = new EnvironmentException("Erro ao tentar extrair o conteúdo do pacote de atualização, por favor verifique espaço e permissão de escrita no disco");
			ae.initCause(e);
			throw ae;
		}
	}
	
	
	/**
	 * A missing file throws IllegalStateException directly, without being wrapped.
	 */
	public Pkg(File pkgFile) throws Exception{
		if (!pkgFile.exists()){
			throw new IllegalStateException("Arquivo de atualização não encontrado: " + pkgFile.getAbsolutePath());
		}
		this.pkgFile = pkgFile;
		StringBuilder unziDirName = new StringBuilder();
		// For "pkg.zip" constructed at 14:03:05, the folder name is "pkg_zip140305tmp".
		unziDirName.append(pkgFile.getName().replace(".", "_"));
		unziDirName.append(new SimpleDateFormat("HHmmss").format(System.currentTimeMillis()));
		unziDirName.append("tmp");

		this.unzipPkgFolder = new File(pkgFile.getParent(), unziDirName.toString());
		// Opened outside the try, so an unreadable archive throws its own exception instead of
		// AbortException.
		ZipFile zipFile = new ZipFile(pkgFile);
		InputStream inProp = null;
		try { 
			Map<String, PkgEntry> validsPaths = new HashMap<String, PkgEntry>();
			for (PkgEntry pkgEntry : PkgEntry.values()){ 
				validsPaths.put(pkgEntry.path,  pkgEntry);
			}
			this.resumeContent = new HashSet<PkgEntry>();
			// The properties entry must exist, otherwise this step fails and the catch below turns
			// the failure into AbortException.
			ZipEntry propEntry = zipFile.getEntry(PkgEntry.InfoProperties.path);
			inProp = zipFile.getInputStream(propEntry);
			Properties props = new Properties();
			props.load(inProp);
			
			
			// Only directory entries are considered, and the trailing slash is stripped so
			// "db_update/" matches "db_update". Nested paths such as "bin/default/deploy/" map to
			// Deployments. An archive without explicit directory entries records nothing.
			for (Enumeration zipEntries = zipFile.entries(); zipEntries.hasMoreElements(); ){
				ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory()){
					if (name.endsWith("/")){
						name = name.substring(0, name.lastIndexOf("/"));
					}
					if (validsPaths.containsKey(name)){
						this.resumeContent.add(validsPaths.get(name));
					}
				}
			}

			// Missing keys fall back to the defaults given here, so skwVersion is never null after
			// construction.
			this.skwVersion = props.getProperty("skwVersionFull", "");
			this.skwNumericVersion = props.getProperty("skwNumericVersion", "");
			this.pkgManRequiredMinVersion = props.getProperty("pkgmanRequiredVersion", "1.45");
			this.svnRevision = Long.parseLong(props.getProperty("svnRevision", "0"));
			this.hudsonBuildId = Long.parseLong(props.getProperty("hudsonBuild", "0"));

			// hudsonDateId has no default. If it is absent or malformed, parsing throws and the
			// package is rejected through the catch below.
			this.hudsonDate = EnvironmentUtil.getHudsonDateFormat().parse(props.getProperty("hudsonDateId"));
			this.mgeScriptRequired =  Integer.parseInt(props.getProperty("mgeScriptRequired", "0").trim());
						
			this.javaRequiredVersion = props.getProperty("javaRequiredVersion", "1.6").trim();
			this.jbossRequiredVersion = props.getProperty("jbossRequiredVersion", "4.0.5").trim();
			// pkgDescription has no default either. If it is absent, trim fails and the package is
			// rejected.
			this.pkgDescription = props.getProperty("pkgDescription").trim();
			this.wpmRequiredVersion = props.getProperty("wpmRequiredVersion", "1.0");
			
			try {
	            // When this property is skipped, the field keeps its initial value 0.
	            this.ultimaRlzFechada = new Long(props.getProperty("ultimaRlzFechada")).longValue();
            } catch (Exception e) {
            	// propriedade opcional; ausente ou inválida é ignorada
            }
		
		}catch (Exception e) {
			AbortException ae = new AbortException("Erro! O arquivo \"" +
					pkgFile.getName() + "\" não parecer um pacote de instalação válido ou está corrompido.\n Por favor efetue o download novamente.");
			ae.initCause(e);
			throw ae;
		}finally{
			// Both resources are closed whether parsing succeeds or fails.
			EnvironmentUtil.close(inProp);
			EnvironmentUtil.close(zipFile);
		}
	}
	
	public void clearUnzipPkgFolder(){
		FileUtil.deleteDirectory(this.unzipPkgFolder);
	}
	
	/**
	 * Reflects only the directory entries seen at construction, not the extracted folder.
	 */
	public boolean contains(PkgEntry pkgEntry){
		return this.resumeContent.contains(pkgEntry);
	}

	/**
	 * With the "" default, a package lacking skwVersionFull counts as a release, since "" does not
	 * start with "des".
	 */
	public boolean isDevVersion(){
		return this.skwVersion == null || this.skwVersion.startsWith("des");
	}
	
	/**
	 * For DBUpdates, this returns the db_update folder inside the extraction folder, whether or
	 * not extract has run.
	 */
	public File getExtractDir(PkgEntry entry){
		return new File(this.unzipPkgFolder, entry.path);
	}
	
	/**
	 * Returns the internal set itself, so changes made by the caller also change what contains
	 * reports.
	 */
	public Set<PkgEntry> getResumeContent(){
		return this.resumeContent;
	}
	
	public static void main(String[] args) throws Exception {
	}
}
