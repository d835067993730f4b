/*
 * Checks that SessionFile keeps a name, MIME type and content in memory, and that buildTempFile
 * writes separate files under viewerfile in the server temp directory, which the test points at a
 * temporary folder.
 */
package com.meldaria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void apontaOTempDoServidor() {
		// The property must be set before any SessionFile call, because the viewerfile folder is
		// placed under it; it is cleared after each test.
		System.setProperty("jboss.server.temp.dir", tmp.getRoot().getPath());
	}

	@After
	public void limpa() {
		System.clearProperty("jboss.server.temp.dir");
	}

	@Test
	public void guardaOArquivoNaPastaDoViewer() throws Exception {
		byte[] pdf = "%PDF-1.4 teste".getBytes("ISO-8859-1");
		SessionFile file = SessionFile.createSessionFile("relatorio.pdf", SessionFile.MimeType.PDF, pdf);
		assertEquals("relatorio.pdf", file.getName());
		assertEquals(SessionFile.MimeType.PDF, file.getContentType());
		assertArrayEquals(pdf, file.get());

		File f1 = SessionFile.buildTempFile(pdf, "pdf");
		File f2 = SessionFile.buildTempFile(pdf, "pdf");
		assertEquals(new File(tmp.getRoot(), "viewerfile").getCanonicalFile(), f1.getParentFile());
		assertTrue(f1.getName().endsWith(".pdf"));
		// The same bytes and extension still yield two different files.
		assertNotEquals(f1, f2);
		assertArrayEquals(pdf, Files.readAllBytes(f1.toPath()));
	}
}
