/*
 * Imports a data dictionary XML twice through MetadataProcessor on one connection, then checks
 * what TDDCAM, TDDINS and TSIPAR hold. dictionary() writes a file with table TGFTST, field CODIGO,
 * one instance and any extra Campo elements it is given. The second import leaves out DESCR, which
 * must then be removed, while CODIGO and a customer-added field stay.
 */
package br.com.meldaria.skw.environment.upd.dd;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.query;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.sql;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest;
import br.com.meldaria.skw.environment.utils.FileUtil;

public class MetadataProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Extra field passed to the first import only.
	 */
	private static final String CAMPO_DESCR = "<Campo NUCAMPO=\"9002\" NOMETAB=\"TGFTST\" NOMECAMPO=\"DESCR\" DESCRCAMPO=\"Descrição\" TIPCAMPO=\"S\"/>";

	/**
	 * Each call needs a new name, because TemporaryFolder.newFile throws if the file already
	 * exists.
	 */
	private File dictionary(String name, String campos) throws Exception {
		File xml = tmp.newFile(name);
		// The root's usuario attribute is what VERSAOSKWDD later shows as the Base de Origem.
		FileUtil.writeFile("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<dicionario ver_exportador=\"1.0\" usuario=\"ORIGEM\" dh_alter=\"10/05/2024 14:05:37\">\n"
				+ " <tabelas><Tabela NOMETAB=\"TGFTST\" DESCRTAB=\"Teste\" TIPONUMERACAO=\"N\"><campos>\n"
				+ "  <Campo NUCAMPO=\"9001\" NOMETAB=\"TGFTST\" NOMECAMPO=\"CODIGO\" DESCRCAMPO=\"Código\" TIPCAMPO=\"I\"/>\n" + campos
				+ " </campos></Tabela></tabelas>\n"
				+ " <instancias><Instancia NUINSTANCIA=\"9001\" NOMEINSTANCIA=\"Teste\" NOMETAB=\"TGFTST\" DESCRINSTANCIA=\"Teste\" ATIVO=\"S\"/></instancias>\n"
				+ "</dicionario>\n", xml);
		return xml;
	}

	@Test
	public void importaDicionarioEReimportacaoSemUmCampoORemove() throws Exception {
		DataSource ds = standIn(tmp, "METADADOS");
		// Used only for its recording MsgHandler.
		ScriptRunnerTest msgs = new ScriptRunnerTest();
		try (Connection conn = ds.getConnection()) {
			new MetadataProcessor(dictionary("dd1.xml", CAMPO_DESCR), conn, ds, msgs.msgHndl).run();

			assertEquals("Descrição", query(conn, "SELECT DESCRCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFTST' AND NOMECAMPO = 'DESCR'"));
			assertEquals("Teste", query(conn, "SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = 'TGFTST'"));
			assertThat(query(conn, "SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'VERSAOSKWDD'"), containsString("Base de Origem: ORIGEM"));

			// a field the customer added (ADICIONAL = 'S') is no import's to remove
			sql(conn, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, ADICIONAL) VALUES (9003, 'TGFTST', 'AD_CLIENTE', 'S')");
			new MetadataProcessor(dictionary("dd2.xml", ""), conn, ds, msgs.msgHndl).run();

			// DESCR appears only in the first dictionary, so the second import deletes it.
			assertEquals("0", query(conn, "SELECT COUNT(*) FROM TDDCAM WHERE NOMETAB = 'TGFTST' AND NOMECAMPO = 'DESCR'"));
			assertEquals("Código", query(conn, "SELECT DESCRCAMPO FROM TDDCAM WHERE NUCAMPO = 9001"));
			// The ADICIONAL row survives although neither dictionary has it.
			assertEquals("AD_CLIENTE", query(conn, "SELECT NOMECAMPO FROM TDDCAM WHERE NUCAMPO = 9003"));
		}
	}
}
