/*
 * Fills dictionary rows so that one field points at a table with no TDDTAB row, then runs
 * DDCleanner. The test checks that this field and its option are removed, while the TGFPRO field
 * and its option stay.
 */
package br.com.meldaria.skw.environment.utils;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.query;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.sql;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest;

public class DDCleannerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void removeDoDicionarioOsItensSemDono() throws Exception {
		DataSource ds = standIn(tmp, "DDCLEAN");
		try (Connection conn = ds.getConnection()) {
			sql(conn, "INSERT INTO TDDTAB (NOMETAB, DESCRTAB) VALUES ('TGFPRO', 'Produtos')");
			sql(conn, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (9001, 'TGFPRO', 'CODPROD')");
			// TGFSUMIU has no TDDTAB row, so field 9002 has no owning table.
			sql(conn, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (9002, 'TGFSUMIU', 'CODIGO')");
			sql(conn, "INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (9001, 'S', 'Sim')");
			// Option of field 9002, removed together with its field.
			sql(conn, "INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (9002, 'S', 'Sim')");

			new DDCleanner().execute(ds, new ScriptRunnerTest().msgHndl);

			// LISTAGG joins the remaining field numbers; exactly "9001" means 9002 is gone and no
			// other field above 9000 is left.
			assertEquals("9001", query(conn, "SELECT LISTAGG(NUCAMPO, ',') FROM TDDCAM WHERE NUCAMPO > 9000"));
			assertEquals("9001", query(conn, "SELECT LISTAGG(NUCAMPO, ',') FROM TDDOPC"));
		}
	}
}
