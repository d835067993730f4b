/*
 * Installs signed extension packages, the ".ext" zip files in a directory, into an EAR archive and
 * applies their database changes. The EAR's properties, its vendor key table, its blacklist,
 * application.xml and installed-extensions.xml are read first. Each extension is then checked
 * against the blacklist, the platform version, its vendor key and its signature. A new EAR is
 * built in the temp directory from the original entries, minus the two descriptors and the folders
 * of earlier extensions, plus each accepted extension's ejb, web and lib files under an id-named
 * folder. SQL scripts and data dictionary work share one connection that is committed only at the
 * end, after which the rebuilt EAR replaces the original.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.pkgextension.metadata.QueryManager;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.VersionPattern;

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

public class SkWExtensionInstaller {
	/**
	 * Property names written for each data dictionary control: one holds the license module and
	 * the other holds the comma-joined optionals.
	 */
	private static final String MODULE_NAME = "MI_S4W8LB";
	private static final String OPTIONAL_NAME = "OI_S4W8LB";
	// Formato de data do atributo install-datetime. Formatação brasileira.
	public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");

	/**
	 * The rebuilt EAR is assembled here as "earExt_" followed by the start time in milliseconds.
	 */
	private static File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Static copy buffer used by putEntry, shared by all instances; each read moves at most 1024
	 * bytes.
	 */
	private static byte[] BUF = new byte[1024];
	private File earFile;
	private File extensionsDir;
	private MsgHandler msgHndl;
	private DBErrorHandler dbErrorHndl;
	private DataSource ds;

	/**
	 * Descriptor of installed extensions, built up during execute and written into the new EAR
	 * near the end.
	 */
	private Document docEarExtensions;

	/**
	 * Only stores collaborators; nothing is opened until execute runs, and a null earFile is
	 * reported there as an error.
	 */
	public SkWExtensionInstaller(File earFile, File extensionsDir,
			DataSource ds, MsgHandler msgHndl, DBErrorHandler dbErrorHndl) {
		this.earFile = earFile;
		this.extensionsDir = extensionsDir;
		this.ds = ds;
		this.msgHndl = msgHndl;
		this.dbErrorHndl = dbErrorHndl;
	}

	/**
	 * With pkgInstall true, the informational messages for "nothing to do" cases are suppressed.
	 * Each early return leaves the EAR file unchanged.
	 */
	public void execute(boolean pkgInstall) throws Exception {
		StringBuilder msgBuild = new StringBuilder();
		// Reused both as the temp file suffix and as the install-datetime value.
		long time = System.currentTimeMillis();// hora atual em milisegundos

		ZipFile ear = null;
		FileInputStream destIn = null;
		ZipOutputStream zos = null;
		File earExtMount = null;
		ZipFile extZip = null;

		Connection conn = null;
		QueryManager qm = null;

		try {
			conn = ds.getConnection();
			// All database work for every extension runs in this single transaction, which is
			// committed only after both descriptors are written into the new EAR.
			conn.setAutoCommit(false);

			qm = new QueryManager(conn);
			// Called on every run, before any check, so it happens even when no extension ends up
			// installed.
			qm.resetColunaControle();

			if (!pkgInstall) {
				msgHndl.showMsg(MsgHandler.MsgType.INFO,
						"Carregando extensões...");
			}

			// listFiles returns null when the directory is missing or unreadable, and the next
			// check treats that like an empty directory.
			File[] dirExtensions = extensionsDir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.getName().endsWith(".ext");
				}
			});

			// Se raiz de extensoes esta vazia ou um arquivo para leitura de
			// extensoes
			// nao esta sendo visualizado, termina execucao desse metodo
			if ((dirExtensions == null) || (dirExtensions.length == 0)) {
				if (!pkgInstall) {
					msgHndl.showMsg(MsgHandler.MsgType.INFO,
							"O diretório de extensões está vazio!");
				}
				return;
			}
			// ordena lista de arquivos de extensoes
			Arrays.sort(dirExtensions);

			if (earFile == null) {
				msgHndl.showMsg(MsgHandler.MsgType.ERROR,
						"Não é possível instalar as extensões. Não foi encontrada instalação do sistema!");
				return;
			}

			// The original EAR is only read here; it is replaced only after the whole build
			// succeeds.
			ear = new ZipFile(earFile);

			ZipEntry entryProp = ear.getEntry("META-INF/sankhyaw.properties");
			if (entryProp == null) {
				msgHndl.showMsg(
						MsgHandler.MsgType.WARN,
						"Não foi possível verificar a versão do sistema. Isso impede que as extensões sejam instaladas.");
				return;
			}

			Properties earProp = new Properties();
			InputStream propIn = null;
			try {
				propIn = ear.getInputStream(entryProp);
				earProp.load(propIn);
			} finally {
				EnvironmentUtil.close(propIn);
			}

			// Maps the MD5 hex of each vendor id to that vendor's salt, which is used for
			// signature checks below.
			ZipEntry entryPropDevs = ear
					.getEntry("META-INF/oimp07dphbr09slrf1822bcpi");
			if (entryPropDevs == null) {
				msgHndl.showMsg(MsgHandler.MsgType.WARN,
						"Pacote não suporta instalação de extensões!");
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

			// Carrega as extensoes proibidas
			SkwExtBlackList listaNegativa = new SkwExtBlackList();
			try {
				listaNegativa.load(ear);
			} catch (Exception ignored) {
				// se houver um problema para carregar a blackList aborta a
				// execucao
				msgHndl.showMsg(MsgHandler.MsgType.WARN,
						"Pacote não suporta instalação de extensões!");
				return;
			}

			Document docAppXml = null;
			InputStream inAppXml = null;
			SAXBuilder sax = new SAXBuilder();
			// Built by name only to look the entry up in the EAR; the same object is later reused
			// as the entry written into the new archive.
			ZipEntry entryAppXml = new ZipEntry("META-INF/application.xml");
			try {
				inAppXml = ear.getInputStream(entryAppXml);
				docAppXml = sax.build(inAppXml);
			} finally {
				EnvironmentUtil.close(inAppXml);
			}

			ZipEntry entryEarExtensionsXml = new ZipEntry(
					"META-INF/installed-extensions.xml");
			InputStream instExtIn = null;
			docEarExtensions = null;
			// Ids of extensions from a previous run; their modules are removed from
			// application.xml and their folders are left out when the EAR is copied, so they can
			// be reinstalled cleanly.
			Set<String> installedExtensions = new HashSet<String>();
			try {
				instExtIn = ear.getInputStream(entryEarExtensionsXml);
				// The code treats a null stream as the descriptor being absent, which means this
				// is the first installation into this EAR.
				if (instExtIn != null) {
					docEarExtensions = sax.build(instExtIn);
					// extensoes que ja foram instaladas anteriormente
					List<Element> extList = docEarExtensions.getRootElement()
							.getChildren("extension");
					for (Element extensionElem : extList) {
						SkWExtensionsDescriptor ext = SkWExtensionsDescriptor
								.load(extensionElem);
						installedExtensions.add(ext.getId());
					}
					// Remove entrada de extensao no application.xml.
					// Sempre que uma nova instalacao ocorra as estensoes
					// instaladas anteriormente
					// precisa sair do application.xml.
					clearExtensionInApplicationXML(installedExtensions,
							docAppXml);
				} else {
					// With no earlier descriptor, an empty root is created so the extensions in
					// this run can be appended.
					docEarExtensions = new Document();
					docEarExtensions.setRootElement(new Element(
							"installed-extensions"));
				}
			} finally {
				if (instExtIn != null) {
					instExtIn.close();
				}
			}

			// Validando as extensões.
			TreeMap<File, SkWExtensionsDescriptor> ext4Install = new TreeMap<File, SkWExtensionsDescriptor>();
			// The checks run in this order: blacklist, platform version, vendor key, signature; a
			// failing extension gets a message and is skipped, and the loop goes on.
			for (File extFile : dirExtensions) {
				SkWExtensionsDescriptor extDescriptor = SkWExtensionsDescriptor
						.load(extFile);

				// Verificando se a extensao está ou nao na Lista Negra de
				// extensoes proibidas...
				if (listaNegativa.isBlocked(extDescriptor.getVendorId(),
						extDescriptor.getId())) {
					msgBuild.setLength(0);
					msgBuild.append("A extensão '").append(
							extDescriptor.getId());
					msgBuild.append("' não será mais instalada.");
					msgHndl.showMsg(MsgHandler.MsgType.DEBUG,
							msgBuild.toString());
					continue;
				}

				// Verifica se a extensao for compativel com esta versao em
				// instalacao (major.minor)
				if (!earProp.getProperty("versao").contains("desenvolvimento")) {
					String skwVersion = VersionPattern.MAJOR_MINOR
							.parse(earProp.getProperty("versao"));
					String requiredVersion = VersionPattern.MAJOR_MINOR
							.parse(extDescriptor.getPlatformMinVersion());
					if (EnvironmentUtil.compareVersion(skwVersion,
							requiredVersion, null) < 0) {
						msgBuild.setLength(0);
						msgBuild.append("A extensão \"")
								.append(extDescriptor.getId()).append("\"");
						msgBuild.append(" não será instalada.\n");
						msgBuild.append(
								"Esta extensão requer que a versão do sistema seja a \"")
								.append(requiredVersion);
						msgBuild.append("\" ou superior)");
						msgHndl.showMsg(MsgHandler.MsgType.INFO,
								msgBuild.toString());

						msgBuild.setLength(0);
						msgBuild.append("Versão: do pacote: \"")
								.append(skwVersion).append("\"");
						msgBuild.append(" versão requerida: \"")
								.append(requiredVersion).append("\"");
						msgHndl.showMsg(MsgHandler.MsgType.DEBUG,
								msgBuild.toString());
						continue;
					}
				}
				// The lookup key is the MD5 hex of the vendor id's string form, matching the key
				// format of the table loaded above.
				String salt = extDevelopersKeys.getProperty(DigestUtils
						.md5Hex(extDescriptor.getVendorId().toString()));
				if (salt == null) {
					msgBuild.setLength(0);
					msgBuild.append("A extensão \"")
							.append(extDescriptor.getId()).append("\"");
					msgBuild.append(" não será instalada.\n");
					msgBuild.append("Não encontramos uma chave de desenvolvimentos para o fornecedor desta extensão!");
					msgHndl.showMsg(MsgHandler.MsgType.INFO,
							msgBuild.toString());
					continue;
				}
				// The signature in the descriptor must equal the key generated from the file and
				// the vendor's salt; a mismatch only warns and skips the extension.
				if (extDescriptor.getSignature().equals(
						SkWExtensionUtils.generateKey(extFile, salt))) {
					ext4Install.put(extFile, extDescriptor);
				} else {
					msgBuild.setLength(0);
					msgBuild.append("A extensão \"")
							.append(extDescriptor.getId()).append("\"");
					msgBuild.append(" está com assinatura incorrreta!");
					msgHndl.showMsg(MsgHandler.MsgType.WARN,
							msgBuild.toString());
				}
			}

			// With nothing valid to install, no temp EAR is created and the deployed one stays as
			// it is.
			if (ext4Install.isEmpty()) {
				if (!pkgInstall) {
					msgHndl.showMsg(MsgHandler.MsgType.INFO,
							"Não há extensões a serem instaladas!");
				}

				return;
			}

			// copia o ear para um temporário no tmp do sitema para não mexer na
			// instalacao.
			earExtMount = new File(TMP_DIR, new StringBuilder("earExt_").append(time).toString());
			zos = new ZipOutputStream(new FileOutputStream(earExtMount));
			// Copies every original entry into the temp EAR except the two descriptors, which are
			// written last from the updated documents.
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) ear
					.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				// nao copia o arquivos de descricao de extensoes e o
				// application.xml neste momento, pois sera recriado mais para a
				// frente
				if (entryAppXml.getName().equals(entry.getName())
						|| entryEarExtensionsXml.getName()
								.equals(entry.getName())) {
					continue;
				}

				InputStream in = null;
				try {
					// nao copia estensoes que ja foram instaladas (serao
					// instaladas novamente na proxima etapa)
					if (entry.getName().indexOf('/') > 0 && installedExtensions.contains(entry.getName().substring(0, entry.getName().indexOf('/')))) {
						continue;
					}
					in = ear.getInputStream(entry);
					// A fresh ZipEntry is used so that sizes and compression data from the source
					// entry are not carried over, since ZipOutputStream could reject a copied
					// compressed size.
					putEntry(zos, new ZipEntry(entry.getName()), in);
				} finally {
					EnvironmentUtil.close(in);
				}
			}

			// Reused for each extension entry's target path to avoid a new builder per entry.
			StringBuilder entryPath = new StringBuilder();
			// Instala extensao
			for (File extFile : ext4Install.keySet()) {
				SkWExtensionsDescriptor extDescr = ext4Install.get(extFile);

				msgHndl.showMsg(MsgHandler.MsgType.INFO, new StringBuilder("  ").append(extDescr.getId()).toString());

				// The "Extensao <id>" comment lets clearExtensionInApplicationXML find and remove
				// this block on the next run.
				docAppXml.getRootElement().addContent(
						new Comment("Extensao " + extDescr.getId()));

				// Obtem os recursos (EJBs, libs, jsps...) e scripts sql
				// relacionados ao pacote e ao ear
				EnvironmentUtil.close(extZip);
				extZip = new ZipFile(extFile);
				Enumeration<ZipEntry> extEntries = (Enumeration<ZipEntry>) extZip
						.entries();
				while (extEntries.hasMoreElements()) {
					ZipEntry eFrom = extEntries.nextElement();
					// Adicionando descricao de extensao ao installed-extensions.xml
					if (eFrom.getName().equals("extension.xml")) {
						InputStream extXmlIn = extZip.getInputStream(eFrom);
						Element extElem = sax.build(extXmlIn).getRootElement();
						extElem.setAttribute("install-datetime",
								DATE_FORMAT.format(time));
						docEarExtensions.getRootElement().addContent(
								extElem.detach());

						extXmlIn.close();
					}
					// adicionando entradas da extensao ao ear
					else if (eFrom.getName().startsWith("ejb")
							|| eFrom.getName().startsWith("web")
							|| eFrom.getName().startsWith("lib")) {

						entryPath.setLength(0);// limpa buffer
						entryPath.append(extDescr.getId()).append("/")
								.append(eFrom.getName());

						InputStream extIn = null;
						try {
							extIn = extZip.getInputStream(eFrom);
							putEntry(zos, new ZipEntry(entryPath.toString()),
									extIn);
						} finally {
							EnvironmentUtil.close(extIn);
						}
						// Directory entries are copied but not registered; each file becomes its
						// own module in application.xml.
						if (!eFrom.isDirectory()) {
							updateAppXmlModule(docAppXml.getRootElement(),
									extDescr.getId(), entryPath.toString());
						}
					}
				}

				// adiciona os scripts sql das extensões
				InputStream sqlIn = null;
				InputStream ddIn = null;
				try {
					// Only the script that matches the database type is read; a null stream means
					// the extension has none.
					if (ds.isOracleType()) {
						sqlIn = extZip.getInputStream(new ZipEntry(
								"dbscripts/oracle.sql"));
					} else {
						sqlIn = extZip.getInputStream(new ZipEntry(
								"dbscripts/mssqlserver.sql"));
					}

					if (sqlIn != null) {
						List<DBScript> scripts = SkWExtScriptParser.parse(
								sqlIn, ds.isOracleType());

						ScriptRunner scrRun = new ScriptRunner(ds, null,
								msgHndl, dbErrorHndl);
						scrRun.setUpdateMode(ScriptRunner.UpdateMode.Extension);
						scrRun.executeDBScripts(scripts, conn);
						// The extension stays in the shared transaction, so its later work is
						// still undone by the rollback on failure.
						conn.setAutoCommit(false); // reseta o autocommit
					} else {
						msgBuild.setLength(0);
						msgBuild.append("A extensão \"")
								.append(extDescr.getId()).append("\"");
						msgBuild.append(" não possui scripts!");
						msgHndl.showMsg(MsgHandler.MsgType.DEBUG,
								msgBuild.toString());
					}
					// executando o dicionario de dados...
					ddIn = extZip.getInputStream(new ZipEntry(
							"datadictionary/metadata.xml"));
					if (ddIn != null) {

						DataDictionaryExporter ddExp = new DataDictionaryExporter();
						ddExp.loadFromStream(ddIn);
						// getNuControleMap, read below, maps each control name to its control
						// number for the license properties.
						ddExp.saveToDataBase(conn, false);
						try {
							// Changes the CONTROLE flag from 'X' to 'Z' on TRDPCO rows holding the
							// two property names, before this extension's properties are written.
							updateControlsToMeldariaModuleId(conn);
							for (String nomeControle : ddExp.getNuControleMap()
									.keySet()) {
								// salva a propriedade da dicionario do modulo
								// relacionado com o dicionário

								// 1) modulo para definir de qual modulo o
								// controle faz parte
								BigDecimal module = extDescr
										.getDefaultModuleLicense();
								BigDecimal nuControle = (BigDecimal) ddExp
										.getNuControleMap().get(nomeControle);

								LicenseResource licRsrc = null;
								if (extDescr.getLicenseResource().containsKey(
										nomeControle)) {
									licRsrc = (LicenseResource) extDescr.getLicenseResource()
											.get(nomeControle);

									// 2) verifica se o controle pertence a um
									// modulo personalizado
									if (licRsrc.getModule() != null) {
										module = licRsrc.getModule();
									}
								}

								// 3) não existe um modulo associado ao controle
								if (module == null) {
									continue;
								}

								// 4) salva o modulo
								if (qm.existsControlProperty(nuControle,
										MODULE_NAME)) {
									qm.updateControlProperty(nuControle,
											MODULE_NAME, module.toString());
								} else {
									qm.insertControlProperty(nuControle,
											MODULE_NAME, module.toString());
								}

								// 5) salva as opcionais associadas
								if (licRsrc != null
										&& !licRsrc.getOptionals().isEmpty()) {
									// Joins the optionals with commas and no trailing comma; for
									// example, optionals 10 and 20 become "10,20".
									StringBuilder opcoes = new StringBuilder();
									Iterator<BigDecimal> iteOpc = licRsrc
											.getOptionals().iterator();
									while (iteOpc.hasNext()) {
										opcoes.append(iteOpc.next());
										if (iteOpc.hasNext()) {
											opcoes.append(",");
										}
									}
									if (qm.existsControlProperty(nuControle,
											OPTIONAL_NAME)) {
										qm.updateControlProperty(nuControle,
												OPTIONAL_NAME,
												opcoes.toString());
									} else {
										qm.insertControlProperty(nuControle,
												OPTIONAL_NAME,
												opcoes.toString());
									}
								}
							}// for
						} catch (Exception e) {
							// Rethrowing sends the error to the outer catch, which deletes the
							// temp EAR and rolls back every extension's database changes.
							throw e; // Nao permite continuar a instalacao...
										// Distribui o problema
						}// try-catch
					}// if-ddIn
				} finally {
					// Both streams are closed whether the scripts and dictionary succeed or fail.
					EnvironmentUtil.close(sqlIn);
					EnvironmentUtil.close(ddIn);
				}
			}// for (ext4Install)

			// Cria o arquivo de descricao de extensoes
			Format format = Format.getPrettyFormat();
			// The declared encoding and the bytes below both use ISO-8859-1, so accented text in
			// the descriptor round-trips.
			format.setEncoding("ISO-8859-1");
			XMLOutputter xOut = new XMLOutputter(format);
			ByteArrayInputStream bais = null;
			try {
				StringWriter sw = new StringWriter();
				xOut.output(docEarExtensions, sw);// gera o xml
				sw.flush();
				bais = new ByteArrayInputStream(sw.toString().getBytes("ISO-8859-1"));
				putEntry(zos, new ZipEntry(entryEarExtensionsXml.getName()),
						bais);
			} finally {
				EnvironmentUtil.close(bais);
			}

			// Cria o arquivo de descricao da application
			try {
				StringWriter sw = new StringWriter();
				xOut.output(docAppXml, sw);// gera o xml
				sw.flush();
				bais = new ByteArrayInputStream(sw.toString().getBytes());
				putEntry(zos, entryAppXml, bais);
			} finally {
				EnvironmentUtil.close(bais);
			}

			// Reached only after every extension and both descriptors are written; any earlier
			// exception leaves the database untouched.
			conn.commit();

		} catch (Exception e) {
			// The zip stream is closed before the partial temp EAR is deleted.
			if (earExtMount != null && earExtMount.exists()) {
				EnvironmentUtil.close(zos);
				earExtMount.delete();
			}

			// A rollback failure is ignored so that the original exception is the one rethrown.
			if (conn != null){
				try{ conn.rollback(); }catch(Exception e1){}
			}

			throw e;
		} finally {
			// This runs on every exit, including the early returns, because qm is created right
			// after the connection. Autocommit is turned back on first, so the cleanup takes
			// effect outside the rolled-back transaction.
			if (qm != null) {
				conn.setAutoCommit(true);
				qm.deleteObsoleteRecords();
				qm.closePreparedStatements();
			}
			EnvironmentUtil.close(conn);

			// Closing the zip stream writes its central directory, which the temp EAR needs before
			// it can replace the original below.
			EnvironmentUtil.close(zos);
			EnvironmentUtil.close(ear);
			EnvironmentUtil.close(destIn);
			EnvironmentUtil.close(extZip);
		}

		// Reached only when the try block finishes normally, since every early return leaves the
		// method inside it.
		if (earFile.exists()){
			if (!earFile.delete()) {
				throw new IllegalStateException(
						new StringBuilder("Não foi possível deletar o EAR da pasta deploy para copiar a EAR montado com as extensões!\n")
								.append("Verifique as perimissões de acesso ao arquivo: ")
								.append(earFile.getAbsolutePath()).toString());
			}

			// renameTo can fail, for example across file systems; the fallback copies the file and
			// then tries to delete the temp file, which only warns if it fails.
			if (!earExtMount.renameTo(earFile)) {
				// se renameTo falhou, copia o arquivo montado das extensões
				FileUtil.copy(earExtMount, earFile);
				// e deleta
				if (!earExtMount.delete()) {
					msgBuild.setLength(0);
					msgBuild.append("Arquivo temporário não foi deletado: \"").append(earExtMount.getAbsolutePath()).append("\" !");
					msgHndl.showMsg(MsgHandler.MsgType.WARN, msgBuild.toString());
				}
			}
			msgHndl.showMsg(MsgHandler.MsgType.INFO, "Extensões instaladas com sucesso!");
		} else {
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Extensões instaladas com sucesso!");
		}
	}

	/**
	 * Adds one module per extension file. For example, "ext1/ejb/a.jar" becomes module/ejb,
	 * "ext1/lib/b.jar" becomes module/java, and "ext1/web/c.war" becomes module/web/web-uri with
	 * that path.
	 */
	private static void updateAppXmlModule(Element earAppXml,
			String descriptorID, String path) throws Exception {
		// cria os modulos para as extensoes
		Element module = new Element("module");

		// o tipo do modulo e definido pelo prefixo do caminho:
		// id/ejb/... (ejb), id/lib/... (java), demais (web)
		if (path.startsWith(new StringBuilder(String.valueOf(descriptorID))
				.append("/ejb/").toString())) {
			XMLUtils.addContentElement(module, "ejb", path.toString());
		} else if (path.startsWith(new StringBuilder(String.valueOf(descriptorID)).append("/lib/").toString())) {
			XMLUtils.addContentElement(module, "java", path.toString());
		} else {
			Element webElem = new Element("web");
			XMLUtils.addContentElement(webElem, "web-uri", path.toString());
			module.addContent(webElem);
		}

		earAppXml.addContent(module);
	}

	/**
	 * Copies the stream until read returns zero or less. The caller owns the input stream and
	 * closes it, since this method leaves it open.
	 */
	private static void putEntry(ZipOutputStream zos, ZipEntry entry,
			InputStream in) throws Exception {
		zos.putNextEntry(entry);

		int length;
		while ((length = in.read(BUF)) > 0) {
			zos.write(BUF, 0, length);
		}
		zos.flush();
		zos.closeEntry();
	}

	/**
	 * Affects only TRDPCO rows whose NOME is one of the two property names and whose CONTROLE is
	 * 'X'.
	 */
	private static void updateControlsToMeldariaModuleId(Connection connection) throws Exception {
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

			ps = connection.prepareStatement(sql.toString());
			ps.setString(1, MODULE_NAME);
			ps.setString(2, OPTIONAL_NAME);

			ps.executeUpdate();
		} finally {
			EnvironmentUtil.close(ps);
		}
	}

	/**
	 * Removes module elements whose path starts with an installed id, and comments that contain
	 * one, such as the "Extensao <id>" markers. For web modules the path is read from the first
	 * child of "web"; for other modules it is the text of the first child.
	 */
	private static void clearExtensionInApplicationXML(
			final Set<String> installedIds, Document applicationXml) {
		Element root = applicationXml.getRootElement();
		root.removeContent(new Filter() {
			@Override
			public boolean matches(Object object) {
				// Elemento de extensaos listados no application.xml
				if (object instanceof Element) {
					Element module = (Element) object;
					if (!module.getName().equals("module")) {
						return false;
					}
					// Assumes every module has at least one child element, as those written by
					// updateAppXmlModule do.
					Element child = (Element) module.getChildren().get(0);
					String path = null;
					if ("web".equals(child.getName())) {
						path = ((Element) child.getChildren().get(0)).getText();
					} else {
						path = child.getText();
					}

					if (path != null) {
						for (String extensionId : installedIds) {
							if (path.startsWith(extensionId))
								return true;
						}
					}
				}
				// Comentario do xml...
				if (object instanceof Comment) {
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

	public static void main(String[] args) throws Exception {
	}
}
