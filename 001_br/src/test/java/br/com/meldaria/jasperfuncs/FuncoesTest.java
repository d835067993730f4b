/*
 * Checks that Funcoes.conectarOracle returns a usable connection, and that pdes reads one column
 * from the row matched by a where clause.
 */
package br.com.meldaria.jasperfuncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FuncoesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void conectaAoOracleEPesquisaUmValor() throws Exception {
		// stand-in do Oracle (stubs/): qualquer host vai ao H2 desta máquina
		System.setProperty("stubs.db.dir", tmp.getRoot().getPath());
		Connection c = Funcoes.conectarOracle("localhost", "1521", "ORCL", "funcoes", "senha");
		try {
			Statement st = c.createStatement();
			st.executeUpdate("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (1, 'Empresa Um Ltda', NULL)");
			st.close();
			assertEquals("Empresa Um Ltda", Funcoes.pdes(c, "RAZAOSOCIAL", "TSIEMP", "CODEMP = 1"));
			// A NULL column and a where clause that matches no row both come back as the empty
			// string, not null.
			assertEquals("", Funcoes.pdes(c, "NOMEFANTASIA", "TSIEMP", "CODEMP = 1"));
			assertEquals("", Funcoes.pdes(c, "RAZAOSOCIAL", "TSIEMP", "CODEMP = 2"));
			try {
				// A query on a table that does not exist must make pdes throw
				// IllegalArgumentException, with the SQLException kept as its cause.
				Funcoes.pdes(c, "RAZAOSOCIAL", "TABELA_INEXISTENTE", "1 = 1");
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getCause() instanceof java.sql.SQLException);
			}
		} finally {
			c.close();
		}
	}
}
