/*
 * setUp gives each test its own folder through stubs.db.dir before building the data source, and
 * tearDown clears the property. The first test checks that testConnection succeeds and that the
 * later of two writes to ULTIMASKWVER is the one read back. The second creates a table with an
 * index, then asks databaseObjectExists about objects that exist and objects that do not.
 */
package br.com.meldaria.skw.environment.upd.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

/**
 * A database reached through DataSource (type ORACLE, host localhost) as the jobs reach it: the
 * connection test, a TSIPAR parameter written and read back, and the existence check of the
 * update scripts' SE_EXISTIR / SE_NAO_EXISTIR for a table, a column and an index.
 */
public class DatabaseObjectExistsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * User erp on localhost:1521; built anew for each test.
	 */
	private DataSource ds;

	@After
	public void tearDown() {
		System.clearProperty("stubs.db.dir");
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("stubs.db.dir", tmp.newFolder("db").getPath());
		ds = ScriptRunnerTest.standIn(new DataSource(), "erp");
	}

	@Test
	public void conexaoPeloDataSourceLeEGravaTsipar() throws Exception {
		// The handler ignores plain messages but fails the test on any message that carries an
		// exception.
		assertTrue(ds.testConnection(new MsgHandler() {
			public void showMsg(MsgType type, String msg) {
			}

			public void showMsg(MsgType type, String msg, Throwable e) {
				throw new AssertionError(msg, e);
			}
		}));
		try (Connection conn = ds.getConnection()) {
			// Two writes in a row; the read below must see only the later value.
			EnvironmentUtil.setUltimaVersaoSkw(conn, "4.2b10");
			EnvironmentUtil.setUltimaVersaoSkw(conn, "4.3b1");
		}
		// A second connection, so the value is read after the first connection has closed.
		try (Connection conn = ds.getConnection()) {
			assertEquals("4.3b1", EnvironmentUtil.getMGEParamText(conn, EnvironmentUtil.TSIPAR_ULTIMASKWVER));
		}
	}

	@Test
	public void existenciaDeTabelaColunaEIndice() throws Exception {
		try (Connection conn = ds.getConnection()) {
			try (Statement st = conn.createStatement()) {
				st.execute("CREATE TABLE TGFTST (CODIGO NUMBER(10), DESCR VARCHAR2(40))");
				st.execute("CREATE INDEX TGFTST_I01 ON TGFTST (DESCR)");
			}
			// Lowercase tgftst still finds TGFTST, so names match regardless of case.
			assertTrue(DBScriptParser.databaseObjectExists(script("TABLE", "tgftst", null), conn));
			assertFalse(DBScriptParser.databaseObjectExists(script("TABLE", "TGFNAO", null), conn));
			// A COLUMN is looked up in the table named by NomeTabela: DESCR exists in TGFTST but
			// not in TSIPAR.
			assertTrue(DBScriptParser.databaseObjectExists(script("COLUMN", "descr", "TGFTST"), conn));
			assertFalse(DBScriptParser.databaseObjectExists(script("COLUMN", "DESCR", "TSIPAR"), conn));
			// An INDEX is found by its name alone, with no table given.
			assertTrue(DBScriptParser.databaseObjectExists(script("INDEX", "TGFTST_I01", null), conn));
			assertFalse(DBScriptParser.databaseObjectExists(script("INDEX", "TGFTST_I02", null), conn));
		}
	}

	/**
	 * Sets only the three fields the existence check is given in these tests.
	 */
	private static DBScript script(String tipo, String nomeObjeto, String nomeTabela) {
		DBScript script = new DBScript();
		script.setTipoObjeto(tipo);
		script.setNomeObjeto(nomeObjeto);
		script.setNomeTabela(nomeTabela);
		return script;
	}
}
