/*
 * Builds one update package zip in setUp and applies it through SystemUpd to a JBoss-like folder
 * and then to a WildFly-like folder. After each run the test checks the files left in the
 * deployment folder and what the shared database holds. setUp first writes VERSAOATUALDB as
 * 4000100, the version the package's only script requires. apply gives each server an mge-ds.xml
 * for user erp and an older EAR and WPM war, runs the updater, and requires status Sucess. The
 * WildFly pass runs against the database the JBoss pass already updated.
 */
package br.com.meldaria.skw.environment.upd;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.arrayContainingInAnyOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.servers.ServerFolders;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

/**
 * A package laid out as Pkg reads it, applied by SystemUpd to a JBoss-like and then to a
 * WildFly-like folder whose data sources point at the same database.
 */
public class SystemUpdTest {
	/**
	 * Holds the database folder, the package file and both server homes; all are deleted after
	 * each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects every message the updater sends in apply; used only as the failure text of the
	 * status assertion, so a failed run shows what happened.
	 */
	private final StringBuilder log = new StringBuilder();
	/**
	 * Package zip built in setUp and applied to both servers.
	 */
	private File pkg;

	@After
	public void tearDown() {
		// Cleared so the folder set in setUp does not leak into later tests in the same JVM.
		System.clearProperty("stubs.db.dir");
	}

	@Before
	public void setUp() throws Exception {
		// Set before the first connection below, so every connection this test opens uses this
		// test's own folder.
		System.setProperty("stubs.db.dir", tmp.newFolder("db").getPath());
		try (Connection c = standIn(new DataSource(), "erp").getConnection()) {
			// Starts the base at 4000100, the Requer of the script below; after the update the
			// test expects 4000200, the script's Ocorrencia.
			EnvironmentUtil.updateMGEParamField(c, EnvironmentUtil.TSIPAR_VERSAOATUALDB, EnvironmentUtil.TSIPARField.INTEIRO, 4000100);
		}
		// One script in the header format DBScriptParser reads. It creates TGFUPD only if the
		// table does not exist (SE_NAO_EXISTIR), and the lone slash line ends the statement.
		String script = "/*\nRequer    : 4000100\nConexao   : ORCL\nData      : 10/05/2024 14:05:37\nNum.Script: 7-0-0\nNro. O.S. : 1001\n"
				+ "Nome      : Cria TGFUPD\nStatus    : SCRIPT LIBERADO\nObjetivo  : Teste\nNomeObjeto: TGFUPD\nTipoObjeto: TABLE\nNomeTabela: \n"
				+ "Executar  : SE_NAO_EXISTIR\nOcorrencia: 4000200\nAutor     : joao\n*/\n\nCREATE TABLE TGFUPD (CODIGO NUMBER(10))\n/\n";
		// Dictionary for the new table: field CODIGO with description Código, which the test later
		// reads back from TDDCAM.
		String dd = "<metadados><tabelas><tabela nomeTab=\"TGFUPD\" descrTab=\"Tabela de teste\" tipoNumeracao=\"N\"><campos>"
				+ "<campo nuCampo=\"9001\" nomeTab=\"TGFUPD\" nomeCampo=\"CODIGO\" descrCampo=\"Código\" tipCampo=\"I\" calculado=\"N\" ordem=\"1\"/>"
				+ "</campos></tabela></tabelas></metadados>";
		// skwVersionFull 4.3b10 is the value later read back as the binary version and as
		// ULTIMASKWVER.
		String props = "skwVersionFull=4.3b10\nskwNumericVersion=4.3.0\nsvnRevision=123\nhudsonBuild=10\nhudsonDateId=2024-05-10_14-05-37\n"
				+ "mgeScriptRequired=4000000\npkgDescription=Pacote de teste\n";
		// Arguments alternate entry name and content; names ending in a slash are folders with
		// empty content. The order file lists scripts.sql, and the wars and EAR are what the
		// deployment assertions look for.
		pkg = ServerFolders.zip(new File(tmp.getRoot(), "sistema_4.3b10.pkg"), "info/", "", "info/pkg.properties", props,
				"db_update/", "", "db_update/oracle/", "", "db_update/oracle/order_files_db_update", "scripts.sql\n", "db_update/oracle/scripts.sql", script,
				"metadata/", "", "metadata/dd.xml", dd, "wpm/", "", "wpm/wpm_2.0.war", "wpm novo",
				"bin/", "", "bin/default/", "", "bin/default/deploy/", "", "bin/default/deploy/sankhyaw_4.3b10.ear", "ear novo",
				"bin/default/deploy/skwajuda_4.3.war", "ajuda", "bin/default/lib/", "", "bin/default/lib/driver.jar", "driver");
	}

