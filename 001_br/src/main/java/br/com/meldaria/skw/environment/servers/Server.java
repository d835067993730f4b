package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.WFDataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for a JBoss or WildFly installation. Subclass constructors fill home, type, the
 * directories, the OS and usually the version, so getters return null until a subclass has set
 * them.
 */
public abstract class Server {
	protected String name;
	protected File deploymentDir;
	protected File configDir;
	protected File mgeDsFile;
	protected String version;
	protected String description;
	protected ServerType type;
	protected File home;
	protected EnvironmentUtil.SO so;
	protected DataSource dataSource;
	protected Arranje ports;
	private PkgMgrServerProperties pkgMgrProperties;

	public static final String FILENAME_MGEDS_XML = "mge-ds.xml";

	public static enum ServerType {
		JBoss,
		WildFly 
	}
	
	public static enum DeployFileOperation {
		MOVE,
		COPY
	}

	public abstract void loadPorts() throws Exception;

	public abstract void configurePorts(Arranje arranje) throws Exception;

	public abstract void clearTmpFiles();

	public abstract ServerMemorySetter getMemorySetter(MsgHandler msgHndl);

	public abstract void afterDeploy(File deployedFile) throws Exception;
	
	public abstract void redeploy(File deployedFile) throws Exception;

	public abstract void loadDataSource(MsgHandler msgHndl) throws Exception;

	/**
	 * @return Diretório contendo os arquivos de deploy.
	 */
	public File getDeploymentDir() {
		return deploymentDir;
	}
	
	public String getDescription() {
		return description;
	}

	public File getMgeDsFile() {
		return mgeDsFile;
	}


	public File getConfigDir() {
		return configDir;
	}

