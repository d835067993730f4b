package com.meldaria.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<String, String> ler(File zip) throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void compactaODiretorioComESemARaiz() throws Exception {
		File dir = tmp.newFolder("teste");
		new File(dir, "pasta1/vazia").mkdirs();
		Files.write(new File(dir, "arq0.txt").toPath(), "zero".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "pasta1/arq1.txt").toPath(), "um".getBytes(StandardCharsets.UTF_8));

		File comRaiz = new File(tmp.getRoot(), "com.zip");
		ZipUtils.zipDirectory(dir, comRaiz.getPath(), true);
		assertEquals("{teste/arq0.txt=zero, teste/pasta1/arq1.txt=um}", ler(comRaiz).toString());

		File semRaiz = new File(tmp.getRoot(), "sem.zip");
		ZipUtils.zipDirectory(dir, semRaiz.getPath(), false);
		assertEquals("{arq0.txt=zero, pasta1/arq1.txt=um}", ler(semRaiz).toString());
	}
}
