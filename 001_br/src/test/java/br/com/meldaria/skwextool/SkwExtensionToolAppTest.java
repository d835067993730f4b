/*
 * Drives the whole SWT application from JUnit. A class-level setup saves a workspace configuration
 * with a developer database, writes workspaces.xml in the working folder, opens the window without
 * blocking, and records the dialogs shown while starting. Each test then types into widgets and
 * clicks buttons found by field name, seeds rows with sql on that database, and checks the files
 * written, the grids and the DIALOGS list. All tests share one window, one workspace and ConfMgr's
 * single instance, so each clears DIALOGS before the step whose dialogs it checks.
 */
package br.com.meldaria.skwextool;

import static br.com.meldaria.skwextool.SwtTestSupport.DIALOGS;
import static br.com.meldaria.skwextool.SwtTestSupport.click;
import static br.com.meldaria.skwextool.SwtTestSupport.field;
import static br.com.meldaria.skwextool.SwtTestSupport.pump;
import static br.com.meldaria.skwextool.SwtTestSupport.sql;
import static br.com.meldaria.skwextool.SwtTestSupport.standIn;
import static br.com.meldaria.skwextool.SwtTestSupport.tempDir;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.pkgextension.SkWExtensionUtils;
import br.com.meldaria.skwextool.cmp.ExportExtInfoCmp;
import br.com.meldaria.skwextool.cmp.MashupGridCmp;
import br.com.meldaria.skwextool.cmp.ScriptGrid;
import br.com.meldaria.skwextool.cmp.SkWExtDBScript;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as its user starts it: from a folder holding workspaces.xml (the working folder),
 * on a workspace whose developer database is the stand-in: the start, mashups, scripts and the
 * signed package.
 */
public class SkwExtensionToolAppTest {

	/**
	 * Relative paths, so both files sit in the JVM's working folder; stop() deletes both.
	 */
	private static final File WORKSPACES_XML = new File("workspaces.xml");
	private static final File MASHUPS_XML = new File("mashups-cfg.xml");
	/**
	 * The developer database the workspace points at; tests seed its tables through sql.
	 */
	private static final DataSource DEV = standIn("EXTDEV");
	private static File ws;
	private static SkwExtensionToolApp app;
	/**
	 * Dialogs raised while the window opened, copied before any test clears DIALOGS.
	 */
	private static List<String> startDialogs;

	@BeforeClass
	public static void start() throws Exception {
		// Skips the whole class rather than overwrite, and later delete, files the user already
		// keeps there.
		assumeFalse("the working folder holds the user's own files", WORKSPACES_XML.exists() || MASHUPS_XML.exists());
		ws = tempDir();
		ConfMgr conf = ConfMgr.getInstance();
		conf.setWorkspace(ws);
		// The configuration is saved before the app opens so its start reads it; the export folder
		// is left unset.
		conf.setDsDevBase(DEV);
		conf.setExportDir(null);
		conf.save();
		// Marking the temporary workspace as default lets the first test expect exactly this
		// workspace, with no dialog.
		Files.write(WORKSPACES_XML.toPath(), ("<workspaces><workspace default=\"true\">" + ws + "</workspace></workspaces>").getBytes("UTF-8"));
		DIALOGS.clear();
		app = new SkwExtensionToolApp();
		// open() then returns at once instead of running the event loop, so pump() drives the
		// start-up here.
		app.setBlockOnOpen(false);
		app.open();
		pump();
		startDialogs = new ArrayList<>(DIALOGS);
	}

	@AfterClass
	public static void stop() {
		if (app != null) {
			app.close();
		}
		WORKSPACES_XML.delete();
		MASHUPS_XML.delete();
	}

