/*
 * Implements the server model for WildFly standalone layouts, deriving every path from the home
 * directory. The constructor also reads the version from the client jar manifest, which is what
 * lets Server.instance tell a WildFly home apart. Port handling reads and rewrites the port-offset
 * flag in the start scripts. Deployment works by writing marker files that WildFly's deployment
 * scanner reacts to. extractEar replaces the deployed application with an exploded directory: it
 * strips a name suffix from each extracted file and from application.xml, and it expands nested
 * .war files into directories.
 */
package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.WFDataSource;
import br.com.meldaria.skw.environment.servers.wildfly.WildFlyMemorySetter;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class WildFlyServer extends Server {
	

	public final static String PATH_STANDALONE_CONF_LINUX = "bin/standalone.conf";
	public final static String PATH_STANDALONE_CONF_WINDOWS = "bin/standalone.conf.bat";
	public final static String PATH_CONFIGURATION_DIR = "standalone/configuration";
	public final static String PATH_DEPLOYMENT_DIR = "standalone/deployments";
	public final static String STANDALONE_XML_FILENAME = "standalone.xml";
	
	/**
	 * Group 1 captures the offset digits; the same pattern is used for reading in loadPorts and
	 * for replacing in configurePorts.
	 */
	public static final String PATTERN_PORTS_OFFSET = "-Djboss.socket.binding.port-offset=(\\d+)";
	
	
	public void loadPorts() throws Exception {
		String content = null;
		// Linux reads the shell script; every other SO value reads the .bat file.
		if (this.getSo() == EnvironmentUtil.SO.Linux) {
			content = FileUtil.readFile(this.getFile(PATH_STANDALONE_CONF_LINUX));
		} else {
			content = FileUtil.readFile(this.getFile(PATH_STANDALONE_CONF_WINDOWS));
		}
		// Without the flag the offset stays 0.
		int offSet = 0;
		Pattern p = Pattern.compile(PATTERN_PORTS_OFFSET);
		Matcher m = p.matcher(content);
		if (m.find()) {
			try {
				 offSet = Integer.valueOf(m.group(1));
			} catch (Exception ex) {
				// Digits that do not fit an int, such as 99999999999, make valueOf throw, and the
				// offset becomes -1.
				offSet = -1;
			}
		}
		// Known arrangements are checked in order; when none has this offset, ports keeps its
		// previous value, which is null on a new instance.
		if (Arranje.PORTS_00.getWildFlyOffset() == offSet) {
			this.ports = Arranje.PORTS_00;
			return;
		}
		if (Arranje.PORTS_01.getWildFlyOffset() == offSet) {
			this.ports = Arranje.PORTS_01;
			return;
		}
		if (Arranje.PORTS_02.getWildFlyOffset() == offSet) {
			this.ports = Arranje.PORTS_02;
			return;
		}
		if (Arranje.PORTS_03.getWildFlyOffset() == offSet) {
			this.ports = Arranje.PORTS_03;
			return;
		}

	}

	@Override
	public void clearTmpFiles() {
			File tmpDir = new File(getHome(), "standalone/tmp");
			// Deletion errors are ignored, so a missing tmp directory does not fail the caller.
			try {
				FileUtil.delete(tmpDir);
			} catch (Exception ex) {
				// do nothing
				
			}
	}
	
	public void configurePorts(Arranje ports) throws Exception {
		// For an offset of 100 this builds -Djboss.socket.binding.port-offset=100.
		String offSetParam = new StringBuilder().append("-Djboss.socket.binding.port-offset=").append(ports.getWildFlyOffset()).toString();
		// Both scripts are rewritten whatever the current SO, so they stay in sync; a script
		// without the flag is written back unchanged.
		File confLinuxFile = this.getFile(PATH_STANDALONE_CONF_LINUX);
		String linuxConfContent = FileUtil.readFile(confLinuxFile);
		linuxConfContent = linuxConfContent.replaceAll(PATTERN_PORTS_OFFSET, offSetParam);
		FileUtil.writeFile(linuxConfContent, confLinuxFile);
		
		File confWindowsFile = this.getFile(PATH_STANDALONE_CONF_WINDOWS);
		String winConfContent = FileUtil.readFile(confWindowsFile);
		winConfContent = winConfContent.replaceAll(PATTERN_PORTS_OFFSET, offSetParam);
		FileUtil.writeFile(winConfContent, confWindowsFile);
	}
	
	@Override
	public void loadDataSource(MsgHandler msgHndl) throws Exception {
		// When mge-ds.xml is absent, the current dataSource is left as it is.
		if (this.mgeDsFile.exists()) {
			this.dataSource = WFDataSource.fromMgeDsXml(this.mgeDsFile, msgHndl);
			this.dataSource.setMsgHndl(msgHndl);
		}
	}

	public WildFlyServer(File wildFlyHome, String name) {
			this.home = wildFlyHome;
			this.name = name;
			this.type = ServerType.WildFly;
			
			// Paths are only built here; none are checked for existence.
			this.deploymentDir = new File(wildFlyHome, PATH_DEPLOYMENT_DIR);
			this.configDir = new File(wildFlyHome, PATH_CONFIGURATION_DIR);
			this.mgeDsFile = new File(deploymentDir, FILENAME_MGEDS_XML);
			this.so = EnvironmentUtil.getSO();

			JarFile jarFile = null;
			try {
				// A missing jar, manifest or attribute ends in the IllegalStateException below,
				// which Server.instance treats as "not WildFly".
				jarFile = new JarFile(new File(wildFlyHome, "bin/client/jboss-client.jar"));
				Manifest manifest = jarFile.getManifest();
				String rawVersion = manifest.getMainAttributes().getValue("Specification-Version");
				// A raw value such as 1.2.3.Final gives version 1.2.3, while description keeps the
				// raw text: WildFly 1.2.3.Final.
				Pattern wfVersion = Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?");
				Matcher matcher = wfVersion.matcher(rawVersion);
				if (!matcher.find()) {
					throw new IllegalStateException("Versionamento não segue o padrão do Wildfly");
				}
				this.version = matcher.group();
				this.description = new StringBuilder().append("WildFly ").append(rawVersion).toString();
			} catch (Exception e) {
				throw new IllegalStateException("Não foi possível obter a versão do WildFly utilizado!", e);
			} finally {
				EnvironmentUtil.close(jarFile);
			}
	}

	public void afterDeploy(File file) throws Exception {
		createDeployment(file, DeploymentType.DODEPLOY);
	}
	
	private void createDeployment(File file, DeploymentType deployType) throws IOException {
		// The file must exist because its marker is named after it.
		if (!file.exists()) {
			StringBuilder err = new StringBuilder();
			err.append("Não foi possível criar descritor de deploy para o arquivo: \"");
			err.append(file.getName());
			err.append("\". (arquivo não existe)");		
			throw new FileNotFoundException(err.toString());
		}

		// The marker path is the file's absolute path plus the suffix, so deployments/app.ear gets
		// deployments/app.ear.dodeploy.
		try {
			// The ".dodeploy" marker next to the file makes the WildFly deployment scanner deploy
			// it. A write failure is reported to the caller as an IOException.
			FileUtil.writeFile("o/", new File(new StringBuilder().append(file.getAbsolutePath()).append(deployType.sufix).toString()));
		} catch (Exception ex) {
			// não conseguiu criar o descritor de deploy
			throw new IOException("Não foi possível criar descritor de deploy para o arquivo: \"" + file.getName() + "\".", ex);
		}
	}

	/**
	 * Each constant holds the suffix appended to a deployed file's path to name its marker file.
	 */
	public enum DeploymentType {
		DODEPLOY(".dodeploy"),
		UNDEPLOY(".undeploy");
		private String sufix;
		private DeploymentType(String sufix) {
			this.sufix = sufix;
		}
	}

	@Override
	public ServerMemorySetter getMemorySetter(MsgHandler msgHndlr) {
		return new WildFlyMemorySetter(this, msgHndlr);
	}

	@Override
	public void redeploy(File deployedFile) throws Exception {
		createDeployment(deployedFile, DeploymentType.DODEPLOY);
		
	}
	
	public static void main(String[] args) throws Exception {
		Server server = Server.instance(new File("/home/user/sk-java/as/wildfly_producao/"));
		server.extractEar(new File("/home/user/Downloads/sankhyaw_desenvolvimentob7561.ear"), "-desenvolvimentob7561");
	}
	
	@Override
	public void extractEar(File earFile, String sufixo) throws Exception {
		// The target directory name is fixed, whatever the name of the source archive.
		File earDir = new File(this.getDeploymentDir(), "sankhyaw.ear");
		
		File[] skwEarFiles = getDeploymentDir().listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// The prefix test ignores case. It removes the previous archive or directory, and
				// every marker file named after it, before extracting.
				return pathname.getName().toLowerCase().startsWith("sankhyaw.ear");
			}
		});
		
		// listFiles returns null when the directory cannot be listed or is not a directory.
		if (skwEarFiles == null) {
			throw new IllegalStateException(new StringBuilder().append("Erro ao listar arquivos da pasta deploy ").append(getDeploymentDir()).toString());			
		}
		
		for (File f: skwEarFiles) {
			FileUtil.delete(f);
		}
		
		
		earDir.mkdir();

		ZipFile zipFile = null;
		ZipInputStream zis = null;
		ZipEntry entry = null;
		try {
			// The stream supplies the order of entries, while the ZipFile supplies each entry's
			// data.
			zipFile = new ZipFile(earFile);
			zis = new ZipInputStream(new FileInputStream(earFile));

			entry = zis.getNextEntry();

			while (entry != null) {
				try {
					// An IOException from one entry is printed and skipped so the rest still
					// extract; an IllegalStateException from the .war move is not caught and stops
					// the extraction.
					extractEntry(entry, zipFile, earDir, sufixo);
				} catch (IOException e) {
					e.printStackTrace();
				}

				entry = zis.getNextEntry();
			}
			
			StringBuilder sbDirAppXml = new StringBuilder();
			sbDirAppXml.append(earDir.toString())
					.append(File.separator)
					.append("META-INF")
					.append(File.separator)
					.append("application.xml");
			File appXml = new File(sbDirAppXml.toString());
			try {
				String conteudo = FileUtil.readFile(appXml);
				// The suffix is removed from application.xml so module references match the
				// renamed files; replaceAll treats sufixo as a regular expression.
				conteudo = conteudo.replaceAll(sufixo, "");
				FileUtil.writeFile(conteudo, appXml);
			} catch (IOException e) {

				e.printStackTrace();
			}
			
			// The marker is written only after extraction so the scanner deploys the finished
			// directory.
			FileUtil.writeFile("o/", new File(this.getDeploymentDir(), "sankhyaw.ear.dodeploy"));
			
		} finally {
			EnvironmentUtil.close(zis);
			EnvironmentUtil.close(entry);
			EnvironmentUtil.close(zipFile);
		}

	}

	private void extractEntry(ZipEntry zipEntry, ZipFile zipFile, File earDir, String sufixo) throws IOException {
		Path zipEntryPath = Paths.get(zipEntry.getName());
		// With sufixo -1.0b5, the entry lib/core-1.0b5.jar becomes earDir/lib/core.jar.
		String fileName = zipEntryPath.getFileName().toString().replaceAll(sufixo, "");
		StringBuilder sbFileOutput = new StringBuilder();

		sbFileOutput.append(earDir);
		String parentDir = zipEntryPath.getParent() == null ? "" : zipEntryPath.getParent().toString();

		// Only direct children of lib, ejb or web get the stripped name; every other entry keeps
		// its full original path, suffix included.
		if ("lib".equals(parentDir)) {
			sbFileOutput.append("/lib/").append(fileName);
		} else if ("ejb".equals(parentDir)) {
			sbFileOutput.append("/ejb/").append(fileName);
		} else if ("web".equals(parentDir)) {
			sbFileOutput.append("/web/").append(fileName);
		} else {
			sbFileOutput.append(File.separator).append(zipEntry.getName());
		}

		File aFile = new File(sbFileOutput.toString());
		// Comparing canonical paths rejects entries such as ../x that would resolve outside
		// earDir.
		String basePath = earDir.getCanonicalPath();
		String targetPath = aFile.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Entrada do arquivo fora do diretório de destino: " + zipEntry.getName());
		}
		// The earlier file or directory is removed first so no old content remains mixed in.
		FileUtil.delete(aFile);
		
		if (zipEntry.isDirectory()) {
			// mkdir creates only the last path level.
			aFile.mkdir();
			return;
		}

		InputStream in = null;
		BufferedOutputStream fos = null;
		try {
			in = zipFile.getInputStream(zipEntry);
			fos = new BufferedOutputStream(new FileOutputStream(aFile));
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the copy.
			while ((length = in.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}

		} finally {
			EnvironmentUtil.close(in);
			EnvironmentUtil.close(fos);
		}

		// arquivos .war são expandidos em diretório com o mesmo nome
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		// A .war is moved to the temp directory and unzipped back into a directory with the same
		// name, so web/app.war ends up as an exploded directory earDir/web/app.war.
		if (aFile.getName().endsWith(".war")) {
			File tmpWar = new File(tmpDir, aFile.getName());
			if (!aFile.renameTo(tmpWar)) {
				throw new IllegalStateException("Não foi possível mover arquivo para pasta de trabalho (temp) " + aFile.getAbsolutePath());
			}

			FileUtil.unzip(tmpWar, aFile);
			FileUtil.delete(tmpWar);
		}
	}
	

	

}
