/*
 * Models an application server installation found from its home directory and gives one API for
 * its paths, version, ports, data source and deployments. The static instance methods pick the
 * concrete subclass by trying WildFlyServer first and JBossServer second, then look up the
 * registered name when none was given. Subclass constructors fill the shared protected fields.
 * Subclasses also supply the port, memory, data-source and deployment hooks. deploy places a file
 * in the deployment directory and then calls afterDeploy on the copy, so subclass steps always see
 * the deployed path.
 */
package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.WFDataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.StringForm;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Server {

	public static final String FILENAME_MGEDS_XML = "mge-ds.xml";

	/**
	 * Null until passed to a constructor or set by loadServerName; loadServerName only runs when
	 * the factory received no name.
	 */
	protected String name;
	protected File deploymentDir;
	protected File configDir;
	protected File mgeDsFile;
	/**
	 * Cached by getVersion; WildFlyServer sets it in its constructor, so the jar lookup only runs
	 * for servers that leave it null.
	 */
	protected String version;
	protected String description;
	protected ServerType type;
	protected File home;

	protected EnvironmentUtil.SO so;

	protected DataSource dataSource;

	/**
	 * Null until loadPorts finds an offset matching a known arrangement.
	 */
	protected Arranje ports;

	/**
	 * Null until loadPkgMgrServerProperties succeeds; dumpInfo checks for null before reading it.
	 */
	private PkgMgrServerProperties pkgMgrProperties;

	public enum DeployFileOperation {
		MOVE, COPY
	}

	public enum ServerType {
		JBoss, WildFly
	}
	
	public abstract void loadPorts() throws Exception;
	public abstract void configurePorts(Arranje ports) throws Exception;
	public abstract void clearTmpFiles();
	public abstract ServerMemorySetter getMemorySetter(MsgHandler msgHndl);
	
	public abstract void afterDeploy(File file) throws Exception;
	public abstract void redeploy(File file) throws Exception;
	
	public abstract void loadDataSource(MsgHandler msgHndl) throws Exception;
	
	public abstract void extractEar(File earFile, String namePlusSufix) throws Exception;

	public File getDeploymentDir() {
		return deploymentDir;
	}
	/**
	 *
	 * @return jboss | wildfly : versão
	 */

	public String getDescription() {
		return description;
	}

	public File getMgeDsFile() {
		return mgeDsFile;
	}

	public File getConfigDir() {
		return configDir;
	}

	// obtem o numero da versao do jboss do "lib/jboss-system.jar"
	public String getVersion() throws IOException {
		// The jar is opened only while no version is cached.
		if (version == null) {
			JarFile jarFile = null;
			try {
				jarFile = new JarFile(new File(home, "/lib/jboss-system.jar"));
				Manifest manifest = jarFile.getManifest();
				// If the attribute is missing, version stays null and the next call opens the jar
				// again.
				version = manifest.getMainAttributes().getValue("Specification-Version");
			} finally {
				EnvironmentUtil.close(jarFile);
			}
		}
		return version;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public File getHome() {
		return home;
	}

	public EnvironmentUtil.SO getSo() {
		return so;
	}

	public void setSo(EnvironmentUtil.SO so) {
		this.so = so;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Arranje getPorts() {
		return ports;
	}

	public File getSystemEar() throws Exception {
		return EnvironmentUtil.getSystemEar(getDeploymentDir());
	}

	/**
	 * Unlike instance(), this returns null instead of throwing when the property is unset or does
	 * not name a directory.
	 */
	public static Server instanceCurrent() {
		String property = System.getProperty("jboss.home.dir");
		if (property == null) {
			return null;
		}
		File home = new File(property);
		if (!home.exists() || !home.isDirectory()) {
			return null;
		}
		return instance(home);

	}

	public static final Server instance() {
		String jbossHomeProperty = System.getProperty("jboss.home.dir");
		// An empty property is rejected the same way as a missing one.
		if (StringUtils.getEmptyAsNull(jbossHomeProperty) != null) {
			File jbossHome = new File(jbossHomeProperty);
			if (jbossHome.exists() && jbossHome.isDirectory()) {
				return instance(jbossHome);
			} else {
				throw new IllegalStateException("Propriedade 'jboss.home.dir' não aponta para um diretório válido: " + jbossHome.getAbsolutePath());
			}
		} else {
			throw new IllegalStateException("Propriedade 'jboss.home.dir' inválida!");
		}
	}

	public static final Server instance(File serverHome) {
		return instance(serverHome, null);
	}

	/**
	 * WildFlyServer's constructor throws when it cannot read a version from its client jar, so
	 * such homes fall through to JBossServer. If that also throws, both causes are dropped and
	 * only the path is reported.
	 */
	public static final Server instance(File serverHome, String name) {

		try {
			Server server = new WildFlyServer(serverHome, name);
			// A failed name lookup is swallowed, so the server is still returned with a null name.
			if (StringUtils.getEmptyAsNull(name) == null) {
				server.loadServerName();
			}
			return server;
		} catch (Exception e) {
		}

		try {
			Server server = new JBossServer(serverHome, name);
			if (StringUtils.getEmptyAsNull(name) == null) {
				server.loadServerName();
			}
			return server;
		} catch (Exception e1) {
			StringBuilder err = new StringBuilder();
			err.append("O caminho \"");
			err.append(serverHome.getAbsolutePath());
			err.append("\" não corresponde a um diretório válido de um JBoss ou WildFly!");
			throw new IllegalArgumentException(err.toString());

		}
	}

	/**
	 * Procura no diretório de deploy o arquivo do sistema vigente e obtém sua
	 * versão. O método irá procurar por um nome que siga o padrão
	 * "\\d+\\.\\d+\\.\\d+b\\d+" ou "desenvolvimentob\\d+"
	 */
	public String findDeployedEarVersion() {
		try {
			File earFile = getSystemEar();
			if (earFile == null) {
				return null;
			}

			{
				// procura por a versao no padrao:
				// major.minor.fix
				// Ex: 2.44.19b1234
				Pattern p = Pattern.compile("(desenvolvimento|\\d+\\.\\d+\\.\\d+)b\\d+");
				// For a name such as app_2.44.19b1234.ear, find returns 2.44.19b1234;
				// desenvolvimentob7 also matches, while a name without the b-and-digits part gives
				// null.
				Matcher m = p.matcher(earFile.getName());
				if (!m.find()) {
					return null;
				}
				return m.group();
			}
		} catch (Exception e) {
			// Any failure, including one from getSystemEar, yields null rather than an exception.
			return null;
		}
	}

	public void deploy(File file, DeployFileOperation operation) throws Exception {
		// The destination keeps the source file name, and afterDeploy receives this destination
		// rather than the original.
		File deployDestination = new File(getDeploymentDir(), file.getName());

		if (operation == DeployFileOperation.MOVE) {
			FileUtil.move(file, deployDestination);
		} else {
			FileUtil.copy(file, deployDestination);
		}
		afterDeploy(deployDestination);
	}

	public void loadServerName() {
		try {
			loadPkgMgrServerProperties();
			// An exception from either step is ignored, leaving the previous name in place.
			this.name = pkgMgrProperties.get(PkgMgrServerProperties.InfoKey.JBossName);
		} catch (Exception e) {
		}
	}

	public void loadPkgMgrServerProperties() throws Exception {
		pkgMgrProperties = PkgMgrServerProperties.load(this);
	}

	public PkgMgrServerProperties getPkgMgrServerProperties() {
		return pkgMgrProperties;
	}

	// remove um arquivo do diretorio de deploy
	public boolean removeDeployedFile(String fileName) throws IOException {
		// The name is resolved against deploymentDir, so a bare file name targets that directory.
		return removeDeployedFile(new File(deploymentDir, fileName));
	}

	// remove um arquivo do diretorio de deploy
	public boolean removeDeployedFile(File file) throws IOException {
		return FileUtil.delete(file);
	}

	public File getFile(String path) {
		return new File(this.home, path);
	}

	public DataSource getEmptyDataSource() {
		if (this.type == ServerType.WildFly) {
			return new WFDataSource();
		}
		return new DataSource();
	}
	
	public Server.ServerType getType() {
		return type;
	}

	public String dumpInfo() {
		StringForm sform = new StringForm();
		sform.put("Descrição", description);
		sform.put("Dir. raiz", home.getAbsolutePath());
		// These rows appear only after the properties were loaded, for example by loadServerName.
		if (pkgMgrProperties != null) {
			sform.put("Registro PkgMgr", pkgMgrProperties.get(PkgMgrServerProperties.InfoKey.JBossName));
			sform.put("PkgMgr dir", pkgMgrProperties.get(PkgMgrServerProperties.InfoKey.PkgMgrHome));
		}
		return sform.asString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Server)) {
			return false;
		}
		Server server = (Server) obj;
		// Equality follows hashCode, which comes from the home's absolute path, so two instances
		// for the same home are equal whatever their name or type.
		if (this.hashCode() == server.hashCode()) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A missing home still gets a fixed hash, so equals and hashCode never throw here.
		if (this.home == null) {
			return -1;
		}
		return this.home.getAbsolutePath().hashCode();
	}
}