	@Test
	public void opensTheDefaultWorkspaceOnTheExportFace() {
		// An empty list shows that the start raised no dialog of any kind.
		assertThat(startDialogs, empty());
		assertEquals(ws, ConfMgr.getInstance().getWorkspace());
		// The export panel is on top of the stack layout, and its toolbar toggle is selected.
		assertSame(field(app, "exportCmp"), ((StackLayout) field(app, "layout")).topControl);
		assertTrue(((Button) field(app, "btnExportExtAction")).getSelection());
	}

	@Test
	public void mashupIsSavedGoesIntoTheDescriptorAndIsDeleted() throws Exception {
		DIALOGS.clear();
		// Saving writes the mashup to mashups-cfg.xml straight away, as a url element.
		saveMashup("http://localhost/painel.html", "Painel");
		assertThat(read(MASHUPS_XML), containsString("<url>http://localhost/painel.html</url>"));

		MashupGridCmp grid = field(field(app, "mashupsCmp"), "mashupGrid");
		// The delete button acts on the table selection; the grid's mashup map is keyed by URL.
		grid.getTableViewer().setSelection(new StructuredSelection(grid.getMashups().get("http://localhost/painel.html")));
		click(field(field(app, "mashupsCmp"), "btnDelete"));
		assertThat(read(MASHUPS_XML), not(containsString("painel.html")));
		// Deleting also removes the mashup from the descriptor that the export panel builds.
		assertNull(mashupLabel(descriptor(), "http://localhost/painel.html"));
		assertThat(DIALOGS, empty());
	}

