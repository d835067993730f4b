/*
 * Drives the ConfigsCmp settings panel through the ConfMgr singleton, which is pointed at a fresh
 * temporary workspace before each test. setUp saves an earlier JBoss path, so each test starts
 * with an existing ext-conf/mainconf.xml. It then builds the panel and reaches its private JBoss
 * text field by reflection. One test fills the developer data-source form, saves and checks the
 * XML, then blanks the widgets and reloads to show that refresh restores the saved values. The
 * other test gives an empty user, expects exactly one error dialog, and checks that the new path
 * never reaches the file.
 */
package br.com.meldaria.skwextool.cmp;

import static br.com.meldaria.skwextool.SwtTestSupport.DIALOGS;
import static br.com.meldaria.skwextool.SwtTestSupport.field;
import static br.com.meldaria.skwextool.SwtTestSupport.shell;
import static br.com.meldaria.skwextool.SwtTestSupport.standIn;
import static br.com.meldaria.skwextool.SwtTestSupport.tempDir;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.skwextool.ConfMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/** The Configurações face saves paths and the developer database; Reload reads them back. */
public class ConfigsCmpTest {

	private File ws;
	private ConfigsCmp cmp;
	private Text jboss;

	@Before
	public void setUp() throws Exception {
		// A new workspace per test keeps a mainconf.xml written by another test out of this one,
		// because the ConfMgr singleton is repointed rather than recreated.
		ws = tempDir();
		ConfMgr conf = ConfMgr.getInstance();
		conf.setWorkspace(ws);
		// an earlier save left another JBoss path in ext-conf
		conf.setDefaultJbossPath("/opt/jboss-antigo");
		// This save makes ext-conf/mainconf.xml exist, which failedConnectionSavesNothing reads
		// even though its own save is expected to fail.
		conf.save();
		cmp = new ConfigsCmp(shell());
		jboss = field(cmp, "txDefaultJboss");
		// Cleared last, so only dialogs raised in the test body are counted.
		DIALOGS.clear();
	}

	@Test
	public void saveTestsConnectionWritesMainconfAndReloadReadsItBack() throws Exception {
		jboss.setText("/opt/jboss/server/default");
		DataSourceFormComposite devForm = field(cmp, "dsDevCmp");
		devForm.setDataSource("", standIn("CONFDEV"));

		cmp.saveConfigs();

		// An empty list means the save raised no message dialog.
		assertThat(DIALOGS, empty());
		String xml = new String(Files.readAllBytes(new File(ws, "ext-conf/mainconf.xml").toPath()), "UTF-8");
		assertThat(xml, containsString("<defaultJbossPath>/opt/jboss/server/default</defaultJbossPath>"));
		assertThat(xml, containsString("<user>CONFDEV</user>"));

		// Both widgets are overwritten, so the assertions below pass only if refresh copies the
		// reloaded ConfMgr values back into them.
		jboss.setText("");
		devForm.setDataSource("", standIn("OUTRO"));
		ConfMgr.getInstance().load();
		cmp.refresh();
		assertEquals("/opt/jboss/server/default", jboss.getText());
		assertEquals("CONFDEV", devForm.getFormAsDS().getUser());
		// The JDBC string comes from the host, port and SID set by standIn: localhost, 1521 and
		// xxx.
		assertEquals("jdbc:oracle:thin:@localhost:1521/xxx", devForm.getFormAsDS().buildJdbcString());
	}

	@Test
	public void failedConnectionSavesNothing() throws Exception {
		jboss.setText("/opt/jboss/server/default");
		DataSourceFormComposite devForm = field(cmp, "dsDevCmp");
		// An empty user name is the input expected to make the save fail.
		devForm.setDataSource("", standIn(""));

		cmp.saveConfigs();

		// Exactly one dialog, with this title, must appear.
		assertEquals(Arrays.asList("Erro ao salvar configurações"), DIALOGS);
		String xml = new String(Files.readAllBytes(new File(ws, "ext-conf/mainconf.xml").toPath()), "UTF-8");
		assertFalse(xml.contains("/opt/jboss/server/default"));
	}
}
