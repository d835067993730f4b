/*
 * Each test gets a fresh database seeded with one system row each in TDDCAM, TDDINS and TRDCON;
 * stubs.db.dir is pointed at a temporary folder for the test and restored afterwards. The tests
 * build a minimal EAR zip and signed extension zips in an extensions folder, then run
 * SkWExtensionInstaller on them. Messages reach msgs as "[TYPE] text" lines and are checked
 * together with the EAR entries and the database rows. The last test builds its package with
 * SkwExtensionExporter from a second, developer schema before installing it.
 */
package br.com.meldaria.skw.environment.pkgextension;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.SkwExtensionExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs signed extension packages into an EAR the test makes and into the database stand-in
 * (stubs/): EAR entries and descriptors, dictionary rows, scripts, licence module and optionals,
 * signature check, removal of a dropped package's rows, the blacklist stop, and a package the
 * Extension Tool generates.
 */
public class SkWExtensionInstallerTest {

	/** The vendor key the EAR carries for vendor 647 (made up by the test). */
	private static final String SALT = "sal-do-fornecedor-de-teste";

	/**
	 * Every XML entry starts with this header, and ISO-8859-1 matches the charset zip() uses to
	 * write entry contents.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects every message from the installer and the DataSource; it is cleared between the two
	 * installs so the later checks see only the second run.
	 */
	private final StringBuilder msgs = new StringBuilder();
	/**
	 * The value is read when JUnit builds the test instance, before setUp changes the property, so
	 * tearDown can restore it.
	 */
	private final String dbDirBefore = System.getProperty("stubs.db.dir");
	private DataSource ds;
	private Connection conn;
	private File extDir;

	/**
	 * Returns a new DataSource for the given user, prepared by standIn. Its handler formats both
	 * overloads into msgs.
	 */
	private DataSource dataSource(String user) {
		return standIn(new DataSource(new MsgHandler() {
			public void showMsg(MsgType type, String msg) {
				msgs.append("[").append(type).append("] ").append(msg).append("\n");
			}

			public void showMsg(MsgType type, String msg, Throwable e) {
				// The exception's text is folded into the same line, so assertions can match it
				// too.
				showMsg(type, msg + " " + e);
			}
		}), user);
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("stubs.db.dir", tmp.newFolder("db").getPath());
		// EXTTESTE is the target of every install; the last test also adds DEVEXT as the developer
		// database.
		ds = dataSource("EXTTESTE");
		conn = ds.getConnection();
		// the system's own dictionary: numbering of new rows continues from it
		sql(conn, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, CONTROLE) VALUES (100, 'TSIUSU', 'CODUSU', '0')");
		// These rows have CONTROLE '0', while rows installed from extensions get 'X'. The removal
		// step must leave the '0' rows alone, which the final TSIUSU count checks.
		sql(conn, "INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, CONTROLE) VALUES (10, 'Usuario', '0')");
		// menuPrincipal (number 20) is the system menu that the first test later links to extA's
		// screen through TRDFCO.
		sql(conn, "INSERT INTO TRDCON (NUCONTROLE, NOME, CONTROLE) VALUES (20, 'menuPrincipal', '0')");
		extDir = tmp.newFolder("extensoes");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
		if (dbDirBefore != null) {
			System.setProperty("stubs.db.dir", dbDirBefore);
		} else {
			System.clearProperty("stubs.db.dir");
		}
	}

