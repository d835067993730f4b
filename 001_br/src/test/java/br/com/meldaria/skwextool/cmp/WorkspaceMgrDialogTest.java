/*
 * Opens WorkspaceMgrDialog without blocking, against a hand-written workspaces.xml that holds one
 * real temporary workspace and a blank entry flagged default. The WorkspaceManager singleton is
 * pointed at that file, and its default is cleared first. The test presses the default button
 * twice: first with nothing selected, which gives the invalid-address error and leaves the shell
 * open, then after selecting the workspace and ticking the default checkbox. Finally it reloads
 * the manager to confirm the choice was written out as the default.
 */
package br.com.meldaria.skwextool.cmp;

import static br.com.meldaria.skwextool.SwtTestSupport.click;
import static br.com.meldaria.skwextool.SwtTestSupport.field;
import static br.com.meldaria.skwextool.SwtTestSupport.shell;
import static br.com.meldaria.skwextool.SwtTestSupport.tempDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.meldaria.skwextool.WorkspaceManager;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.junit.Test;

/** Without a usable default the user picks a workspace in the dialog and marks it default. */
public class WorkspaceMgrDialogTest {

	@Test
	public void pickedWorkspaceIsOpenedAndStoredAsDefault() throws Exception {
		File ws = tempDir();
		File xml = new File(tempDir(), "workspaces.xml");
		WorkspaceManager wksMgr = WorkspaceManager.getInstance();
		wksMgr.setWorkspaceXml(xml);
		wksMgr.removeDefault();
		// a blank entry marked default is no workspace
		Files.write(xml.toPath(), ("<workspaces><workspace>" + ws + "</workspace><workspace default=\"true\" /></workspaces>").getBytes("UTF-8"));

		WorkspaceMgrDialog dialog = new WorkspaceMgrDialog(shell());
		// A non-blocking open returns at once, so the test can drive the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertNull(wksMgr.getDefault());
		TableViewer table = field(dialog, "tabWorkspace");
		// Only the real workspace gets a row; the blank entry produces none.
		assertEquals(1, table.getTable().getItemCount());
		// "Abrir" with no workspace selected leaves the dialog open with its message
		click(dialog.getShell().getDefaultButton());
		// A non-null shell shows that the dialog stayed open.
		assertNotNull(dialog.getShell());
		assertEquals("O Workspace informado não corresponde a um endereço válido!", dialog.getErrorMessage());
		table.setSelection(new StructuredSelection(ws));
		((Button) field(dialog, "ckUseAsDefault")).setSelection(true);
		click(dialog.getShell().getDefaultButton());

		assertEquals(ws, dialog.getSelectedWorkspace());
		// Reloading from the file shows the default was written out, not only held in memory.
		wksMgr.loadWorskpaces();
		assertEquals(ws, wksMgr.getDefault());
	}
}