	/**
	 * 
	 * @return Versão do servidor.
	 * @throws IOException
	 */
	public String getVersion() throws IOException {
		// The version is read once and cached. WildFlyServer sets it in its constructor, so this
		// jar is read only while the field is still null.
		if (version == null) {
			JarFile jarFile = null;
			
			try {
				jarFile = new JarFile(new File (home, "/lib/jboss-system.jar"));
				Manifest manifest = jarFile.getManifest();
				
				version = manifest.getMainAttributes().getValue("Specification-Version");
			} finally {
				// Closed in finally so the jar handle is released even when reading the manifest
				// throws.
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

	/**
	 * 
	 * @return SystemEar do servidor.
	 * @throws Exception
	 * @see EnvironmentUtil#getSystemEar(File)
	 */
	public File getSystemEar() throws Exception {
		return EnvironmentUtil.getSystemEar(getDeploymentDir());
	}

	/**
	 * 
	 * @return Instância de <code>Server</code> representando o servidor da aplicação, caso seja possível determiná-lo pela propriedade "jboss.home.dir"
	 * 		ou <code>null</code> caso a propriedade não esteja setada, ou não corresponda a um diretório válido.
	 */
	public static Server instanceCurrent() {
		// Unlike instance(), a missing or invalid property gives null instead of an exception.
		String strJbossHomeDir = System.getProperty("jboss.home.dir");
		
		if (strJbossHomeDir == null) {
			return null;
		}
		
		File jbossHomeDir = new File(strJbossHomeDir);
		
		if (!jbossHomeDir.exists() || !jbossHomeDir.isDirectory()) {
			return null;
		}
		
		return Server.instance(jbossHomeDir);
	}
	
	/**
	 * 
	 * @return Instância de <code>Server</code> representando o servidor da aplicação.
	 * @throws IllegalStateException Caso não seja possível determinar o servidor da aplicação.
	 */
	public final static Server instance() {
		String jbossHomePath = System.getProperty("jboss.home.dir");
		
		// An empty property is rejected the same way as a missing one.
		if (StringUtils.getEmptyAsNull(jbossHomePath) == null) {
			throw new IllegalStateException("Propriedade 'jboss.home.dir' inválida!");
		}
		
		File jbossHomeDir = new File(jbossHomePath);
		
		if (!jbossHomeDir.exists() ||!jbossHomeDir.isDirectory()) {
			throw new IllegalStateException("Propriedade 'jboss.home.dir' não aponta para um diretório válido: " + jbossHomeDir.getAbsolutePath());
		}
		
		return instance(jbossHomeDir);
	}
	
	public final static Server instance(File serverHomeFile) {
		return instance(serverHomeFile, null);
	}
	
	/**
	 * 
	 * @param serverHomeFile Endereço para o diretório raíz do servidor <code>JBoss</code> ou <code>WildFly</code>.
	 * @return Instância de <code>Server</code> representando o servidor.
	 * @throws IllegalArgumentException Caso o diretório base seja inválido ou não aponte para um servidor <code>JBoss</code> ou <code>WildFly</code> válido.
	 */
	public final static Server instance(File serverHomeFile, String name) {
		// WildFly is tried first. Its constructor throws when bin/client/jboss-client.jar cannot
		// be read, and that sends control to the JBoss attempt. loadServerName never throws, so
		// only construction failures cause the fallback.
		try {
			Server server = new WildFlyServer(serverHomeFile, name);
			
			// An explicit non-empty name wins; the package manager properties are consulted only
			// when no name is given.
			if (StringUtils.getEmptyAsNull(name) == null) {
				server.loadServerName();
			}
			
			return server;
		} catch (Exception e) {
			try {
				Server server = new JBossServer(serverHomeFile, name);
				
				if (StringUtils.getEmptyAsNull(name) == null) {
					server.loadServerName();
				}
				
				return server;
			} catch (Exception e1) {
				// Both underlying exceptions are dropped; the message carries only the path.
				StringBuilder err = new StringBuilder();
				err.append("O caminho \"");
				err.append(serverHomeFile.getAbsolutePath());
				err.append("\" não corresponde a um diretório válido de um JBoss ou WildFly!");
				
				throw new IllegalArgumentException(err.toString());
			}
		}
	}
	
	/**
	 * 
	 * O objetivo deste método é recuperar rapidamente a versão implantada, atualmente, no servidor. Ele tem dependência de que a versão
	 * do sistema seja explicitada no nome do arquivo .ear do sistema.
	 * @return Versão implantada no servidor.
	 */
	public String findDeployedEarVersion() {
		try {
			File systemEarFile = getSystemEar();
	
			if (systemEarFile == null) {
				return null;
			}
			
			// group() returns the whole match, build suffix included. For example,
			// "skw-4.12.3b45.ear" gives "4.12.3b45" and "skw-desenvolvimentob7.ear" gives
			// "desenvolvimentob7".
			Pattern pattern = Pattern.compile("(desenvolvimento|\\d+\\.\\d+\\.\\d+)b\\d+");
			Matcher matcher = pattern.matcher(systemEarFile.getName());
	
			if (!matcher.find()) {
				return null;
			}
			
			return matcher.group();
		} catch (Exception e) {
			// Any failure to locate the ear is reported as null, the same as a name without a
			// version.
			return null;
		}
	}
	
	/**
	 * Executa o deploy do arquivo para o servidor.
	 * 
	 * @param deployingFile Arquivo a ser implantado.
	 * @param operation Operação de copiar ou mover para a pasta de deploy.
	 * @throws Exception 
	 */
	public void deploy(File deployingFile, DeployFileOperation operation) throws Exception {
		// The destination keeps the source file name. Files.move and Files.copy without options
		// throw FileAlreadyExistsException when it already exists, and afterDeploy is then not
		// reached.
		File deployDestination = new File(getDeploymentDir(), deployingFile.getName());
		
		if (operation == DeployFileOperation.MOVE) {
			Files.move(Paths.get(deployingFile.getAbsolutePath()), Paths.get(deployDestination.getAbsolutePath()));
		} else {
			Files.copy(Paths.get(deployingFile.getAbsolutePath()), Paths.get(deployDestination.getAbsolutePath()));
		}
		
		// Runs only after the file is in place. WildFlyServer refuses to create its marker for a
		// file that does not exist.
		afterDeploy(deployDestination);
	}
	
	/**
	 * Carrega o nome do servidor a partir das propriedades do gerenciador de pacotes.
	 */
	public void loadServerName() {
		// On any failure the name keeps its previous value, which is null when called from
		// instance().
		try {
			loadPkgMgrServerProperties();
			
			// The loaded properties stay in pkgMgrProperties for getPkgMgrServerProperties().
			name = pkgMgrProperties.get(PkgMgrServerProperties.InfoKey.JBossName);
		} catch (Exception e) {
			// Falha ao carregar o nome é ignorada.
		}
	}
	
	public void loadPkgMgrServerProperties() throws Exception {
		pkgMgrProperties = PkgMgrServerProperties.load(this);
	}
	
	public PkgMgrServerProperties getPkgMgrServerProperties() {
		return pkgMgrProperties;
	}

	/**
	 * Remove o arquivo de deploy do servidor.
	 * 
	 * @param filename Nome do arquivo que foi deployado no servidor ou que está sendo deployado no momento.
	 * @return Resultado da remoção do arquivo.
	 * @throws IOException
	 */
	public boolean removeDeployedFile(String filename) throws IOException {
		// The name is resolved against the deployment directory.
		return removeDeployedFile(new File (deploymentDir, filename));
	}
	
	/**
	 * Remove o arquivo de deploy do servidor.
	 * 
	 * @param file Arquivo que foi deployado no servidor ou que está sendo deployado no momento.
	 * @return Resultado da remoção do arquivo.
	 * @throws IOException
	 */
	public boolean removeDeployedFile(File file) throws IOException {
		return FileUtil.delete(file);
	}
	
	public File getFile(String path) {
		return new File (home, path);
	}
	
	public static void main(String[] args) {		
	}
	
	public DataSource getEmptyDataSource() {
		// Any other type, including null, gets a plain DataSource.
		if (type == ServerType.WildFly) {
			return new WFDataSource();
		}
		
		return new DataSource();
	}
	
	public ServerType getType() {
		return type;
	}
}