	/**
	 * A static helper taking any connection, so the last test can also use it on the developer
	 * database; params bind by position from 1.
	 */
	private static void sql(Connection c, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	/**
	 * Runs a query on the target connection and returns the first column of the first row as text,
	 * or null when there are no rows.
	 */
	private String query(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Entries alternate name and content, so the array must have an even length. A file of the
	 * same name is overwritten.
	 */
	private static void zip(File file, String... entries) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				// Contents are written as ISO-8859-1, so entry() reading with the same charset
				// gets the same text back.
				zos.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
				zos.closeEntry();
			}
		}
	}

	/**
	 * A missing entry gives null, which the tests use to show that something was not installed or
	 * was removed.
	 */
	private static String entry(File zipFile, String name) throws Exception {
		try (ZipFile zip = new ZipFile(zipFile)) {
			ZipEntry e = zip.getEntry(name);
			if (e == null) {
				return null;
			}
			try (InputStream in = zip.getInputStream(e)) {
				return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
		}
	}

	private File ear(String... extra) throws Exception {
		// TemporaryFolder refuses to create an existing folder name, so each test builds one EAR.
		File ear = new File(tmp.newFolder("deploy"), "sankhyaw.ear");
		// The base EAR has an application.xml with one EJB module, and package properties with
		// platform version 4.2.0b100, above the 4.1.0b1 minimum the descriptors ask for. It also
		// has the vendor key entry, MD5 hex of "647" mapped to SALT, and core.jar, which every
		// install must leave unchanged.
		String[] entries = { "META-INF/application.xml", "<application><module><ejb>ejb/core.jar</ejb></module></application>",
				"META-INF/pkg.properties", "skwVersionFull=4.2.0b100\nhudsonDateId=2024-01-10_10-00-00\npkgDescription=Sistema\n",
				"META-INF/oimp07dphbr09slrf1822bcpi", DigestUtils.md5Hex("647") + "=" + SALT + "\n", "ejb/core.jar", "core" };
		// Extra pairs are appended after the base entries, as the blacklist file is in the second
		// test.
		String[] all = new String[entries.length + extra.length];
		System.arraycopy(entries, 0, all, 0, entries.length);
		System.arraycopy(extra, 0, all, entries.length, extra.length);
		zip(ear, all);
		return ear;
	}

	/** extension.xml of vendor 647: the control id + ".tela" goes under licence module 12, optional 5. */
	private static String descriptor(String id) {
		// Vendor 647 matches the EAR's key entry. SIGN is a placeholder that extension() replaces
		// with the real key.
		return XML + "<extension><id>" + id + "</id><description>Extensão " + id + "</description><version>1.0</version>"
				+ "<platform-min-version>4.1.0b1</platform-min-version><build-timestamp>10/01/2024 10:00</build-timestamp>"
				+ "<vendor><id>647</id><name>Fornecedor</name></vendor>"
				+ "<license-by-resource><default-module>9</default-module>"
				+ "<resource><id>" + id + ".tela</id><module>12</module><optional>5</optional></resource></license-by-resource>"
				+ "<signature>SIGN</signature></extension>";
	}

	/** An extension package with one table, field, control and script, signed with the given salt. */
	private File extension(String id, String salt) throws Exception {
		// For example, id extA gives table AD_EXTA, control extA.tela and URL /extA/tela.html.
		String table = "AD_" + id.toUpperCase();
		String descriptor = descriptor(id);
		// The entries are the descriptor, dictionary metadata with one table, one field ID and one
		// control, and an Oracle script creating the table if it is missing. Then come a lib jar,
		// an EJB jar and a WAR whose contents are short markers checked in the EAR.
		String[] entries = { "extension.xml", descriptor,
				"datadictionary/metadata.xml", XML + "<metadata><tables><table name=\"" + table + "\"><description>Tabela</description></table></tables>"
						+ "<fields><field name=\"ID\" table=\"" + table + "\" dataType=\"I\" presentationType=\"P\"><description>Código</description></field></fields>"
						+ "<controls><control name=\"" + id + ".tela\" type=\"F\"><description>Tela</description><url>/" + id + "/tela.html</url><properties/></control></controls></metadata>",
				"dbscripts/oracle.sql", "/* Executar: SE_NAO_EXISTIR\nNomeObjeto: " + table + "\nTipoObjeto: TABLE\n*/\nCREATE TABLE " + table + " (ID NUMBER(10) PRIMARY KEY)\n/\n",
				"lib/" + id + "-lib.jar", "lib", "ejb/" + id + "-ejb.jar", "ejb", "web/" + id + ".war", "war" };
		File ext = new File(extDir, id + ".ext");
		zip(ext, entries);
		// The first zip exists only so generateKey can compute the key from it and salt. The
		// second zip holds the same entries with the key in place of SIGN and replaces the first
		// at the same path.
		entries[1] = descriptor.replace("SIGN", SkWExtensionUtils.generateKey(ext, salt));
		zip(ext, entries);
		return ext;
	}

	private void install(File ear) throws Exception {
		// Each install uses the test's DataSource and its handler, with a DefaultDbErrorHandler
		// for database errors.
		new SkWExtensionInstaller(ear, extDir, ds, ds.getMsgHndl(), new DefaultDbErrorHandler()).execute(false);
	}

	@Test
	public void instalaNoEarENoBancoERemoveOQueSaiuDaPasta() throws Exception {
		File ear = ear();
		File extA = extension("extA", SALT);
		extension("extB", SALT);
		// extA and extB are both in the folder and install in one run.
		install(ear);
		assertThat(msgs.toString(), containsString("Extensões instaladas com sucesso!"));

		// Each package's lib, ejb and web entries land under a folder named by its id, while
		// ejb/core.jar stays as it was.
		assertThat(entry(ear, "extA/lib/extA-lib.jar"), is("lib"));
		assertThat(entry(ear, "extB/web/extB.war"), is("war"));
		assertThat(entry(ear, "ejb/core.jar"), is("core"));
		// application.xml gains a java module for the lib jar, an ejb module for the EJB jar and a
		// web-uri for the WAR.
		String appXml = entry(ear, "META-INF/application.xml");
		assertThat(appXml, containsString("<java>extA/lib/extA-lib.jar</java>"));
		assertThat(appXml, containsString("<ejb>extA/ejb/extA-ejb.jar</ejb>"));
		assertThat(appXml, containsString("<web-uri>extB/web/extB.war</web-uri>"));
		assertThat(entry(ear, "META-INF/installed-extensions.xml"), containsString("<id>extB</id>"));

		// dictionary rows marked as extension rows, numbered after the system's, the script ran
		assertThat(query("SELECT CONTROLE FROM TDDTAB WHERE NOMETAB = 'AD_EXTA'"), is("X"));
		// Worked numbers: TDDCAM's highest NUCAMPO was 100 (TSIUSU.CODUSU), so the extension field
		// gets 101. Concatenated with its CONTROLE X, that gives 101X.
		assertThat(query("SELECT NUCAMPO || CONTROLE FROM TDDCAM WHERE NOMETAB = 'AD_EXTA'"), is("101X"));
		assertThat(query("SELECT VALOR FROM TDDPCO WHERE NUCAMPO = 101 AND NOME = 'APP_PROFILE'"), is("P:(S4W8LB)"));
		// The count only succeeds if the package's script created AD_EXTA; the table is empty.
		assertThat(query("SELECT COUNT(*) FROM AD_EXTA"), is("0"));
		// The control's number is read back for the TRDEVE check here and for the TRDFCO link
		// later.
		String nuControle = query("SELECT NUCONTROLE FROM TRDCON WHERE NOME = 'extA.tela' AND CONTROLE = 'X'");
		// The control's url element becomes its ONCLICK.
		assertThat(query("SELECT ONCLICK FROM TRDEVE WHERE NUCONTROLE = ?", nuControle), is("/extA/tela.html"));
		// licence module and optionals on the controls of both packages, not only the last installed
		for (String tela : new String[] { "extA.tela", "extB.tela" }) {
			String licenca = "SELECT P.VALOR FROM TRDPCO P JOIN TRDCON C ON C.NUCONTROLE = P.NUCONTROLE WHERE C.NOME = ? AND P.NOME = ?";
			// The MI_ row holds the resource's module 12 and the OI_ row its optional 5, both from
			// descriptor(). Both controls are checked because each package carries the same
			// values.
			assertThat(query(licenca, tela, "MI_S4W8LB"), is("12"));
			assertThat(query(licenca, tela, "OI_S4W8LB"), is("5"));
		}

		// extA leaves the folder (a system menu still holds its screen), extC comes signed with another key
		sql(conn, "INSERT INTO TRDFCO (NUCONTROLE, NUCONTROLEFILHO, CONTROLE) VALUES (20, ?, '0')", nuControle);
		// Removing extA's file from the folder is what makes the next run drop it.
		extA.delete();
		// extC is signed with a salt the EAR does not hold.
		extension("extC", "outra-chave");
		msgs.setLength(0);
		install(ear);
		// The bad signature is reported, extC's entries are not added, and the rest of the install
		// continues.
		assertThat(msgs.toString(), containsString("A extensão \"extC\" está com assinatura incorrreta!"));
		assertThat(entry(ear, "extC/lib/extC-lib.jar"), nullValue());
		// extA's entries and its application.xml modules are gone, while extB, still in the
		// folder, stays installed.
		assertThat(entry(ear, "extA/lib/extA-lib.jar"), nullValue());
		assertThat(entry(ear, "META-INF/application.xml"), not(containsString("extA/")));
		assertThat(entry(ear, "extB/lib/extB-lib.jar"), is("lib"));
		// extA's field rows are removed, and its still-linked control is reported as in use.
		assertThat(query("SELECT COUNT(*) FROM TDDCAM WHERE NOMETAB = 'AD_EXTA'"), is("0"));
		assertThat(msgs.toString(), containsString("Controle extA.tela obsoleto ainda possui controles vinculados em uso"));
		assertThat(query("SELECT CONTROLE FROM TDDTAB WHERE NOMETAB = 'AD_EXTB'"), is("X"));
		// The system's TSIUSU field, with CONTROLE '0', survives the cleanup.
		assertThat(query("SELECT COUNT(*) FROM TDDCAM WHERE NOMETAB = 'TSIUSU'"), is("1"));
	}

	@Test
	public void earComListaDeBloqueioParaAInstalacao() throws Exception {
		// The EAR carries META-INF/S3xtB.dat. KeyFormatter.decode refuses its content, so the
		// install must stop with the warning below instead of treating the list as empty.
		File ear = ear("META-INF/S3xtB.dat", "conteudo oculto");
		extension("extA", SALT);
		install(ear);
		assertThat(msgs.toString(), containsString("[WARN] [BL4CKL157] Pacote não suporta instalação de extensões!"));
		// Nothing reaches the EAR or the database: no lib entry, no installed-extensions.xml and
		// no table row.
		assertThat(entry(ear, "extA/lib/extA-lib.jar"), nullValue());
		assertThat(entry(ear, "META-INF/installed-extensions.xml"), nullValue());
		assertThat(query("SELECT COUNT(*) FROM TDDTAB WHERE NOMETAB = 'AD_EXTA'"), is("0"));
	}

	/** The package the Extension Tool generates from the developer database installs the same way. */
	@Test
	public void pacoteGeradoPelaFerramentaInstala() throws Exception {
		// A second DataSource, user DEVEXT, is the developer database the exporter reads from.
		DataSource dev = dataSource("DEVEXT");
		// ConfMgr is a shared instance, so its previous developer DataSource is kept and put back
		// in finally.
		DataSource devBefore = ConfMgr.getInstance().getDsDevBase();
		ConfMgr.getInstance().setDsDevBase(dev);
		File build = tmp.newFolder("workspace");
		// The build folder holds a lib jar that must reach the EAR and ext-conf/mainconf.xml that
		// must stay out of the package, as checked after export.
		new File(build, "lib").mkdir();
		FileUtil.writeFile("lib", new File(build, "lib/g7-lib.jar"));
		new File(build, "ext-conf").mkdir();
		FileUtil.writeFile("<conf/>", new File(build, "ext-conf/mainconf.xml"));
		SkwExtensionExporter.SkwExtensionExportCfg cfg = new SkwExtensionExporter.SkwExtensionExportCfg();
		try (Connection c = dev.getConnection()) {
			// what O.S. 555 changed in the developer database, and its script as the script editor stores it
			sql(c, "INSERT INTO TDDTAB (NOMETAB, DESCRTAB, TIPONUMERACAO, NUMOS) VALUES ('AD_G7', 'Notas', 'A', 555)");
			sql(c, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TIPOAPRESENTACAO, NUMOS) VALUES (5001, 'AD_G7', 'ID', 'Código', 'I', 'P', 555)");
			sql(c, "INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE, NUMOS) VALUES (7001, 'g7.tela', 'Tela', 'F', 555)");
			sql(c, "INSERT INTO TRDEVE (NUCONTROLE, ONCLICK) VALUES (7001, '/g7/tela.html')");
			// The Oracle text ends with a newline and /, built with CHR(10), matching the
			// terminator the Oracle script files use.
			sql(c, "INSERT INTO SKWEXTSCRIPT (IDSCRIPT, ORDEMEXEC, NOMEOBJ, NOMETAB, TIPO, EXECUTAR, SCRIPTORCL, NUMOS) VALUES (1, 1, 'AD_G7', 'AD_G7', 'TABLE', "
					+ "'SE_NAO_EXISTIR', 'CREATE TABLE AD_G7 (ID NUMBER(10) PRIMARY KEY)' || CHR(10) || '/', 555)");
			cfg.setConnection(c);
			cfg.setBuildDir(build);
			// This is the same g7 descriptor extension() would use, parsed with JDOM, so licence
			// module 12 applies to g7.tela.
			cfg.setExtDescrDoc(new SAXBuilder().build(new StringReader(descriptor("g7"))));
			cfg.setDestFile(new File(extDir, "g7.ext"));
			// Only rows tagged with this O.S. are meant for the package, and every row inserted
			// above carries 555.
			cfg.setNumOs(new BigDecimal(555));
			// Signing with SALT, the key the EAR holds, lets the installer accept the package.
			cfg.setSaltMd5(SALT);
			// The export must report success; if it does not, the collected messages become the
			// failure text.
			assertTrue(msgs.toString(), SkwExtensionExporter.execute(cfg, ds.getMsgHndl()));
		} finally {
			ConfMgr.getInstance().setDsDevBase(devBefore);
		}
		// The exported package must not contain the build folder's ext-conf file.
		assertThat(entry(cfg.getDestFile(), "ext-conf/mainconf.xml"), nullValue());

		File ear = ear();
		install(ear);
		assertThat(entry(ear, "g7/lib/g7-lib.jar"), is("lib"));
		assertThat(entry(ear, "META-INF/installed-extensions.xml"), containsString("<description>Extensão g7</description>"));
		// DESCRCAMPO comes from the developer row, and the installed row is marked X.
		assertThat(query("SELECT DESCRCAMPO || CONTROLE FROM TDDCAM WHERE NOMETAB = 'AD_G7'"), is("CódigoX"));
		// The script exported from SKWEXTSCRIPT created AD_G7 in the target database.
		assertThat(query("SELECT COUNT(*) FROM AD_G7"), is("0"));
		assertThat(query("SELECT P.VALOR FROM TRDPCO P JOIN TRDCON C ON C.NUCONTROLE = P.NUCONTROLE WHERE C.NOME = 'g7.tela' AND P.NOME = 'MI_S4W8LB'"), is("12"));
	}
}
