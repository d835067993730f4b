/*
 * Takes one named data source through the DSComposite panel: add, fill, save, select, test the
 * connection, write it to the JBoss deploy folder, edit it as raw XML, and delete it. The ConfMgr
 * singleton points at a temporary workspace and at a temporary JBoss home whose deploy folder
 * receives mge-ds.xml. The widgets are private, so they are reached by name through field, filled
 * through type, and pressed through click, which also drains the SWT event queue. Results are
 * checked three ways: the dialog titles in DIALOGS, the deploy file's XML, and ConfMgr plus
 * mainconf.xml after removal.
 */
package br.com.meldaria.skwextool.cmp;

import static br.com.meldaria.skwextool.SwtTestSupport.DIALOGS;
import static br.com.meldaria.skwextool.SwtTestSupport.click;
import static br.com.meldaria.skwextool.SwtTestSupport.field;
import static br.com.meldaria.skwextool.SwtTestSupport.pump;
import static br.com.meldaria.skwextool.SwtTestSupport.shell;
import static br.com.meldaria.skwextool.SwtTestSupport.tempDir;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.XMLEditor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** Named data sources on the DataSources face, tested and written to the JBoss deploy folder. */
public class DSCompositeTest {

	@Test
	public void namedDataSourceIsSavedTestedDeployedEditedAndRemoved() throws Exception {
		File ws = tempDir();
		File jboss = tempDir();
		// Only the deploy directory is created beforehand; mge-ds.xml itself must be written by
		// the panel.
		new File(jboss, "deploy").mkdir();
		File mgeDs = new File(jboss, "deploy/mge-ds.xml");
		ConfMgr conf = ConfMgr.getInstance();
		conf.setWorkspace(ws);
		conf.setDefaultJbossPath(jboss.getPath());
		DSComposite cmp = new DSComposite(shell());
		DIALOGS.clear();

		click(field(cmp, "btnAdd"));
		type(cmp, "txConName", "producao");
		type(cmp, "txHost", "localhost");
		type(cmp, "txSidInstance", "xxx");
		type(cmp, "txUser", "DSPROD");
		type(cmp, "txPass", "x");
		click(field(cmp, "btnSave"));
		// a new SQL Server one is begun, then the saved one is picked from the list
		click(field(cmp, "btnAdd"));
		((ComboViewer) field(cmp, "cvDB")).setSelection(new StructuredSelection(DSComposite.DBOption.MSSQL));
		// Entries display as name=…, so the saved one is found by its prefix rather than by
		// assuming its position in the list.
		Object entry = null;
		for (int i = 0; entry == null || !entry.toString().startsWith("producao="); i++) {
			entry = cmp.getListViewerDs().getElementAt(i);
		}
		cmp.getListViewerDs().setSelection(new StructuredSelection(entry));
		// Drains the events queued by the selection change before the connection test button is
		// pressed.
		pump();
		click(field(cmp, "btnTestConn"));
		click(field(cmp, "btnUpd"));

		// Across save, test and deploy, exactly one dialog is raised, titled Sucesso!.
		assertEquals(Arrays.asList("Sucesso!"), DIALOGS);
		String xml = read(mgeDs);
		// The URL carries port 1521 although no port was typed.
		assertThat(xml, containsString("<connection-url>jdbc:oracle:thin:@localhost:1521/xxx</connection-url>"));
		assertThat(xml, containsString("<user-name>DSPROD</user-name>"));

		// btnXml shows the deploy file in the embedded XMLEditor, and btnSaveXML writes the edited
		// text back.
		click(field(cmp, "btnXml"));
		XMLEditor editor = field(cmp, "xmlEditor");
		editor.setText(editor.getText().replace("DSPROD", "DSHOMOLOG"));
		click(field(cmp, "btnSaveXML"));
		click(field(cmp, "btnCloseXML"));
		// The raw text edit must reach mge-ds.xml on disk.
		assertThat(read(mgeDs), containsString("<user-name>DSHOMOLOG</user-name>"));

		// The same entry object is selected again before deleting.
		cmp.getListViewerDs().setSelection(new StructuredSelection(entry));
		click(field(cmp, "btnDel"));
		// Deleting must drop the name both from ConfMgr and from the rewritten mainconf.xml.
		assertFalse(conf.containsDS("producao"));
		assertThat(read(new File(ws, "ext-conf/mainconf.xml")), not(containsString("producao")));
	}

	/**
	 * Sets a private Text of the panel by field name; setText fires the Modify listeners as typing
	 * would.
	 */
	private static void type(DSComposite cmp, String text, String value) {
		((Text) field(cmp, text)).setText(value);
	}

	/**
	 * Reads the whole file as UTF-8.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
