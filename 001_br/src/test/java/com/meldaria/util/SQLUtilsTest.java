/*
 * Checks the text built by the SQLUtils IN-clause builders, then runs a batched insert and an IN
 * query against a database kept in a temporary folder.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void montaClausulasIn() {
		assertEquals(" (CODPARC IN (?,?,?)) ", SQLUtils.buildINClause("CODPARC", 3));
		// The second argument is the number of placeholders and the third the most allowed per IN
		// list, so 3 with a limit of 2 gives lists of 2 and 1 joined by OR.
		assertEquals(" (CODPARC IN (?,?) OR CODPARC IN (?)) ", SQLUtils.buildINClause("CODPARC", 3, 2));
		assertEquals(" (CODPARC IN (?,?) OR CODPARC IN (?,?)) ", SQLUtils.buildINClause("CODPARC", 4, 2));
		assertEquals("(CODPARC IN (1, 2, 3))", SQLUtils.buildINClauseByValues("CODPARC", Arrays.asList(1, 2, 3)));
		// Each single quote inside a value is doubled, so D'Ávila becomes 'D''Ávila'.
		assertEquals("(NOME IN ('D''Ávila', 'Ana'))", SQLUtils.buildINClauseByValuesWithQuotes("NOME", Arrays.asList("D'Ávila", "Ana"), 1000));
		// With these two flags the lists become NOT IN joined by AND, and the three values split
		// as 1 then 2 rather than 2 then 1.
		assertEquals("(COD NOT IN (1) AND COD NOT IN (2, 3))", SQLUtils.buildINClauseByValues("COD", Arrays.asList(1, 2, 3), 2, false, true));
	}

	@Test
	public void gravaEmLotes() throws Exception {
		// stand-in do Oracle (stubs/): qualquer host vai ao H2 desta máquina
		System.setProperty("stubs.db.dir", tmp.getRoot().getPath());
		try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/ORCL", "sqlutils", "senha")) {
			PreparedStatement ps = conn.prepareStatement("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (?, ?)");
			// The setter runs once per name in list order, so codes 1 to 5 go to ANA through EVA,
			// sent in batches of 2.
			SQLUtils.executeBatchUpdateByValues(ps, Arrays.asList("ANA", "BIA", "CAIO", "DANI", "EVA"), 2, new SQLUtils.ParameterSetter() {
				int cod = 0;

				public void setParameters(PreparedStatement pstm, Object element) throws Exception {
					pstm.setBigDecimal(1, new BigDecimal(++cod));
					pstm.setString(2, (String) element);
				}
			});
			ps.close();
			// Codes 1, 2, 3 and 5, split two per list, match four rows, and EVA (code 5) is the
			// largest name among them.
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*), MAX(NOMEUSU) FROM TSIUSU WHERE " + SQLUtils.buildINClauseByValues("CODUSU", Arrays.asList(1, 2, 3, 5), 2, false));
			rs.next();
			assertEquals(4, rs.getInt(1));
			assertEquals("EVA", rs.getString(2));
		}
	}
}
