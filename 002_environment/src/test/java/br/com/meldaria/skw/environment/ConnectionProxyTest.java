/*
 * Runs a prepared INSERT twice with the same key through a DataSource whose MsgHandler appends
 * each message it receives to a StringBuilder, then checks that log. The second run must throw,
 * and the log must hold the SQL as SQLQueryFormatter lays it out, plus the bound parameter. The
 * stubs.db.dir property points at this test's temporary folder only while the connection is in
 * use; the finally block puts the previous value back before the assertions run.
 */
package br.com.meldaria.skw.environment;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.fail;

import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A prepared statement that fails on the database (the Oracle stand-in of stubs/) is logged with
 * its SQL laid out by SQLQueryFormatter and its parameters, and the failure still reaches the caller.
 */
public class ConnectionProxyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void erroDeExecucaoRegistraSqlFormatadoEParametros() throws Exception {
		// setProperty returns the previous value, or null if there was none; the finally block
		// uses that to restore the property or clear it.
		String dbDirBefore = System.setProperty("stubs.db.dir", tmp.getRoot().getPath());
		final StringBuilder log = new StringBuilder();
		DataSource ds = new DataSource(new MsgHandler() {
			public void showMsg(MsgType type, String msg) {
				log.append(msg);
			}

			public void showMsg(MsgType type, String msg, Throwable e) {
				log.append(msg);
			}
		});
		standIn(ds, "PROXYTESTE");

		Connection conn = ds.getConnection();
		try {
			// The runs of spaces, the newline and the tab outside the literal are what the
			// formatter must collapse, while the two spaces inside 'a  b' must be kept as they
			// are.
			PreparedStatement ps = conn.prepareStatement("INSERT   INTO TSIPAR (CHAVE,   TEXTO)\n\t VALUES (?, 'a  b')");
			ps.setString(1, "DUPLICADA");
			// The first insert succeeds, so the repeated CHAVE makes the second one fail; fail()
			// catches the case where it does not.
			ps.executeUpdate();
			ps.setString(1, "DUPLICADA");
			try {
				ps.executeUpdate();
				fail();
			} catch (Exception expected) {
			}
		} finally {
			conn.close();
			if (dbDirBefore != null) {
				System.setProperty("stubs.db.dir", dbDirBefore);
			} else {
				System.clearProperty("stubs.db.dir");
			}
		}
		// Traced through SQLQueryFormatter: each whitespace run becomes one space, INTO is not a
		// keyword so it stays on the first line, INSERT gets no newline because the result is
		// still empty, and VALUES starts a new line. The quoted 'a  b' is one token, so it keeps
		// its inner spaces.
		assertThat(log.toString(), containsString("Erro ao executar:\n'INSERT INTO TSIPAR (CHAVE, TEXTO)\nVALUES (?, 'a  b')'"));
		assertThat(log.toString(), containsString("1 -> DUPLICADA"));
	}
}
