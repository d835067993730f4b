/*
 * Models a JBoss installation as a Server whose deploy and conf directories and mge-ds.xml data
 * source file sit under server/default, with the version read from the lib/jboss-system.jar
 * manifest at construction. The port arrangement round-trips through conf/jboss-service.xml:
 * configurePorts writes it from a bundled template, adding a ServiceBindingManager mbean for
 * non-default arrangements, and loadPorts parses the ports-NN name back. extractEar copies the
 * ejb, lib and web entries of an EAR into server/default and expands .war files into directories.
 * Other methods clear temporary directories, remove bundled services and trigger a redeploy by
 * touching a file's timestamp.
 */
package br.com.meldaria.skw.environment.servers;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.servers.jboss.JBossMemorySetter;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.VersionPattern;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class JBossServer extends Server {

	private static final String RESOURCE_JBOSSSERVICE_TEMPLATE = "jboss/jboss-service-xml.resource";
	private static final String VAR_JBOSS_PORTSCONFIG = "<!--ARRANJO_DE_PORTA_PADRAO-->";
	public static final String PATH_WS_SAR = "server/default/deploy/jbossws14.sar";
	public static final String PATH_CONF_DIR = "server/default/conf";
	public static final String PATH_DEFAULT_DIR = "server/default";
	public static final String PATH_DEPLOY_DIR = "server/default/deploy";
	public static final String FILENAME_SERVICE_XML = "jboss-service.xml";

	/**
	 * Leaves dataSource as it was when mge-ds.xml is absent; otherwise it parses the file and
	 * attaches the handler used for messages.
	 */
	public void loadDataSource(MsgHandler msgHndlr) throws Exception {
		if (mgeDsFile.exists()) {
			this.dataSource = DataSource.fromMgeDsXml(mgeDsFile);
			this.dataSource.setMsgHndl(msgHndlr);
		}
	}
	
	/**
	 * JBoss needs no post-deploy step here; redeploy only touches the file.
	 */
	public void afterDeploy(File deployedFile) throws Exception {}
	
	public JBossServer(File jbossHome, String name) {
		this.home = jbossHome;
		this.name = name;
		this.type = Server.ServerType.JBoss;
		deploymentDir = new File(jbossHome, PATH_DEPLOY_DIR);
		configDir = new File(jbossHome, PATH_CONF_DIR);
		mgeDsFile = new File(deploymentDir, "mge-ds.xml");
		so = EnvironmentUtil.getSO();
		JarFile jarFile = null;
		try {
			// The constructor fails with IllegalStateException if this jar or its
			// Specification-Version attribute can't be read, so a directory without it can't
			// become a JBossServer.
			jarFile = new JarFile(new File(jbossHome, "lib/jboss-system.jar"));
			Manifest manifest = jarFile.getManifest();
			String rawVersion = manifest.getMainAttributes().getValue("Specification-Version");
			// A raw value of 4.2.3, for example, gives the description "JBoss 4.2.3".
			this.description = new StringBuilder("JBoss ").append(rawVersion).toString();
			
			this.version = VersionPattern.MAJOR_MINOR_RELEASE.parse(rawVersion) ;
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível obter a versão do JBoss utilizado!", e);
		} finally {
			EnvironmentUtil.close(jarFile);
		}
	}

	@Override
	public void clearTmpFiles() {
		File dirLog = getFile("server/default/log");
		File dirTmp = getFile("server/default/tmp");
		File dirWork = getFile("server/default/work");
		
		if (dirLog.exists()) {
			FileUtil.delete(dirLog);
		}
		
		if (dirTmp.exists()) {
			FileUtil.delete(dirTmp);
		}
		
		if (dirWork.exists()) {
			FileUtil.delete(dirWork);
		}
	}

	@Override
	public void loadPorts() throws Exception {
		InputStream in = null;
		try {
			File serviceXml = new File(home, PATH_CONF_DIR + "/" + FILENAME_SERVICE_XML);
			if (!serviceXml.exists()) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("\n\nERRO AO OBTER COFNIGURAÇÕES DO ARRANJO DE PORTAS DO SERVIDOR \"").append(this.name)
						.append("\" cuja a instalacao esta em:\n").append(home.getAbsolutePath())
						.append("\nPor favor reinstale-o ou caso o diretÃ³rio do mesmo tenha sido removido selecione o servidor \"")
						.append(this.name)
						.append("\" e remova o registro na opção:\n# Início >> Servidor >> [6] Cancelar registro do servidor\n\n");
				System.console().printf(errMsg.toString());
				throw new IllegalStateException(errMsg.toString());
			}

			in = new FileInputStream(serviceXml);
			Document doc = new SAXBuilder().build(in);
			List<Element> mbeans = doc.getRootElement().getChildren("mbean");
			// The default is set before scanning, so a file without the binding mbean, or with a
			// number other than 01 to 03, yields PORTS_00 (port 8080).
			this.ports = Arranje.PORTS_00;
			for (Element mbean : mbeans) {
				if ("org.jboss.services.binding.ServiceBindingManager".equals(mbean.getAttributeValue("code"))) {
					List<Element> attsList = mbean.getChildren("attribute");
					for (Element attElem : attsList) {
						if ("ServerName".equals(attElem.getAttributeValue("name"))) {
							// Needs exactly two digits after "ports-": "ports-02" gives PORTS_02,
							// "ports-7" matches nothing. If several attributes match, the last one
							// wins.
							Pattern p = Pattern.compile("ports-(\\d\\d)");
							Matcher m = p.matcher(attElem.getText());
							if (m.find()) {
								if ("01".equals(m.group(1))) {
									ports = Arranje.PORTS_01;
								} else if ("02".equals(m.group(1))) {
									ports = Arranje.PORTS_02;
								} else if ("03".equals(m.group(1))) {
									ports = Arranje.PORTS_03;
								}
							}
						}
					}
				}
			}
		} finally {
			EnvironmentUtil.close(in);
		}

		return;
	}

	@Override
	public void configurePorts(Arranje ports) throws Exception {
		// Always rewrites jboss-service.xml from the bundled template. For PORTS_00 the
		// placeholder comment stays in place, so no binding manager is written, and loadPorts
		// reads that back as PORTS_00.
		String jbossService = FileUtil.readStream(JBossServer.class.getResourceAsStream(RESOURCE_JBOSSSERVICE_TEMPLATE));
		if (ports != Arranje.PORTS_00) {
			String portsElemnt = getPortsElement(ports);
			jbossService = jbossService.replace(VAR_JBOSS_PORTSCONFIG, portsElemnt);
		}
		FileUtil.writeFile(jbossService, new File(getConfigDir(), FILENAME_SERVICE_XML));
	}

	/**
	 * Only called for arrangements other than PORTS_00. The ServerName written here uses the same
	 * ports-NN form that the loadPorts pattern reads.
	 */
	private String getPortsElement(Arranje ports) {
		String portsStr;
		switch (ports) {
		case PORTS_01:
			portsStr = "ports-01";
			break;
		case PORTS_02:
			portsStr = "ports-02";
			break;
		case PORTS_03:
			portsStr = "ports-03";
			break;
		default:
			portsStr = null;
		}
		StringBuilder stb = new StringBuilder();
		stb.append("\n\t\t <mbean code=\"org.jboss.services.binding.ServiceBindingManager\" name=\"jboss.system:service=ServiceBindingManager\"> ");
		stb.append("\n\t     <attribute name=\"ServerName\">");
		stb.append(portsStr);
		stb.append("</attribute> ");
		stb.append("\n\t     <attribute name=\"StoreURL\">${jboss.home.url}/docs/examples/binding-manager/sample-bindings.xml</attribute> ");
		stb.append("\n\t     <attribute name=\"StoreFactoryClassName\"> ");
		stb.append("\n\t       org.jboss.services.binding.XMLServicesStoreFactory ");
		stb.append("\n\t     </attribute> ");
		stb.append("\n\t   </mbean>\t ");
		return stb.toString();
	}

	/**
	 * Deleta o JBOSS-WS.
	 */
	public boolean deleteJbossWsSar(MsgHandler msgHndl) {
		File sar = new File(home, PATH_WS_SAR);
		if (sar.exists()) {
			if (FileUtil.delete(sar)) {
				msgHndl.showMsg(MsgHandler.MsgType.INFO, "Removendo serviço obsoleto do JBoss: " + sar.getName());
			}
		}
		if (sar.exists()) {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Falha ao deletar o arquivo:\n "	+ sar.getAbsolutePath()+ "\n SERÁ NECESSÁRIO TENTAR NOVAMENTE OU DELETAR ESTE ARQUIVO MANUALMENTE! ");
			return false;
		}

		return true;
	}
	
	public ServerMemorySetter getMemorySetter(MsgHandler msgHndlr) {
		// Builds a new setter on each call, bound to this installation's home.
		return new JBossMemorySetter(this.home, msgHndlr);
	}

	@Override
	public void redeploy(File deployedFile) throws Exception {
		// Only the last-modified time changes, so the file's contents stay as they are while it
		// counts as changed.
		deployedFile.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Remove o serviço HttpInvoker.
	 *
	 * @param jbossServer
	 *            servidor JBoss
	 */
	public static void removeHttpInvoker(JBossServer jbossServer) throws IOException {
		File httpInvokerSar = new File(jbossServer.getHome(), "server/default/deploy/http-invoker.sar");
		if (httpInvokerSar.exists()) {
			FileUtil.delete(httpInvokerSar);
		}
	}

	@Override
	public void extractEar(File earFile, String sufixo) throws Exception {
		ZipFile zipFile = null;
		ZipInputStream zis = null;
		ZipEntry entry = null; 
		
		File defaultDir = new File(home, PATH_DEFAULT_DIR);
		try {
			zipFile = new ZipFile(earFile);
			zis = new ZipInputStream(new FileInputStream(earFile));
			entry = zis.getNextEntry();
			
			for (; entry != null; entry = zis.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}

				// This is only a prefix test; extractEntry then requires the parent directory to
				// be exactly lib, ejb or web.
				if (!entry.getName().startsWith("ejb") && !entry.getName().startsWith("lib") && !entry.getName().startsWith("web")) {
					continue;
				}
				
				extractEntry(entry, zipFile, defaultDir, sufixo);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			EnvironmentUtil.close(zis);
			EnvironmentUtil.close(entry);
			EnvironmentUtil.close(zipFile);
		}
	}

	private void extractEntry(ZipEntry zipEntry, ZipFile zipFile, File jbossDir, String sufixo ) throws IOException {
		Path zipEntryPath = Paths.get(zipEntry.getName());
		// The suffix passes through replaceAll, so it is treated as a regular expression: with
		// "-dev", "ejb/app-dev.jar" becomes deploy/app.jar, and "lib/x-dev.jar" becomes lib/x.jar.
		String fileName = zipEntryPath.getFileName().toString().replaceAll(sufixo, "");
		
		StringBuilder sbFileOutput = new StringBuilder();
		sbFileOutput.append(jbossDir);

		if ("lib".equals(zipEntryPath.getParent().toString())) {
			sbFileOutput.append("/lib/");
			sbFileOutput.append(fileName);
		} else if ("ejb".equals(zipEntryPath.getParent().toString()) || "web".equals(zipEntryPath.getParent().toString())) {
			sbFileOutput.append("/deploy/");
			sbFileOutput.append(fileName);
		} else {
			// Nested entries such as "web/sub/a.war" have parent "web/sub" and are skipped without
			// writing anything.
			return;
		}
		
		File destFile = new File(sbFileOutput.toString());

		// Any previous jar or expanded directory is removed first, so the new output replaces the
		// old deployment instead of merging with it.
		FileUtil.delete(destFile);
		
		InputStream in = null;
		BufferedOutputStream fos = null;
		try {
			in = zipFile.getInputStream(zipEntry);
			File tmpWar = null;
			
			// arquivos .war são gravados em um temporário e descompactados no destino
			if (fileName.endsWith(".war")) {
				File tmpDir = new File(System.getProperty("java.io.tmpdir"));
				// The temporary copy takes the destination's name inside java.io.tmpdir; a stale
				// copy is deleted before writing.
				tmpWar = new File(tmpDir, destFile.getName());
				FileUtil.delete(tmpWar);
				fos = new BufferedOutputStream(new FileOutputStream(tmpWar));
			} else {
				fos = new BufferedOutputStream(new FileOutputStream(destFile));
			}
			
			byte[] buffer = new byte[1024];
			int length = 0;
			// read returns -1 at end of stream, which ends the copy.
			while ((length = in.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
	
			// The stream is closed here, before unzipping, so all buffered bytes reach the
			// temporary war.
			EnvironmentUtil.close(fos);

			if (tmpWar != null) {
				// The war is deployed exploded, as a directory named like the archive, for example
				// deploy/app.war/.
				destFile.mkdir();
				FileUtil.unzip(tmpWar, destFile);
				FileUtil.delete(tmpWar);
			}
		} finally {
			EnvironmentUtil.close(in);
			EnvironmentUtil.close(fos);
			EnvironmentUtil.close(zipEntry);
		}
	}

	public static void main(String[] args) throws Exception {
		// Manual entry point that extracts an EAR into a local installation, stripping a build
		// suffix from entry names.
		Server server = Server.instance(new File("/home/devuser/sk-java/as/jboss_producao/"));
		server.extractEar(new File("/home/devuser/Downloads/sankhyaw_desenvolvimentob7212.ear"), "-desenvolvimentob7212");
	}
}
