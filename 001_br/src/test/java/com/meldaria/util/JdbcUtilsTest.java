/*
 * Connects through JdbcUtils using Properties keyed by br.com.meldaria.database.*, writes one
 * TSIPAR row and reads it back into a map of Java-typed values. A second test gives an unknown
 * vendor and expects a fixed message. stubs.db.dir is set to the rule's temporary folder. The
 * finally block closes the result set, statement and connection in the reverse of their opening
 * order.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JdbcUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void conectaPelasPropriedadesELeALinhaTipada() throws Exception {
		// stand-in do Oracle (stubs/): qualquer host vai ao H2 desta máquina
		System.setProperty("stubs.db.dir", tmp.getRoot().getPath());
		Properties props = new Properties();
		props.setProperty("br.com.meldaria.database.vendor", "oracle");
		props.setProperty("br.com.meldaria.database.host", "localhost");
		props.setProperty("br.com.meldaria.database.port", "1521");
		props.setProperty("br.com.meldaria.database.servico", "ORCL");
		props.setProperty("br.com.meldaria.database.user", "jdbcutils");
		props.setProperty("br.com.meldaria.database.password", "senha");
		// The vendor oracle with host, port, service, user and password yields an open connection.
		Connection conn = JdbcUtils.buildConnectionFromProperties(props);
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			// The insert leaves LOGICO unset, so it reads back as SQL NULL.
			st.executeUpdate("INSERT INTO TSIPAR (CHAVE, CODUSU, TEXTO, INTEIRO, DATA) VALUES ('VERSAO', 0, '4.1b10', 7, DATE '2012-04-13')");
			rs = st.executeQuery("SELECT CHAVE, TEXTO, INTEIRO, DATA, LOGICO FROM TSIPAR WHERE CHAVE = 'VERSAO'");
			rs.next();
			Map<String, Object> row = new HashMap<String, Object>();
			// Values are keyed by column name; the asserts below require INTEIRO as a BigDecimal
			// and DATA equal to the TimeUtils date for 13 April 2012.
			JdbcUtils.fillMapFromResultSet(row, rs);
			assertEquals("4.1b10", row.get("TEXTO"));
			assertEquals(new BigDecimal(7), row.get("INTEIRO"));
			assertEquals(TimeUtils.buildData(13, 3, 2012), row.get("DATA"));
			// This passes whether LOGICO is absent from the map or mapped to null.
			assertEquals(null, row.get("LOGICO"));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(st);
			JdbcUtils.closeConnection(conn);
		}
	}

	@Test
	public void fornecedorDesconhecido() throws Exception {
		Properties props = new Properties();
		props.setProperty("br.com.meldaria.database.vendor", "db2");
		try {
			JdbcUtils.buildConnectionFromProperties(props);
			fail();
		} catch (Exception e) {
			// Any exception type passes here; only the message is compared.
			assertEquals("Não foi possível identificar o tipo do banco de dados, verifique a propriedade 'br.com.meldaria.test.database.vendor'", e.getMessage());
		}
	}
}
