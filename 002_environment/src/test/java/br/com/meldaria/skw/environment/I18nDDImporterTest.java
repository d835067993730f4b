/*
 * Seeds TDDTABI18N and TDDINSI18N in a fresh database and writes an en_US translation file. The
 * file holds one header block with its rows, then a blank line, then a second header. The test
 * runs I18nDDImporter over the file and checks which rows remain.
 */
package br.com.meldaria.skw.environment;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.query;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.sql;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.utils.FileUtil;

public class I18nDDImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arquivoDoIdiomaSubstituiOsTextosDesseIdioma() throws Exception {
		DataSource ds = standIn(tmp, "I18N");
		File file = new File(tmp.newFolder(), "DD_en_US.DDi18n");
		// A block is a //TABLE_HEADER_DD18N line with JSON naming the table, its columns and their
		// java.sql.Types codes (12 is VARCHAR), followed by one line holding every row as a JSON
		// array.
		FileUtil.writeFile("//TABLE_HEADER_DD18N{\"tableName\":\"TDDTABI18N\",\"columns\":[\"NOMETAB\",\"LOCALE\",\"TEXTO\"],\"colsType\":[12,12,12]}\n"
				+ "[[\"TGFPRO\",\"EN_US\",\"Products\"],[\"TGFVEN\",\"EN_US\",\"Sales\"]]\n"
				+ "\n"
				// after a blank line nothing more is read
				+ "//TABLE_HEADER_DD18N{\"tableName\":\"TDDINSI18N\",\"columns\":[\"NOMEINSTANCIA\",\"LOCALE\",\"TEXTO\"],\"colsType\":[12,12,12]}\n", file);

		try (Connection conn = ds.getConnection()) {
			// TGFOLD is an EN_US row missing from the file, so the first assertion shows the
			// importer replaces the locale's rows rather than merging into them.
			sql(conn, "INSERT INTO TDDTABI18N (NOMETAB, LOCALE, TEXTO) VALUES ('TGFOLD', 'EN_US', 'Old')");
			// An ES_ES row must survive, because only the file's locale is replaced.
			sql(conn, "INSERT INTO TDDTABI18N (NOMETAB, LOCALE, TEXTO) VALUES ('TGFPRO', 'ES_ES', 'Productos')");
			// The TDDINSI18N header comes after the blank line, so this EN_US row must stay
			// unchanged.
			sql(conn, "INSERT INTO TDDINSI18N (NOMEINSTANCIA, LOCALE, TEXTO) VALUES ('Produto', 'EN_US', 'Product')");

			new I18nDDImporter(file, conn).execute();

			assertEquals("TGFPRO,TGFVEN", query(conn, "SELECT LISTAGG(NOMETAB, ',') WITHIN GROUP (ORDER BY NOMETAB) FROM TDDTABI18N WHERE LOCALE = 'EN_US'"));
			assertEquals("Productos", query(conn, "SELECT TEXTO FROM TDDTABI18N WHERE LOCALE = 'ES_ES'"));
			assertEquals("Product", query(conn, "SELECT TEXTO FROM TDDINSI18N WHERE NOMEINSTANCIA = 'Produto'"));
		}
	}
}