	@Test
	public void scriptsOfTheOsNumberAreListed() throws Exception {
		DIALOGS.clear();
		// Scripts are listed for the O.S. number saved in the configuration, so the O.S. 62 row
		// must not appear.
		useOsNumber("61");
		insertScript(1, 2, "TGFSEGUNDO", 61);
		insertScript(2, 1, "TGFPRIMEIRO", 61);
		insertScript(1, 1, "TGFOUTRAOS", 62);
		// written by another user with the same ordem: it is listed too, at the next free ordem
		insertScript(3, 2, "TGFTERCEIRO", 61);
		click(field(app, "btnRefreshApp"));

		ScriptGrid grid = field(field(app, "scriptCmp"), "scriptGrid");
		List<String> names = new ArrayList<>();
		for (SkWExtDBScript s : grid.getScripts().values()) {
			names.add(s.getNomeObj());
		}
		// Rows come in execution order, so TGFPRIMEIRO, with order 1, is first; the other two both
		// held order 2, so their relative order is not checked.
		assertEquals("TGFPRIMEIRO", names.get(0));
		assertThat(names, containsInAnyOrder("TGFPRIMEIRO", "TGFSEGUNDO", "TGFTERCEIRO"));
		// The grid's map is keyed by the order it assigns: 1, 2, 3, with no gap and no duplicate,
		// although the rows held 2, 1 and 2.
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(grid.getScripts().keySet()));
		assertEquals(3, grid.getTableViewer().getTable().getItemCount());
		assertThat(DIALOGS, empty());
	}

	@Test
	public void signedPackageHoldsDictionaryScriptsAndMashupsOfTheOsNumber() throws Exception {
		// The package is built from this mashup, the fields typed below, and the rows of O.S. 72.
		saveMashup("http://localhost/notas.html", "Notas");
		ExportExtInfoCmp export = field(app, "exportCmp");
		type(export, "txIdExtensao", "notas-ext");
		type(export, "txDescrExt", "Extensão de notas");
		type(export, "txVersaoExt", "1.0");
		type(export, "txVendorId", "42");
		type(export, "txVendorName", "Parceiro Ação");
		type(export, "txSalt", "segredo");
		useOsNumber("72");
		// A dictionary table and a script, both under O.S. 72, that the package must carry.
		sql(DEV, "INSERT INTO TDDTAB (NOMETAB, DESCRTAB, TIPONUMERACAO, NUMOS) VALUES (?, ?, ?, ?)", "AD_NOTAS", "Notas", "A", 72);
		insertScript(1, 1, "AD_NOTAS", 72);
		DIALOGS.clear();

		// The results are checked straight after the click, so the export must finish inside it,
		// and its only dialog is the completion message.
		click(field(export, "btnExport"));

		assertEquals(Arrays.asList("Exportação concluída"), DIALOGS);
		// no export folder was set: the package goes into the workspace
		File ext = new File(ws, "notas-ext.ext");
		// The package must validate against the MD5 hex of the salt typed above.
		assertTrue(SkWExtensionUtils.validateSkwExtension(ext, DigestUtils.md5Hex("segredo")));
		try (ZipFile zip = new ZipFile(ext)) {
			// The zip must hold the dictionary metadata, the Oracle script with its object-name
			// header, and extension.xml with the description and the mashup label.
			assertThat(entry(zip, "datadictionary/metadata.xml"), containsString("AD_NOTAS"));
			assertThat(entry(zip, "dbscripts/oracle.sql"), containsString("NomeObjeto: AD_NOTAS"));
			Element descr = new SAXBuilder().build(zip.getInputStream(zip.getEntry("extension.xml"))).getRootElement();
			assertEquals("Extensão de notas", descr.getChildText("description"));
			assertEquals("Notas", mashupLabel(descr, "http://localhost/notas.html"));
		}
	}

	/**
	 * Switches to the mashup face, fills in and saves the form, then returns to the export face
	 * that the other steps expect.
	 */
	private static void saveMashup(String url, String label) {
		click(field(app, "btnMashupFaceAction"));
		Object form = field(field(app, "mashupsCmp"), "mashupForm");
		((Text) field(form, "txUrl")).setText(url);
		((Text) field(form, "txDescricao")).setText(label);
		click(field(field(app, "mashupsCmp"), "btnSalvar"));
		click(field(app, "btnExportExtAction"));
	}

	/** The user types the O.S. number on the Export face and saves; the script table is then made. */
	private static void useOsNumber(String numOs) {
		// The number is typed before btnSaveConf is clicked, since saving stores what the export
		// face holds at that moment.
		type(field(app, "exportCmp"), "txNumOs", numOs);
		click(field(app, "btnSaveConf"));
	}

	private static void insertScript(int id, int ordem, String nomeObj, int numOs) throws Exception {
		// Every script is a TABELA run SEMPRE; its object name doubles as the table name, and a
		// one-column CREATE TABLE is its Oracle text.
		sql(DEV, "INSERT INTO SKWEXTSCRIPT (IDSCRIPT, ORDEMEXEC, NOMEOBJ, NOMETAB, TIPO, EXECUTAR, SCRIPTORCL, NUMOS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				id, ordem, nomeObj, nomeObj, "TABELA", "SEMPRE", "CREATE TABLE " + nomeObj + " (ID NUMBER(10))", numOs);
	}

	/**
	 * Returns the text of the first param of the content element whose resource-url matches, which
	 * is the label; returns null when no content matches.
	 */
	private static String mashupLabel(Element descriptor, String url) {
		for (Object content : descriptor.getChild("ui-mashups").getChildren("content")) {
			if (url.equals(((Element) content).getAttributeValue("resource-url"))) {
				return ((Element) content).getChild("params").getChildText("param");
			}
		}
		return null;
	}

	private static Element descriptor() throws Exception {
		return ((ExportExtInfoCmp) field(app, "exportCmp")).getExtensionDescriptorDocument().getRootElement();
	}

	/**
	 * setText raises the same Modify events as typing, so the panel sees the value.
	 */
	private static void type(Object owner, String text, String value) {
		((Text) field(owner, text)).setText(value);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Reads entries as ISO-8859-1, so every byte maps to one char and the ASCII names checked by
	 * containsString match whatever charset the file uses.
	 */
	private static String entry(ZipFile zip, String name) throws Exception {
		return IOUtils.toString(zip.getInputStream(zip.getEntry(name)), "ISO-8859-1");
	}
}
