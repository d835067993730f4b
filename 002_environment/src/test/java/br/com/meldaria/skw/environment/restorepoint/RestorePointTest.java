/*
 * Tests RestorePoint against a JBoss folder laid out by ServerFolders and an H2 database reached
 * through the data source saved in the server's mge-ds file. setUp runs before each test: it gives
 * H2 a fresh folder, writes the system EAR beside an unrelated one, saves the data source, and
 * seeds TDDTAB, TSIPAR and the binary info so a point for version 2.1.0b5 can be built. Each test
 * then reads the outcome back from the restore-point folder, its JSON index, the _RP_ copy tables
 * and the messages collected in msgs.
 */
package br.com.meldaria.skw.environment.restorepoint;

import static br.com.meldaria.skw.environment.servers.ServerFolders.read;
import static br.com.meldaria.skw.environment.servers.ServerFolders.write;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.servers.ServerFolders;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Restore points of a JBoss-like folder (ServerFolders) whose mge-ds.xml points at the database
 * stand-in (stubs/, H2 in a folder the test makes).
 */
public class RestorePointTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds every reported message in arrival order as "TYPE text", so a test can check the last
	 * one or search the joined list.
	 */
	private final List<String> msgs = new ArrayList<String>();
	private final MsgHandler msgHandler = new MsgHandler() {
		public void showMsg(MsgType type, String msg) {
			msgs.add(type + " " + msg);
		}

		// The throwable's toString is appended after " / " and sent through the two-argument form,
		// so errors reach msgs as well.
		public void showMsg(MsgType type, String msg, Throwable e) {
			showMsg(type, msg + " / " + e);
		}
	};

	private Server server;
	private DataSource ds;
	private File ear;

	@Before
	public void setUp() throws Exception {
		// Set before any connection opens, so each test gets its own H2 folder under the temporary
		// folder and no rows carry over between tests.
		System.setProperty("stubs.db.dir", tmp.newFolder("db").getPath());
		server = Server.instance(ServerFolders.jboss(tmp.newFolder("jboss"), "4.2.3.GA"));
		// The EAR name carries 2.1.0b5, the version the restore-point folder and table suffix are
		// named after; its content later tells the saved copy from the live file.
		ear = write(new File(server.getDeploymentDir(), "sankhyaw_2.1.0b5.ear"), "ear 2.1.0b5");
		// another application's ear beside the system one is not taken for it
		write(new File(server.getDeploymentDir(), "relatorios.ear"), "outro ear");
		ds = standIn(new DataSource(), "RPUSER");
		// RestorePoint is built from the server and the handler only, so the database it works on
		// has to be found through this saved file.
		ds.save(server.getMgeDsFile(), null);
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			// A single TGFPRO row lets descricoes compare the copy table with the live one.
			st.executeUpdate("INSERT INTO TDDTAB (NOMETAB, DESCRTAB) VALUES ('TGFPRO', 'Produtos')");
			// This TSIPAR value is what getSkwDDParamValue must return from the restore point
			// info.
			st.executeUpdate("INSERT INTO TSIPAR (CHAVE, TEXTO) VALUES ('VERSAOSKWDD', 'dicionario 2.1.0b5')");
			SystemBinaryInfo bin = new SystemBinaryInfo();
			bin.setSkwVersion("2.1.0b5");
			bin.setBuildId(5);
			bin.setBuildDate(new java.util.Date());
			EnvironmentUtil.setSkwBinaryInfo(c, bin);
		}
	}

	@Test
	public void criaVerificaAplicaERemove() throws Exception {
		RestorePoint rp = new RestorePoint(server, msgHandler);
		// Passing msgs.toString as the failure message shows what was reported if creation fails.
		assertTrue(msgs.toString(), rp.createFromServer());
		File rpDir = server.getFile("sk-restore-points/2.1.0b5");
		assertThat(read(new File(rpDir, ear.getName())), is("ear 2.1.0b5"));
		assertThat(read(server.getFile("sk-restore-points/restore-points-info.json")), containsString("\"version\":\"2.1.0b5\""));
		// Copies are named after the version with dots turned to underscores and letters
		// upper-cased: 2.1.0b5 gives the suffix _RP_2_1_0B5, so TDDTAB is copied to
		// TDDTAB_RP_2_1_0B5.
		assertThat(descricoes("TDDTAB_RP_2_1_0B5"), is("Produtos"));

		// get(0) is the only point that exists here; the build id 5 set in setUp comes back as 5L.
		RestorePointInfo info = RestorePoint.getRestorePointsInfoFirstYoungers(server).get(0);
		assertThat(info.getSystemBinaryInfo().getBuildId(), is(5L));
		assertThat(info.getSkwDDParamValue(), is("dicionario 2.1.0b5"));
		assertTrue(rp.verifyRestorePointHealthy(info));
		// A second create for a version that already has a point returns false and warns instead
		// of overwriting it.
		assertFalse(rp.createFromServer());
		assertThat(msgs, hasItem("WARN O ponto de restauração solicitado já existe!"));

		// Both the live table and the live EAR are changed so the checks below can tell whether
		// apply restored either of them.
		exec("UPDATE TDDTAB SET DESCRTAB = 'alterada'");
		write(ear, "ear alterado");
		// The stand-in runs up to restorepoint/setEnableFkOracle.sql, a PL/SQL block that H2 cannot
		// run: apply stops there, on its first table, before it truncates a table or touches the EAR.
		try {
			rp.applyRestorePoint(info);
			fail();
		} catch (Exception e) {
			// The last message shows apply failed on the DISABLE statement for TDDTAB, and the
			// next two checks show the table and the EAR still hold the changed values.
			assertThat(msgs.get(msgs.size() - 1), allOf(startsWith("LOG Erro ao executar Statement"), containsString("TDDTAB DISABLE")));
			assertThat(descricoes("TDDTAB"), is("alterada"));
			assertThat(read(ear), is("ear alterado"));
		}

		// Dropping removes the folder, the index entry and every copy table of this point.
		rp.dropRestorePoint(info);
		assertFalse(rpDir.exists());
		assertThat(RestorePoint.getRestorePointsInfoFirstYoungers(server), is(empty()));
		assertThat(rpTables(), is(empty()));
	}

	@Test
	public void pontoCorrompidoEhRemovido() throws Exception {
		RestorePoint rp = new RestorePoint(server, msgHandler);
		assertTrue(rp.createFromServer());
		// Losing a single copy table is enough for the health check to fail.
		exec("DROP TABLE TRDCFC_RP_2_1_0B5");
		RestorePointInfo info = RestorePoint.getRestorePointsInfoFirstYoungers(server).get(0);
		assertFalse(rp.verifyRestorePointHealthy(info));
		assertThat(msgs.toString(), containsString("está corrompido, não encontramos todas as tabelas pertinentes"));
		// A failed check removes the point itself: index entry, copy tables and folder are all
		// gone afterwards.
		assertThat(RestorePoint.getRestorePointsInfoFirstYoungers(server), is(empty()));
		assertThat(rpTables(), is(empty()));
		assertFalse(server.getFile("sk-restore-points/2.1.0b5").exists());
	}

	@Test
	public void naoCriaQuandoDesabilitadoOuParaDesenvolvimento() throws Exception {
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES (?, ?)")) {
			// The later UPDATE by key GERPTORESTAURA relies on this constant naming the same
			// TSIPAR row.
			ps.setString(1, RestorePoint.PARAM_GERA_PONTO_RESTAURACAO);
			// A lower-case "n" is enough for creation to be refused as disabled.
			ps.setString(2, "n");
			ps.executeUpdate();
		}
		RestorePoint rp = new RestorePoint(server, msgHandler);
		assertFalse(rp.createFromServer());
		assertThat(msgs.toString(), containsString("DESABILITADA"));

		// Re-enabling with 'S' leaves the development EAR name as the only reason for the second
		// refusal.
		exec("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'GERPTORESTAURA'");
		// The version read from the renamed EAR becomes desenvolvimentob7, which creation refuses.
		assertTrue(ear.renameTo(new File(ear.getParentFile(), "sankhyaw_desenvolvimentob7.ear")));
		assertFalse(rp.createFromServer());
		assertThat(msgs.toString(), containsString("NÃO CRIAMOS pontos de restauração para versão desenvolvimento"));
		// Neither refusal leaves a restore-point folder or any copy table behind.
		assertFalse(server.getFile("sk-restore-points").exists());
		assertThat(rpTables(), is(empty()));
	}

	private void exec(String sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * Returns DESCRTAB of the TGFPRO row in the named table and fails the test if that row is
	 * missing.
	 */
	private String descricoes(String table) throws Exception {
		try (Connection c = ds.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT DESCRTAB FROM " + table + " WHERE NOMETAB = 'TGFPRO'")) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	private List<String> rpTables() throws Exception {
		List<String> tables = new ArrayList<String>();
		// In a metadata pattern "_" matches any single character, so "%_RP_%" matches any name
		// with RP preceded and followed by at least one character; column 3 is TABLE_NAME.
		try (Connection c = ds.getConnection(); ResultSet rs = c.getMetaData().getTables(null, null, "%_RP_%", null)) {
			while (rs.next()) {
				tables.add(rs.getString(3));
			}
		}
		return tables;
	}
}
