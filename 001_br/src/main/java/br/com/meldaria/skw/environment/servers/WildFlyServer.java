/*
 * Represents a WildFly installation under a home directory. The constructor derives the standalone
 * deployment and configuration directories, then reads the version from the manifest of
 * bin/client/jboss-client.jar; if that fails it throws, which makes Server.instance fall back to
 * JBossServer. Port arrangements are stored as a port offset in the standalone launcher
 * configuration files. Deploying or redeploying creates a marker file next to the deployed archive
 * rather than acting on the archive itself.
 */
package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.WFDataSource;
import br.com.meldaria.skw.environment.servers.wildfly.WildFlyMemorySetter;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.VersionPattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WildFlyServer extends Server {
	/**
	 * Each constant holds the suffix appended to a deployed file's absolute path to name its
	 * marker file.
	 */
	public static enum DeploymentType {
		DODEPLOY(".dodeploy"),
		UNDEPLOY(".undeploy");
		
		private String sufix;
		
		private DeploymentType(String sufix) {
			this.sufix = sufix;
		}
	}
	
	public static final String PATH_STANDALONE_CONF_LINUX = "bin/standalone.conf";
	public static final String PATH_STANDALONE_CONF_WINDOWS = "bin/standalone.conf.bat";
	/**
	 * 
	 * @return O caminho da pasta de configurações do WildFly.
	 */
	public static final String PATH_CONFIGURATION_DIR = "standalone/configuration";
	
	/**
	 * 
	 * @return O caminho da pasta de deploy do WildFly.
	 */
	public static final String PATH_DEPLOYMENT_DIR = "standalone/deployments";
	
	/**
	 * 
	 * @return Nome do arquivo standalone.xml.
	 */
	public static final String STANDALONE_XML_FILENAME = "standalone.xml";

	/**
	 * Group 1 captures the decimal offset; configurePorts replaces the whole matched parameter.
	 */
	public static final String PATTERN_PORTS_OFFSET = "-Djboss.socket.binding.port-offset=(\\d+)";
	
	@Override
	public void loadPorts() throws Exception {
		String content = null;
		
		// Only Linux reads the shell configuration; every other SO value reads the .bat file.
		if (getSo() == EnvironmentUtil.SO.Linux) {
			content = FileUtil.readFile(getFile(PATH_STANDALONE_CONF_LINUX));
		} else {
			content = FileUtil.readFile(getFile(PATH_STANDALONE_CONF_WINDOWS));
		}
		
		// Stays 0 when the parameter is absent; for example
		// "-Djboss.socket.binding.port-offset=100" yields 100.
		int offSet = 0;
		
		Pattern pattern = Pattern.compile(PATTERN_PORTS_OFFSET);
		Matcher matcher = pattern.matcher(content);
		
		if (matcher.find()) {
			try {
				offSet = Integer.valueOf(matcher.group(1));
			} catch (Exception e) {
				// The digits can only fail to parse when they overflow int, so such a value
				// becomes -1.
				offSet = -1;
			}
		}
		
		// If no arrangement's WildFly offset equals the parsed value, ports keeps whatever it held
		// before.
		if (Arranje.PORTS_00.getWildFlyOffset() == offSet) {
			ports = Arranje.PORTS_00;
		} else if (Arranje.PORTS_01.getWildFlyOffset() == offSet) {
			ports = Arranje.PORTS_01;
		} else if (Arranje.PORTS_02.getWildFlyOffset() == offSet) {
			ports = Arranje.PORTS_02;
		} else if (Arranje.PORTS_03.getWildFlyOffset() == offSet) {
			ports = Arranje.PORTS_03;
		}
	}
	
	@Override
	public void clearTmpFiles() {
		File tmpDir = new File(getHome(), "standalone/tmp");
		
		// Any failure to delete the temporary directory is ignored.
		try {
			FileUtil.delete(tmpDir);
		} catch (Exception e) {}
	}

	@Override
	public void configurePorts(Arranje ports) throws Exception {
		// For an arrangement with offset 100 this builds "-Djboss.socket.binding.port-offset=100".
		String offSetParam = new StringBuilder("-Djboss.socket.binding.port-offset=").append(ports.getWildFlyOffset()).toString();
		
		File confLinuxFile = getFile(PATH_STANDALONE_CONF_LINUX);
		String linuxConfContent = FileUtil.readFile(confLinuxFile);
		// Every occurrence is replaced; a file without the parameter is written back unchanged,
		// since nothing is added.
		linuxConfContent = linuxConfContent.replaceAll(PATTERN_PORTS_OFFSET, offSetParam);
		FileUtil.writeFile(linuxConfContent, confLinuxFile);
		
		// Both launcher files are rewritten whatever the current SO, so either one starts with the
		// same offset.
		File confWindowsFile = getFile(PATH_STANDALONE_CONF_WINDOWS);
		String winConfContent = FileUtil.readFile(confWindowsFile);
		winConfContent = winConfContent.replaceAll(PATTERN_PORTS_OFFSET, offSetParam);
		FileUtil.writeFile(winConfContent, confWindowsFile);
	}

	@Override
	public void loadDataSource(MsgHandler msgHndl) throws Exception {
		// When mge-ds.xml is absent the current dataSource is left untouched.
		if (mgeDsFile.exists()) {
			dataSource = WFDataSource.fromMgeDsXml(mgeDsFile, msgHndl);
			dataSource.setMsgHndl(msgHndl);
		}
	}

	WildFlyServer(File wildFlyHomeFile, String name) {
		home = wildFlyHomeFile;
		this.name = name;
		type = ServerType.WildFly;
		deploymentDir = new File(wildFlyHomeFile, PATH_DEPLOYMENT_DIR);
		configDir = new File(wildFlyHomeFile, PATH_CONFIGURATION_DIR);
		mgeDsFile = new File(deploymentDir, FILENAME_MGEDS_XML);
		so = EnvironmentUtil.getSO();
		
		JarFile jarFile = null;
		
		try {
			jarFile = new JarFile(new File(wildFlyHomeFile, "bin/client/jboss-client.jar"));
			Manifest manifest = jarFile.getManifest();		
			String rawVersion = manifest.getMainAttributes().getValue("Specification-Version");
			description = new StringBuilder("WildFly ").append(rawVersion).toString();
			// The description keeps the raw manifest value, while version holds it reduced by the
			// MAJOR_MINOR_RELEASE pattern.
			version = VersionPattern.MAJOR_MINOR_RELEASE.parse(rawVersion);
		} catch (Exception e) {
			// Any failure, including a missing jar or manifest, becomes this exception, which
			// Server.instance catches.
			throw new IllegalStateException("Não foi possível obter a versão do WildFly utilizado!", e);
		} finally {
			EnvironmentUtil.close(jarFile);
		}
	}
	
	@Override
	public void afterDeploy(File deployedFile) throws Exception {
		createDeployment(deployedFile, DeploymentType.DODEPLOY);
	}
	
	private void createDeployment(File deployedFile, DeploymentType deployType) throws IOException {
		// A marker is only created for a file already present in the deployment directory.
		if (!deployedFile.exists()) {
			StringBuilder err = new StringBuilder();
			err.append("Não foi possível criar descritor de deploy para o arquivo: \"");
			err.append(deployedFile.getName());
			err.append("\". (arquivo não existe)");
			throw new FileNotFoundException(err.toString());
		}
		
		try {
			// For deployments/app.ear this creates deployments/app.ear.dodeploy; an existing
			// marker is left as it is.
			Files.createFile(Paths.get(new StringBuilder(deployedFile.getAbsolutePath()).append(deployType.sufix).toString()));
		} catch (FileAlreadyExistsException e) {}
	}

	@Override
	public ServerMemorySetter getMemorySetter(MsgHandler msgHndlr) {
		return new WildFlyMemorySetter(this, msgHndlr);
	}
	
	@Override
	public void redeploy(File deployedFile) throws Exception {
		// Same as afterDeploy: a fresh .dodeploy marker triggers the redeploy.
		createDeployment(deployedFile, DeploymentType.DODEPLOY);
	}
}
