/*
 * Checks that DBScriptManualUpdater runs the .sql files of a plain folder in the order of their
 * header versions, not their names. It also checks that the updater stops before a file whose
 * Requer is above the version the base has reached. The base starts at 1000: b.sql and d.sql
 * require 1000, a.sql requires 1001 and c.sql requires 1005.
 */
package br.com.meldaria.skw.environment.upd.db;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.connect;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.query;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.script;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.FileUtil;

public class DBScriptManualUpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void executaOsArquivosDaPastaPelaVersaoEParaNoQueRequerBaseMaisNova() throws Exception {
		// Sets stubs.db.dir to a fresh folder and returns a data source for user SCRIPTMANUAL.
		DataSource ds = standIn(tmp, "SCRIPTMANUAL");
		File dir = tmp.newFolder("scripts");
		// listed first, runs second: files go by their version, not their name
		FileUtil.writeFile(script("2", "COLUMN", "DESCR", "TGFMAN", "SE_NAO_EXISTIR", 1001, 1002, "ALTER TABLE TGFMAN ADD DESCR VARCHAR2(10)"), new File(dir, "a.sql"));
		FileUtil.writeFile(script("1", "TABLE", "TGFMAN", "", "SE_NAO_EXISTIR", 1000, 1001, "CREATE TABLE TGFMAN (CODIGO NUMBER(10))"), new File(dir, "b.sql"));
		// same version as b.sql: both files run
		FileUtil.writeFile(script("4", "TABLE", "TGFMES", "", "SE_NAO_EXISTIR", 1000, 1001, "CREATE TABLE TGFMES (CODIGO NUMBER(10))"), new File(dir, "d.sql"));
		FileUtil.writeFile(script("3", "TABLE", "TGFFUT", "", "SEMPRE", 1005, 1006, "CREATE TABLE TGFFUT (CODIGO NUMBER(10))"), new File(dir, "c.sql"));

		// Used only for its MsgHandler and the list where it records each message as type, space,
		// text.
		ScriptRunnerTest msgs = new ScriptRunnerTest();
		// connect writes VERSAOATUALDB as 1000 before the updater runs.
		try (Connection conn = connect(ds, 1000)) {
			new DBScriptManualUpdater(dir, ds, msgs.msgHndl, new DefaultDbErrorHandler()).run();

			// COUNT(DESCR) runs without error, so a.sql added the column after b.sql created the
			// table; the count is 0 because the table has no rows.
			assertEquals("0", query(conn, "SELECT COUNT(DESCR) FROM TGFMAN"));
			assertTrue(ScriptRunnerTest.tableExists(conn, "TGFMES"));
			// c.sql requires 1005, above the 1002 reached, so it does not run even with SEMPRE.
			assertFalse(ScriptRunnerTest.tableExists(conn, "TGFFUT"));
			// b.sql and d.sql take the base from 1000 to 1001, and a.sql then takes it to 1002.
			assertEquals("1002", query(conn, "SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'"));
		}
		assertThat(msgs.msgs, hasItem(startsWith("ERROR A base de dados está na versão 1002 e o scripts do arquivo \"c.sql\" requerem a versão 1005")));
	}
}
