/*
 * Writes a small dictionary project to disk as XML files: a table, two related instances, two
 * controls, access items, system scripts and i18n terms. The first test checks a round trip. The
 * project is loaded and exported to one folder, imported into a fresh database, read back from
 * that database and exported to a second folder. The two folders are then compared file by file.
 * The second test gives the scripts file a different root element and expects the load to fail
 * with a structural error whose file is named through the message handler.
 */
package br.com.meldaria.skw.environment.builder.dd;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.query;
import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest;
import br.com.meldaria.skw.environment.utils.FileUtil;

public class DataDictionaryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps a text as a descriptions element holding only PT_BR, for items that need no other
	 * language.
	 */
	private static String pt(String text) {
		return "<descriptions><PT_BR><![CDATA[" + text + "]]></PT_BR></descriptions>";
	}

	/** A project folder as the dictionary's developers keep it. */
	private File project(String scriptsRoot) throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "Tabelas").mkdir();
		new File(dir, "Instancias").mkdir();
		new File(dir, "Controles").mkdir();
		// Both fields share these flags, so they differ only in name, data type, presentation
		// type, size and order.
		String flags = " calculated=\"N\" allowSearch=\"S\" allowDefault=\"N\" visibleOnSearch=\"S\" isPresentation=\"N\"";
		// The table has EN_US and PT_BR descriptions; after import, PT_BR is read back as DESCRTAB
		// and EN_US from TDDTABI18N.
		write(dir, "Tabelas/TGFPRO.xml", "<table name=\"TGFPRO\" sequenceType=\"A\" sequenceField=\"CODPROD\">"
				+ "<descriptions><EN_US><![CDATA[Products]]></EN_US><PT_BR><![CDATA[Produtos]]></PT_BR></descriptions><fields>"
				+ "<field name=\"CODPROD\" dataType=\"I\" presentationType=\"P\"" + flags + " size=\"10\" order=\"1\">" + pt("Código") + "</field>"
				+ "<field name=\"ATIVO\" dataType=\"S\" presentationType=\"O\"" + flags + " size=\"1\" order=\"2\">" + pt("Ativo")
				+ "<expression><![CDATA[$ctx_ativo]]></expression>"
				+ "<fieldProperties><prop name=\"somenteLeitura\"><![CDATA[S]]></prop></fieldProperties>"
				+ "<fieldOptions><option value=\"S\" order=\"1\" defaultOption=\"S\">" + pt("Sim") + "</option>"
				+ "<option value=\"N\" order=\"2\" defaultOption=\"N\">" + pt("Não") + "</option></fieldOptions></field>"
				+ "</fields></table>");
		// Produto relates to ProdutoAtivo, and ProdutoAtivo names Produto as its parentInstance,
		// so both ends of the link exist in the project.
		write(dir, "Instancias/Produto.xml", "<instance name=\"Produto\" tableName=\"TGFPRO\" root=\"S\" filter=\"N\" active=\"S\">" + pt("Produto")
				+ "<relationships><relation toEntity=\"ProdutoAtivo\" type=\"D\" insert=\"S\" update=\"S\" remove=\"N\">"
				+ "<fields><field localName=\"CODPROD\" targetName=\"CODPROD\"/></fields></relation></relationships></instance>");
		write(dir, "Instancias/ProdutoAtivo.xml", "<instance name=\"ProdutoAtivo\" tableName=\"TGFPRO\" parentInstance=\"Produto\" root=\"N\" filter=\"S\" active=\"S\">"
				+ pt("Produto ativo") + "<expression><![CDATA[ATIVO = 'S']]></expression></instance>");
		write(dir, "Controles/CadProduto.xml", "<control name=\"CadProduto\" type=\"form\" childrenType=\"grid\">" + pt("Cadastro de produtos")
				+ "<url><![CDATA[/mge/produto]]></url><properties><property><key><![CDATA[largura]]></key><value><![CDATA[800]]></value></property></properties>"
				+ "<relationships><ctrlRelationship toCtrl=\"GradeProduto\" order=\"1\"/></relationships></control>");
		write(dir, "Controles/GradeProduto.xml", "<control name=\"GradeProduto\" type=\"grid\" childrenType=\"field\">" + pt("Grade")
				+ "<url><![CDATA[/mge/grade]]></url><properties/></control>");
		write(dir, "ItensAcessos.xml", "<accessItens><acessItem><acessId>br.com.produto</acessId><acronym>I</acronym><sequence>1</sequence>"
				+ "<description><![CDATA[Incluir]]></description></acessItem></accessItens>");
		// The scripts root element is a parameter: systemScripts yields a valid project, while
		// scripts, used by the second test, is rejected.
		write(dir, "ScriptsSistema.xml", "<" + scriptsRoot + "><script><name>calculaPreco</name><type>JS</type><content><![CDATA[return 1;]]></content></script></"
				+ scriptsRoot + ">");
		write(dir, "TermosI18n.xml", "<itensI18n><itemI18n><key>produto.titulo</key><locale>EN_US</locale><text><![CDATA[Product]]></text></itemI18n></itensI18n>");
		return dir;
	}

	private static void write(File dir, String name, String xml) throws Exception {
		FileUtil.writeFile("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml, new File(dir, name));
	}

	/**
	 * Maps each regular file's path relative to dir to its text. TreeMap sorts the keys, so a
	 * failing comparison lists both folders in the same order.
	 */
	private static Map<String, String> contents(File dir) throws Exception {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Casting the method reference to Iterable lets a plain for loop walk the stream,
			// while try-with-resources still closes it.
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				files.put(dir.toPath().relativize(p).toString(), FileUtil.readFile(p.toFile()));
			}
		}
		return files;
	}

	@Test
	public void projetoValidadoImportadoEExportadoDeVoltaEhOMesmoDicionario() throws Exception {
		DataDictionary fromProject = new DataDictionary();
		fromProject.loadFromProject(project("systemScripts"));
		File expected = tmp.newFolder("esperado");
		// The expected folder comes from the loader's own export, not the hand-written files, so
		// layout differences in the source XML do not affect the comparison.
		fromProject.exportAsProject(expected);

		DataSource ds = standIn(tmp, "DICIONARIO");
		File exported = tmp.newFolder("exportado");
		try (Connection conn = ds.getConnection()) {
			fromProject.importToDataBase(conn);
			assertEquals("Produtos", query(conn, "SELECT DESCRTAB FROM TDDTAB WHERE NOMETAB = 'TGFPRO'"));
			assertEquals("Products", query(conn, "SELECT TEXTO FROM TDDTABI18N WHERE NOMETAB = 'TGFPRO' AND LOCALE = 'EN_US'"));

			DataDictionary fromDb = new DataDictionary();
			// A second, empty DataDictionary reads back what was imported, so equal folders show
			// that both the import and the read-back mapping keep every file's content.
			fromDb.loadFromDataBase(conn);
			fromDb.exportAsProject(exported);
		}
		assertEquals(contents(expected), contents(exported));
		// Loading the exported folder checks that the export passes the same validation as the
		// hand-written project.
		new DataDictionary().loadFromProject(exported);
	}

	@Test
	public void arquivoForaDoEsquemaEhRecusado() throws Exception {
		ScriptRunnerTest msgs = new ScriptRunnerTest();
		DataDictionary dd = new DataDictionary();
		// msgHndl collects the validation messages, so the test can see which file was named.
		dd.setMsgHandler(msgs.msgHndl);
		try {
			dd.loadFromProject(project("scripts"));
			fail();
		} catch (Exception e) {
			assertThat(e.getMessage(), containsString("possui erros estruturais"));
		}
		// The offending file is named in the messages, not in the exception text.
		assertThat(msgs.msgs.toString(), containsString("ScriptsSistema.xml"));
	}
}
