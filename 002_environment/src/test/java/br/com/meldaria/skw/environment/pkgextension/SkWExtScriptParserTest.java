/*
 * Builds script files in the layout that entry() produces and parses them with SkWExtScriptParser.
 * The Oracle text ends each script with / and the SQL Server text ends it with GO; the boolean
 * argument tells the parser which one it gets. The test checks the header fields and that each
 * script's text comes back without its terminator.
 */
package br.com.meldaria.skw.environment.pkgextension;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import br.com.meldaria.skw.environment.upd.db.DBScript;

public class SkWExtScriptParserTest {

	/** One entry as the extension tool's exporter writes dbscripts/oracle.sql and mssqlserver.sql. */
	private static String entry(String nomeObj, String tipo, String tabela, String executar, String sql) {
		// Each header is a comment block with one Name: value line per field, followed by the SQL
		// and two newlines. The two spaces in "Executar  :" must be kept, because they match the
		// exporter's output.
		return "/*\nNomeObjeto: " + nomeObj + "\nTipoObjeto: " + tipo + "\nNomeTabela: " + tabela + "\nExecutar  : " + executar + "\n*/ \n\n" + sql + "\n\n";
	}

	@Test
	public void arquivoDeScriptsDaExtensaoEmOracleESqlServer() throws Exception {
		String oracle = entry("AD_TESTE", "TABLE", "AD_TESTE", "SE_NAO_EXISTIR", "CREATE TABLE AD_TESTE (ID NUMBER(10))\n/")
				+ entry("DESCR", "COLUMN", "AD_TESTE", "SE_EXISTIR", "ALTER TABLE AD_TESTE ADD DESCR VARCHAR2(40)\n/");
		// true marks Oracle input, where / ends each script; the two entries must give two
		// scripts.
		List<DBScript> scripts = SkWExtScriptParser.parse(new ByteArrayInputStream(oracle.getBytes(StandardCharsets.UTF_8)), true);
		assertEquals(2, scripts.size());
		assertEquals("AD_TESTE", scripts.get(0).getNomeObjeto());
		assertEquals("SE_NAO_EXISTIR", scripts.get(0).getExecutar());
		// trim() keeps the check independent of surrounding whitespace; what matters is that the /
		// terminator is gone.
		assertEquals("CREATE TABLE AD_TESTE (ID NUMBER(10))", scripts.get(0).getScript().trim());
		assertEquals("COLUMN", scripts.get(1).getTipoObjeto());
		assertEquals("SE_EXISTIR", scripts.get(1).getExecutar());
		assertEquals("ALTER TABLE AD_TESTE ADD DESCR VARCHAR2(40)", scripts.get(1).getScript().trim());

		String mssql = entry("AD_TESTE", "TABLE", "AD_TESTE", "SE_NAO_EXISTIR", "CREATE TABLE AD_TESTE (ID INT)\nGO");
		// false marks SQL Server input, where GO ends the script.
		scripts = SkWExtScriptParser.parse(new ByteArrayInputStream(mssql.getBytes(StandardCharsets.UTF_8)), false);
		assertEquals(1, scripts.size());
		assertEquals("CREATE TABLE AD_TESTE (ID INT)", scripts.get(0).getScript().trim());
	}
}
