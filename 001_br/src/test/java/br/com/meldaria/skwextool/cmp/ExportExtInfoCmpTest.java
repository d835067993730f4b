/*
 * Fills the ExportExtInfoCmp export form and saves it, then builds a second panel to show that the
 * values come back through getters and inside the generated extension descriptor. The ConfMgr
 * workspace is first set to a temporary folder, because the form file it reports is checked after
 * the save. Licence data goes through the nested TableLicResourceCmp: a default module, plus one
 * resource with a module and a set of optional numbers. These appear as default-module,
 * resource/id, module and optional elements under license-by-resource.
 */
package br.com.meldaria.skwextool.cmp;

import static br.com.meldaria.skwextool.SwtTestSupport.DIALOGS;
import static br.com.meldaria.skwextool.SwtTestSupport.field;
import static br.com.meldaria.skwextool.SwtTestSupport.shell;
import static br.com.meldaria.skwextool.SwtTestSupport.tempDir;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.skw.environment.pkgextension.LicenseResource;
import br.com.meldaria.skwextool.ConfMgr;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.junit.Test;

/** The Export face keeps its metadata and licence resources in ext-conf/expform.xml. */
public class ExportExtInfoCmpTest {

	@Test
	public void exportFormIsSavedToExpformAndLoadedIntoTheDescriptor() throws Exception {
		ConfMgr.getInstance().setWorkspace(tempDir());
		DIALOGS.clear();
		ExportExtInfoCmp cmp = new ExportExtInfoCmp(shell());
		type(cmp, "txIdExtensao", "notas-ext");
		type(cmp, "txVendorId", "42");
		// After this second entry, the descriptor below still reads 42 as the vendor id.
		type(cmp, "txVendorId", "4x2");
		type(cmp, "txNumOs", "1234");
		TableLicResourceCmp lic = field(cmp, "licenseResourceCmp");
		lic.setDefaultModule("7");
		LicenseResource res = new LicenseResource();
		res.setId("br.notas.Painel");
		res.setModule(new BigDecimal("8"));
		res.setOptionals(new HashSet<>(Arrays.asList(new BigDecimal("3"))));
		// The resource is put straight into the map returned by getResources, keyed by its id, and
		// the save below picks it up.
		lic.getResources().put(res.getId(), res);

		cmp.saveExportForm();

		assertTrue(ConfMgr.getInstance().getExportFormFile().exists());
		// A fresh panel, with nothing typed into it, must show the saved values.
		ExportExtInfoCmp reloaded = new ExportExtInfoCmp(shell());
		assertEquals(1234, reloaded.getNumOs());
		Element ext = reloaded.getExtensionDescriptorDocument().getRootElement();
		assertEquals("notas-ext", ext.getChildText("id"));
		assertEquals("42", ext.getChild("vendor").getChildText("id"));
		Element lbr = ext.getChild("license-by-resource");
		assertEquals("7", lbr.getChildText("default-module"));
		assertEquals("br.notas.Painel", lbr.getChild("resource").getChildText("id"));
		assertEquals("8", lbr.getChild("resource").getChildText("module"));
		assertEquals("3", lbr.getChild("resource").getChildText("optional"));
		// Neither the save nor the reload may raise a dialog.
		assertThat(DIALOGS, empty());

		// a signature shorter than the three-character prefix is accepted as it is
		type(reloaded, "txSalt", "ab");
		assertEquals("ab", reloaded.getPrefixo());
	}

	/**
	 * Sets a private Text of the form by field name, which fires its Modify listeners.
	 */
	private static void type(ExportExtInfoCmp cmp, String text, String value) {
		((Text) field(cmp, text)).setText(value);
	}
}