	@Test
	public void aplicaPacoteNoJBossENoWildFly() throws Exception {
		// On JBoss, files under bin/default/lib land in server/default/lib.
		Server jboss = Server.instance(ServerFolders.jboss(tmp.newFolder("jboss"), "4.2.3.GA"));
		apply(jboss);
		// The old EAR and WPM war that apply writes are gone, so the update replaces them rather
		// than adding the new ones beside them.
		assertThat(jboss.getDeploymentDir().list(), arrayContainingInAnyOrder("mge-ds.xml", "sankhyaw_4.3b10.ear", "skwajuda_4.3.war", "wpm_2.0.war"));
		assertTrue(new File(jboss.getHome(), "server/default/lib/driver.jar").exists());
		try (Connection c = jboss.getDataSource().getConnection(); Statement st = c.createStatement()) {
			// The query fails if the script did not create TGFUPD; COUNT(*) always yields one row.
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TGFUPD");
			assertTrue(rs.next());
			rs = st.executeQuery("SELECT DESCRCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFUPD' AND NOMECAMPO = 'CODIGO'");
			assertTrue(rs.next());
			assertEquals("Código", rs.getString(1));
			// VERSAOATUALDB moved from 4000100 to the script's Ocorrencia.
			assertEquals("4000200", EnvironmentUtil.getMGEParamField(c, "VERSAOATUALDB", EnvironmentUtil.TSIPARField.INTEIRO));
			assertEquals("4.3b10", EnvironmentUtil.getSystemBinaryInfo(c).getSkwVersion());
			assertEquals("4.3b10", EnvironmentUtil.getMGEParamText(c, EnvironmentUtil.TSIPAR_ULTIMASKWVER));
		}

		Server wildFly = Server.instance(ServerFolders.wildFly(tmp.newFolder("wildfly"), "10.1.0.Final"));
		apply(wildFly);
		// WildFly also gets a .dodeploy marker beside each deployed archive, but none beside
		// mge-ds.xml.
		assertThat(wildFly.getDeploymentDir().list(), arrayContainingInAnyOrder("mge-ds.xml", "sankhyaw_4.3b10.ear", "sankhyaw_4.3b10.ear.dodeploy",
				"skwajuda_4.3.war", "skwajuda_4.3.war.dodeploy", "wpm_2.0.war", "wpm_2.0.war.dodeploy"));
	}

	/** Installs over an older system: its EAR and WPM war are replaced. */
	private void apply(Server server) throws Exception {
		// Saves this server's data source, pointed at the same database as setUp, to its
		// mge-ds.xml before the updater runs.
		standIn(server.getEmptyDataSource(), "erp").save(server.getMgeDsFile(), "teste");
		// Older archives the update must remove.
		ServerFolders.write(new File(server.getDeploymentDir(), "sankhyaw_4.2b5.ear"), "ear antigo");
		ServerFolders.write(new File(server.getDeploymentDir(), "wpm_1.0.war"), "wpm antigo");
		// The variant with a Throwable appends the throwable's text to the message and logs it
		// like any other.
		SystemUpd upd = new SystemUpd(server, pkg, new MsgHandler() {
			public void showMsg(MsgType type, String msg) {
				log.append(type).append(": ").append(msg).append('\n');
			}

			public void showMsg(MsgType type, String msg, Throwable e) {
				showMsg(type, msg + " " + e);
			}
		}, new DBErrorHandler() {
			public Answer onScriptError(DBScriptError scriptErr) {
				// Any failing script or failed connection test aborts the update.
				return Answer.ABORT;
			}

			public Answer onTestConnectionFail(DataSource source, File baseLocation, Throwable err) {
				return Answer.ABORT;
			}

			public Answer onFinishScriptUpdate() {
				// OK lets the update go on once the scripts finish.
				return Answer.OK;
			}
		});
		upd.run();
		// log is the assertion message and is printed only on failure.
		assertEquals(log.toString(), SystemUpd.UpdaterStatus.Sucess, upd.getStatus());
	}
}
