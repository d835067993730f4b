/*
 * JUnit tests for FileUtil, using a temporary folder that the rule creates and removes for each
 * test. The tests cover reading a stream, a chain of zip, unzip, copy and move on one small tree,
 * and refusing a zip entry whose path escapes the target folder.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Classe de Toste para testar los métodos do {@link FileUtil}
 * 
 */
public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * readStream reads raw characters in ISO-8859-1, so the resource's CRLF line ending must come
	 * through unchanged.
	 */
	@Test
	public void testReadStream() throws IOException {
		StringBuilder result = new StringBuilder();

		result.append("Este arquivo é apenas para testar o método readStream do FileUtils");
		result.append("\r\nE comprovar que lê arquivos com duas linhas");

		String read = FileUtil.readStream(FileUtilTest.class
				.getResourceAsStream("testresource/TesteReadStream.txt"));

		MatcherAssert.assertThat("Arquivo lido não é igual ao resultado esperado", read, Matchers.is(result.toString()));
	}

	/**
	 * Decodes the raw bytes as ISO-8859-1 so one-byte contents such as "a" compare directly to
	 * strings.
	 */
	private static String read(File file) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	@Test
	public void testZipUnzipCopyMove() throws Exception {
		File app = tmp.newFolder("app");
		FileUtil.writeFile("a", new File(app, "a.txt"));
		new File(app, "sub").mkdir();
		FileUtil.writeFile("b", new File(app, "sub/b.txt"));

		// the zip keeps the folder's own name as the first level
		File zip = new File(tmp.getRoot(), "app.zip");
		// With the directory entry included, names are cut after the parent path plus one
		// separator, so b.txt is stored as app/sub/b.txt.
		FileUtil.zipDirectory(app, zip, true);
		File out = tmp.newFolder("out");
		FileUtil.unzip(zip, out);
		MatcherAssert.assertThat(read(new File(out, "app/sub/b.txt")), Matchers.is("b"));

		File copy = new File(tmp.getRoot(), "copia");
		// The copy target does not exist yet, so copy creates it with mkdir and recurses into each
		// child.
		FileUtil.copy(app, copy);
		MatcherAssert.assertThat(read(new File(copy, "sub/b.txt")), Matchers.is("b"));

		// a file moved onto a folder lands inside it under its own name
		FileUtil.move(new File(app, "a.txt"), out);
		MatcherAssert.assertThat(new File(app, "a.txt").exists(), Matchers.is(false));
		MatcherAssert.assertThat(read(new File(out, "a.txt")), Matchers.is("a"));
	}

	@Test
	public void testUnzipRecusaEntradaForaDoDestino() throws Exception {
		File zip = new File(tmp.getRoot(), "mal.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name climbs one level above the extraction folder.
			zos.putNextEntry(new ZipEntry("../fora.txt"));
			zos.write('x');
			zos.closeEntry();
		}
		try {
			FileUtil.unzip(zip, tmp.newFolder("destino"));
			// Reached only if unzip accepts the escaping entry.
			org.junit.Assert.fail();
		} catch (IOException e) {
			MatcherAssert.assertThat(e.getMessage(), Matchers.containsString("fora do diretório de destino"));
		}
		// The canonical path check throws before any output stream opens, so nothing is written
		// beside the target folder.
		MatcherAssert.assertThat(new File(tmp.getRoot(), "fora.txt").exists(), Matchers.is(false));
	}

}
