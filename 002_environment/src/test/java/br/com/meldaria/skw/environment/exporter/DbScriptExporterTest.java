/*
 * Before each test, stubs.db.dir points at a new temporary folder and four scripts are inserted
 * into SCRIPT.AL_SCRIPT over URL; after each test the property is cleared. One test exports a base
 * version to a dated file with DbScriptExporter. The other exports one O.S. with
 * DbScriptByNumOsExporter. Both parse the file back with DBScriptParser. URL and addScript are
 * public so DbScriptRepoExporterAppTest can seed the same table.
 */
package br.com.meldaria.skw.environment.exporter;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.exporter.bynumos.DbScriptByNumOsExporter;
import br.com.meldaria.skw.environment.exporter.bynumos.DbScriptQueryByNumOs.DbExportByNumOsFilter;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptParser;

/** The scripts of the repository table SCRIPT.AL_SCRIPT exported to files the update reads. */
public class DbScriptExporterTest {
	public static final String URL = "jdbc:oracle:thin:@localhost:1521/REPO";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("stubs.db.dir");
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("stubs.db.dir", tmp.newFolder("db").getPath());
		try (Connection c = DriverManager.getConnection(URL, "repo", "repo")) {
			// Every seeded script was changed one day (86400000 ms) in the past.
			Timestamp ontem = new Timestamp(System.currentTimeMillis() - 86400000L);
			// Script 9 is at 3990500 (O.S. 100), 1 at 4000210 (O.S. 111), 2 at 4000220 and 3 at
			// 4010005 (both O.S. 222). So only 1 and 2 fall in base 4000000, and only 2 and 3
			// share O.S. 222.
			addScript(c, 9, 3990500, 100, "TGFANT", "CREATE TABLE TGFANT (CODIGO NUMBER(10))", ontem);
			addScript(c, 1, 4000210, 111, "TGFTST", "CREATE TABLE TGFTST (CODIGO NUMBER(10))", ontem);
			addScript(c, 2, 4000220, 222, "TGFTS2", "CREATE TABLE TGFTS2 (CODIGO NUMBER(10))", ontem);
			addScript(c, 3, 4010005, 222, "TGFTS3", "CREATE TABLE TGFTS3 (CODIGO NUMBER(10))", ontem);
		}
	}

	/** One released script row, its Oracle text ended by "/" and its SQL Server text by "GO". */
	public static void addScript(Connection c, int num, long codOcor, long numOs, String tabela, String ddl, Timestamp dtAlter) throws Exception {
		// Only the number, occurrence, date, name, O.S., texts and object name vary; author, goal,
		// the test and exception flags, the object type and the SE_NAO_EXISTIR run mode are fixed.
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO SCRIPT.AL_SCRIPT (NUMSCRIPT, CODOCOR, DTALTER, NOMESCRIPT, AUTOR, OBJETIVO, NUMOS, "
				+ "TEXTO_ORA, TEXTO_SQL, EMTESTE, PUBEXC, TIPOOBJETO, EXECUTAR, NOMEOBJETO) VALUES (?, ?, ?, ?, 'joao', 'Teste', ?, ?, ?, 'N', 'N', 'TABLE', 'SE_NAO_EXISTIR', ?)")) {
			ps.setInt(1, num);
			ps.setLong(2, codOcor);
			ps.setTimestamp(3, dtAlter);
			ps.setString(4, "Cria " + tabela);
			ps.setLong(5, numOs);
			// Both texts are stored as bytes in the platform charset.
			ps.setBytes(6, (ddl + "\n/").getBytes(Charset.defaultCharset()));
			ps.setBytes(7, (ddl + "\nGO").getBytes(Charset.defaultCharset()));
			ps.setString(8, tabela);
			ps.executeUpdate();
		}
	}

	@Test
	public void exportaVersaoBaseEmArquivo() throws Exception {
		File dest = tmp.newFolder("exp");
		DbScriptExportInfoImpl info = new DbScriptExportInfoImpl();
		info.setHost("localhost");
		info.setPorta(1521);
		info.setServico("REPO");
		info.setUsuario("repo");
		info.setSenha("repo");
		// Base 4000000 selects 4000210 and 4000220, and the oracle filter limits the output to a
		// single file.
		info.setMgeBaseFilter(4000000);
		info.setSgdbFilter("oracle");
		info.setDestDir(dest);
		new DbScriptExporter(info).execute();

		File[] files = dest.listFiles();
		assertEquals(1, files.length);
		// The name carries the base and the database type, followed by eight digits that the
		// pattern accepts as any digits.
		assertThat(files[0].getName(), matchesPattern("SCRIPT_MGE_4000000_ORACLE_\\d{8}\\.SQL"));
		List<DBScript> scripts = new DBScriptParser().parse(files[0]);
		assertEquals(2, scripts.size());
		assertEquals("TGFTST", scripts.get(0).getNomeObjeto());
		// Worked numbers: TGFTST (4000210) requires 3990500, the code just before the base, and
		// TGFTS2 (4000220) requires 4000210. So each exported script requires the occurrence
		// before it in code order.
		assertEquals(new BigDecimal("3990500"), scripts.get(0).getRequer());
		assertEquals(new BigDecimal("4000220"), scripts.get(1).getOcorrencia());
		assertEquals(new BigDecimal("4000210"), scripts.get(1).getRequer());
		assertEquals(new BigDecimal("222"), scripts.get(1).getNroOS());
	}

	@Test
	public void exportaScriptsDeUmaOS() throws Exception {
		File dest = tmp.newFolder("exp");
		try (Connection c = DriverManager.getConnection(URL, "repo", "repo")) {
			// O.S. 222 with Oracle selects scripts 2 and 3, even though they lie in different
			// bases.
			DbScriptByNumOsExporter.execute(c, new DbExportByNumOsFilter(222, DBType.ORACLE), dest);
		}
		File[] files = dest.listFiles();
		assertEquals(1, files.length);
		// A file exported by O.S. names the O.S. number and ORCL, followed by an eight-digit and a
		// four-digit group.
		assertThat(files[0].getName(), matchesPattern("SCRIPT_NUMOS_222_ORCL_\\d{8}_\\d{4}\\.SQL"));
		List<DBScript> scripts = new DBScriptParser().parse(files[0]);
		assertEquals(2, scripts.size());
		// The scripts come out in occurrence order: 4000220 before 4010005.
		assertEquals("TGFTS2", scripts.get(0).getNomeObjeto());
		assertEquals("TGFTS3", scripts.get(1).getNomeObjeto());
	}
}
