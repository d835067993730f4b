/*
 * Checks DBScriptParser on text made by header(), which builds a header block with every field the
 * parser reads. One test parses a file holding two scripts and reads back the header fields. It
 * then parses the getString rendering of the first script again and expects the same values. The
 * other test feeds malformed headers and expects the error message to name the problem.
 */
package br.com.meldaria.skw.environment.upd.db;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.utils.FileUtil;

public class DBScriptParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared with ScriptRunnerTest. Conexao, Data, Nro. O.S., Status, Objetivo and Autor are
	 * fixed, and Nome is built from numScript. The date is written as dd/MM/yyyy HH:mm:ss, which
	 * the first test expects back as 2024-05-10 14:05:37.
	 */
	static String header(String numScript, String tipo, String nomeObjeto, String nomeTabela, String executar, int requer, int ocorrencia) {
		return "/*\nRequer    : " + requer + "\nConexao   : ORCL\nData      : 10/05/2024 14:05:37\nNum.Script: " + numScript
				+ "\nNro. O.S. : 1067406\nNome      : Script " + numScript + "\nStatus    : SCRIPT LIBERADO\nObjetivo  : Teste\nNomeObjeto: "
				+ nomeObjeto + "\nTipoObjeto: " + tipo + "\nNomeTabela: " + nomeTabela + "\nExecutar  : " + executar + "\nOcorrencia: "
				+ ocorrencia + "\nAutor     : joao\n*/\n";
	}

	@Test
	public void arquivoDeScriptsViraListaEGetStringReproduzUmScript() throws Exception {
		File file = tmp.newFile("scripts.sql");
		// The first script ends with a slash line and the second with GO; removeTerminadorScript
		// must strip both.
		FileUtil.writeFile(header("15", "TABLE", "TGFTST", "", "SE_NAO_EXISTIR", 1000, 1001)
				+ "\nCREATE TABLE TGFTST (CODIGO NUMBER(10))\n/\n\n"
				+ header("16", "COLUMN", "DESCR", "TGFTST", "SE_NAO_EXISTIR", 1000, 1001)
				+ "\nALTER TABLE TGFTST ADD DESCR VARCHAR(40)\nGO\n", file);

		List<DBScript> scripts = new DBScriptParser().parse(file);

		assertEquals(2, scripts.size());
		DBScript first = scripts.get(0);
		assertEquals("15", first.getId());
		assertEquals(new BigDecimal("1000"), first.getRequer());
		assertEquals(new BigDecimal("1001"), first.getOcorrencia());
		assertEquals(new BigDecimal("1067406"), first.getNroOS());
		assertEquals(Timestamp.valueOf("2024-05-10 14:05:37"), first.getDtAlter());
		assertEquals("TABLE", first.getTipoObjeto());
		assertEquals("SE_NAO_EXISTIR", first.getExecutar());
		// The test strips the terminator and the surrounding whitespace before comparing the SQL.
		assertEquals("CREATE TABLE TGFTST (CODIGO NUMBER(10))", DBScriptParser.removeTerminadorScript(first.getScript()).trim());
		// The second script's NomeTabela comes from its header; the first script's is empty.
		assertEquals("TGFTST", scripts.get(1).getNomeTabela());
		assertEquals("ALTER TABLE TGFTST ADD DESCR VARCHAR(40)", DBScriptParser.removeTerminadorScript(scripts.get(1).getScript()).trim());

		// getString writes the script back as header plus SQL. Parsing that text again must give
		// the same id, date, Ocorrencia, object name and SQL.
		String rendered = first.getString();
		assertThat(rendered, containsString("Status    : SCRIPT LIBERADO\n"));
		DBScript again = new DBScriptParser().parse(rendered).get(0);
		assertEquals(first.getId(), again.getId());
		assertEquals(first.getDtAlter(), again.getDtAlter());
		assertEquals(first.getOcorrencia(), again.getOcorrencia());
		assertEquals(first.getNomeObjeto(), again.getNomeObjeto());
		assertEquals(DBScriptParser.removeTerminadorScript(first.getScript()).trim(), DBScriptParser.removeTerminadorScript(again.getScript()).trim());
	}

	@Test
	public void cabecalhoForaDoFormatoInterrompeALeitura() throws Exception {
		try {
			// A header line with no colon makes parse throw, and the message holds the offending
			// line.
			new DBScriptParser().parse("/*\nRequer: 1000\nsem dois pontos\n*/\nSELECT 1 FROM DUAL\n/\n");
			fail();
		} catch (Exception e) {
			assertThat(e.getMessage(), containsString("sem dois pontos"));
		}
		try {
			// A date not in dd/MM/yyyy form also throws, and the message names the script by its
			// Num.Script value, 77.
			new DBScriptParser().parse("/*\nRequer: 1000\nNum.Script: 77\nData: 2024-05-10\n*/\nSELECT 1 FROM DUAL\n/\n");
			fail();
		} catch (Exception e) {
			assertThat(e.getMessage(), containsString("Erro ao parsear data do script 77"));
		}
	}
}
