/*
 * Tests ScriptRunner on script folders laid out as a package carries them. It also holds the
 * helpers the other update tests import: the message recorder, data source setup, a connection
 * with a preset base version, single-statement helpers and the script builder. Each runner test
 * sets VERSAOATUALDB, runs a folder, then checks tables, rows and the final version. The cases
 * cover scripts that do not run against the base, an abort at a script requiring a newer base, a
 * retried failing script, and a SYNC_ table adjusted to a changed primary key.
 */
package br.com.meldaria.skw.environment.upd.db;

import static br.com.meldaria.skw.environment.upd.db.DBScriptParserTest.header;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.db.ScriptRunner.UpdateMode;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;

public class ScriptRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every message as type, a space and the text; other tests create a ScriptRunnerTest just to
	 * use this list and msgHndl.
	 */
	public final List<String> msgs = new ArrayList<>();
	public final MsgHandler msgHndl = new MsgHandler() {
		@Override
		public void showMsg(MsgType type, String msg) {
			msgs.add(type + " " + msg);
		}

		@Override
		public void showMsg(MsgType type, String msg, Throwable e) {
			// The throwable's text is appended, so exact-text hasItem checks match only messages
			// sent without one.
			msgs.add(type + " " + msg + " " + e);
		}
	};

	/** A data source the way callers build it, pointing at the database stand-in on this machine. */
	public static DataSource standIn(TemporaryFolder tmp, String user) throws Exception {
		// Set before the data source is built or connected, so each call gets a new folder of its
		// own.
		System.setProperty("stubs.db.dir", tmp.newFolder().getAbsolutePath());
		return standIn(new DataSource(), user);
	}

	/** Points the given data source (a server's own type, say) at the stand-in the same way. */
	public static <T extends DataSource> T standIn(T ds, String user) {
		// Every data source made here shares host, port, SID and password; only the user differs,
		// and the sync test passes that user as the schema name.
		ds.setHost("localhost");
		ds.setPort(1521);
		ds.setSidInstance("xxx");
		ds.setUser(user);
		ds.setPass("senha");
		return ds;
	}

	/**
	 * Returns an open connection the caller must close. The version is written before any script
	 * runs, because each script's Requer is checked against it.
	 */
	public static Connection connect(DataSource ds, int versaoAtualDb) throws Exception {
		Connection conn = ds.getConnection();
		EnvironmentUtil.updateMGEParamField(conn, EnvironmentUtil.TSIPAR_VERSAOATUALDB, EnvironmentUtil.TSIPARField.INTEIRO, versaoAtualDb);
		return conn;
	}

	public static void sql(Connection conn, String sql) throws Exception {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	public static String query(Connection conn, String sql) throws Exception {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Only the first column of the first row; null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static boolean tableExists(Connection conn, String table) throws Exception {
		return DBChecker.tableExists(table, conn);
	}

	/** A dbscripts folder as a package carries it: oracle/ with the files and their order. */
	File scriptDir(String... namesAndContents) throws Exception {
		// A new temp folder on each call, so one test can build several script folders.
		File dir = tmp.newFolder();
		File oracle = new File(dir, "oracle");
		oracle.mkdir();
		StringBuilder order = new StringBuilder();
		// Arguments come in name/content pairs, so an odd count goes out of bounds at i + 1. Names
		// are written to order_files_db_update in argument order.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			FileUtil.writeFile(namesAndContents[i + 1], new File(oracle, namesAndContents[i]));
			order.append(namesAndContents[i]).append("\n");
		}
		FileUtil.writeFile(order.toString(), new File(oracle, "order_files_db_update"));
		return dir;
	}

	static String script(String num, String tipo, String objeto, String tabela, String executar, int requer, int ocorrencia, String sql) {
		// Header, a blank line, the SQL, a slash line ending it, then a blank line, so several
		// scripts can be joined into one file.
		return header(num, tipo, objeto, tabela, executar, requer, ocorrencia) + "\n" + sql + "\n/\n\n";
	}

	@Test
	public void executaPastaComPortaoDeVersaoECondicoesDoBanco() throws Exception {
		DataSource ds = standIn(tmp, "SCRIPTRUN");
		// Trace from base 1000. Script 1 (Requer 900, Ocorrencia 999) does not run, even with
		// SEMPRE. Script 2 creates TGFTST, 3 adds DESCR, and 4 is skipped because TGFTST now
		// exists. The base moves to 1001, so v2.sql runs: 5 is skipped because TGFNAO does not
		// exist, and 6 inserts because DESCR exists. The base ends at 1002.
		File dir = scriptDir("v1.sql",
				script("1", "TABLE", "TGFVELHA", "", "SEMPRE", 900, 999, "CREATE TABLE TGFVELHA (X NUMBER(1))")
						+ script("2", "TABLE", "TGFTST", "", "SE_NAO_EXISTIR", 1000, 1001, "CREATE TABLE TGFTST (CODIGO NUMBER(10) NOT NULL)")
						+ script("3", "COLUMN", "DESCR", "TGFTST", "SE_NAO_EXISTIR", 1000, 1001, "ALTER TABLE TGFTST ADD DESCR VARCHAR2(40)")
						+ script("4", "TABLE", "TGFTST", "", "SE_NAO_EXISTIR", 1000, 1001, "CREATE TABLE TGFTST (OUTRA NUMBER(1))"),
				"v2.sql",
				script("5", "TABLE", "TGFNAO", "", "SE_EXISTIR", 1001, 1002, "DROP TABLE TGFNAO")
						+ script("6", "COLUMN", "DESCR", "TGFTST", "SE_EXISTIR", 1001, 1002, "INSERT INTO TGFTST (CODIGO, DESCR) VALUES (1, 'ok')"));

		try (Connection conn = connect(ds, 1000)) {
			new ScriptRunner(ds, dir, msgHndl, new DefaultDbErrorHandler()).execute(conn);

			assertFalse(tableExists(conn, "TGFVELHA"));
			assertEquals("ok", query(conn, "SELECT DESCR FROM TGFTST WHERE CODIGO = 1"));
			assertEquals("1002", query(conn, "SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'"));
		}
		// The two spaces before 1002 are part of the message text.
		assertThat(msgs, hasItem("INFO Base de dados atualizada para a versão  1002 !"));
	}

	@Test
	public void scriptQueRequerVersaoMaisNovaAbortaDepoisDeFecharAVersaoAnterior() throws Exception {
		DataSource ds = standIn(tmp, "SCRIPTREQUER");
		// TGFA moves the base from 1000 to 1001; TGFB requires 1005.
		File dir = scriptDir("v.sql",
				script("1", "TABLE", "TGFA", "", "SEMPRE", 1000, 1001, "CREATE TABLE TGFA (X NUMBER(1))")
						+ script("2", "TABLE", "TGFB", "", "SEMPRE", 1005, 1006, "CREATE TABLE TGFB (X NUMBER(1))"));

		try (Connection conn = connect(ds, 1000)) {
			try {
				new ScriptRunner(ds, dir, msgHndl, new DefaultDbErrorHandler()).execute(conn);
				fail();
			} catch (AbortException e) {
				assertThat(e.getMessage(), containsString("É preciso atualizar a base até a versão 1005"));
			}
			assertTrue(tableExists(conn, "TGFA"));
			assertFalse(tableExists(conn, "TGFB"));
			// The version reached before the abort, 1001, is kept rather than going back to 1000.
			assertEquals("1001", query(conn, "SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'"));
		}
	}

	@Test
	public void ultimoScriptComErroEhExecutadoNovamente() throws Exception {
		DataSource ds = standIn(tmp, "SCRIPTRETRY");
		// Script 2 inserts into TGFB, which does not exist yet, so the first try fails.
		File dir = scriptDir("v.sql",
				script("1", "TABLE", "TGFA", "", "SEMPRE", 1000, 1001, "CREATE TABLE TGFA (X NUMBER(1))")
						+ script("2", "TABLE", "TGFB", "", "SEMPRE", 1000, 1001, "INSERT INTO TGFB (X) VALUES (1)"));

		try (Connection conn = connect(ds, 1000)) {
			// The handler creates TGFB on the same connection the runner uses, then answers RETRY;
			// the row read below shows the failed script ran again.
			new ScriptRunner(ds, dir, msgHndl, new DefaultDbErrorHandler() {
				@Override
				public Answer onScriptError(DBScriptError error) {
					// the user creates the missing table, then answers retry
					try {
						sql(conn, "CREATE TABLE TGFB (X NUMBER(1))");
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					return Answer.RETRY;
				}
			}).execute(conn);

			assertEquals("1", query(conn, "SELECT X FROM TGFB"));
		}
	}

	@Test
	public void novaChaveDaTabelaTambemAjustaATabelaDeSincronizacao() throws Exception {
		DataSource ds = standIn(tmp, "SCRIPTSYNC");
		File dir = scriptDir("pk.sql", script("1", "PRIMARY KEY", "PK_TGFSIN", "TGFSIN", "SE_NAO_EXISTIR", 1000, 1001,
				"ALTER TABLE TGFSIN ADD CONSTRAINT PK_TGFSIN PRIMARY KEY (CODIGO, SEQ)"));

		try (Connection conn = connect(ds, 1000)) {
			// TGFSIN already has the two-column key, while SYNC_TGFSIN's key covers only CODIGO
			// and it has no SEQ column. After the run, SYNC_TGFSIN's key must hold both columns.
			sql(conn, "CREATE TABLE TGFSIN (CODIGO NUMBER(10) NOT NULL, SEQ NUMBER(5) NOT NULL, CONSTRAINT PK_TGFSIN PRIMARY KEY (CODIGO, SEQ))");
			sql(conn, "CREATE TABLE SYNC_TGFSIN (CODIGO NUMBER(10) NOT NULL, CONSTRAINT PK_SYNC_TGFSIN PRIMARY KEY (CODIGO))");

			ScriptRunner runner = new ScriptRunner(ds, dir, msgHndl, new DefaultDbErrorHandler());
			// Set before execute, so this run uses UpdateMode.System.
			runner.setUpdateMode(UpdateMode.System);
			runner.execute(conn);

			List<String> pk = new ArrayList<>();
			// The schema argument is the user this data source was built with.
			try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, "SCRIPTSYNC", "SYNC_TGFSIN")) {
				while (rs.next()) {
					pk.add(rs.getString("COLUMN_NAME"));
				}
			}
			assertThat(pk, containsInAnyOrder("CODIGO", "SEQ"));
		}
		assertThat(msgs, hasItem("INFO Ajustando tabelas de sincronização"));
	}
}
