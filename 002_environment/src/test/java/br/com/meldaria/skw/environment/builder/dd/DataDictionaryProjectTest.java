package br.com.meldaria.skw.environment.builder.dd;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;

import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A data dictionary project folder (Tabelas, Instancias, Controles, ItensAcessos.xml,
 * ScriptsSistema.xml, TermosI18n.xml) is validated against the six XSDs while it loads, and goes
 * back out through exportAsProject in the form it was read.
 */
public class DataDictionaryProjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StringBuilder errors = new StringBuilder();

	private DataDictionary newDictionary() {
		DataDictionary dd = new DataDictionary();
		dd.setMsgHandler(new MsgHandler() {
			public void showMsg(MsgType type, String msg) {
				errors.append(msg);
			}

			public void showMsg(MsgType type, String msg, Throwable e) {
				errors.append(msg);
			}
		});
		return dd;
	}

	private static void write(File dir, String path, String xml) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File dir, String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	private File project(String i18nItem) throws Exception {
		File dir = tmp.newFolder();
		write(dir, "Tabelas/TGFTST.xml", "<table name=\"TGFTST\" sequenceType=\"A\" sequenceField=\"CODTST\">"
				+ "<descriptions><PT_BR>Teste</PT_BR></descriptions><fields>"
				+ "<field name=\"STATUS\" dataType=\"S\" presentationType=\"O\" calculated=\"N\" allowSearch=\"S\" size=\"1\" order=\"2\">"
				+ "<descriptions><PT_BR>Situação</PT_BR></descriptions>"
				+ "<fieldProperties><prop name=\"readOnly\"><![CDATA[true]]></prop></fieldProperties>"
				+ "<fieldOptions><option value=\"A\" order=\"1\" defaultOption=\"S\"><descriptions><PT_BR>Ativo</PT_BR></descriptions></option></fieldOptions>"
				+ "</field></fields></table>");
		write(dir, "Instancias/Teste.xml", "<instance name=\"Teste\" tableName=\"TGFTST\" root=\"S\" filter=\"N\" active=\"S\">"
				+ "<descriptions><PT_BR>Teste</PT_BR></descriptions><relationships>"
				+ "<relation toEntity=\"Outro\" type=\"D\" insert=\"S\" update=\"S\" remove=\"N\"><fields><field localName=\"CODTST\" targetName=\"CODTST\"/></fields></relation>"
				+ "</relationships></instance>");
		write(dir, "Controles/menu.xml", "<control name=\"menu\" type=\"M\" childrenType=\"I\"><url><![CDATA[/menu]]></url>"
				+ "<properties><property><key>icone</key><value>m.png</value></property></properties></control>");
		write(dir, "ItensAcessos.xml", "<accessItens><acessItem><acessId>br.tela</acessId><acronym>I</acronym><sequence>1</sequence>"
				+ "<description><![CDATA[Incluir]]></description></acessItem></accessItens>");
		write(dir, "ScriptsSistema.xml", "<systemScripts><script><name>calculaTotal</name><type>JS</type>"
				+ "<content><![CDATA[return a < b;]]></content></script></systemScripts>");
		write(dir, "TermosI18n.xml", "<itensI18n>" + i18nItem + "</itensI18n>");
		return dir;
	}

	@Test
	public void carregaValidaEExportaProjeto() throws Exception {
		DataDictionary dd = newDictionary();
		dd.loadFromProject(project("<itemI18n><key>tela.titulo</key><locale>EN_US</locale><text><![CDATA[Title & more]]></text></itemI18n>"));

		File out = tmp.newFolder();
		dd.exportAsProject(out);
		assertThat(read(out, "ScriptsSistema.xml"), containsString("<name>calculaTotal</name>"));
		assertThat(read(out, "ScriptsSistema.xml"), containsString("<![CDATA[return a < b;]]>"));
		assertThat(read(out, "TermosI18n.xml"), containsString("<key>tela.titulo</key>"));
		assertThat(read(out, "TermosI18n.xml"), containsString("<![CDATA[Title & more]]>"));
		// the default flag of an option is written under the name it is read back with
		assertThat(read(out, "Tabelas/TGFTST.xml"), containsString("defaultOption=\"S\""));

		// what was exported passes the same schemas and loads again
		newDictionary().loadFromProject(out);
		assertThat(errors.toString(), is(""));
	}

	@Test
	public void arquivoForaDoSchemaParaACarga() throws Exception {
		File dir = project("<itemI18n><key>tela.titulo</key><locale>PT_BR</locale><texto>fora do schema</texto></itemI18n>");
		try {
			newDictionary().loadFromProject(dir);
			fail();
		} catch (Exception e) {
			assertThat(e.getMessage(), is("XML de dicionário de dados possui erros estruturais!"));
		}
		assertThat(errors.toString(), containsString("TermosI18n.xml"));
	}
}
