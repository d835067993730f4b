/*
 * Exercises two shared singletons configured by XML: BeanMetaData, whose field definitions format
 * values by mask, and FindersCollection, whose finders turn search text into typed query
 * parameters. Each test writes its XML to a temporary file and passes the stream to initShared
 * inside try-with-resources. The stream is therefore closed once the shared instance is built.
 * Lookups go by the bean name Parceiro, and fields come back in the order they are declared.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeanMetaDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the XML as UTF-8 to a new file under the rule's folder, which JUnit deletes after the
	 * test; the caller closes the stream.
	 */
	private InputStream arquivo(String xml) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new FileInputStream(f);
	}

	@Test
	public void formataCamposPelaMascaraDoArquivo() throws Exception {
		try (InputStream in = arquivo("<beans><bean name=\"Parceiro\">"
				+ "<field name=\"CGC\" label=\"CNPJ\" type=\"String\" mask=\"##.###.###/####-##\"/>"
				+ "<field name=\"CODPARC\" type=\"BigDecimal\" mask=\"000000\"/>"
				+ "<field name=\"DTCAD\" type=\"Date\" mask=\"dd/MM/yyyy\"/>"
				+ "<field name=\"NOME\" type=\"String\"/></bean></beans>")) {
			BeanMetaData.initShared(in);
		}
		List<FieldInfo> fields = new ArrayList<FieldInfo>(BeanMetaData.getSharedInstance().getFields("Parceiro"));
		assertEquals(4, fields.size());
		// Fourteen digits fill the fourteen # slots, and the mask's dots, slash and dash are
		// inserted between them.
		assertEquals("12.345.678/0001-95", fields.get(0).formatValue("12345678000195"));
		// texto que não cabe na máscara sai sem formatação
		assertEquals("12AB", fields.get(0).formatValue("12AB"));
		// The mask 000000 pads 1234 with leading zeros to six digits.
		assertEquals("001234", fields.get(1).formatValue(new BigDecimal(1234)));
		// In buildData the month counts from zero, so 3 gives April, printed as 04.
		assertEquals("13/04/2012", fields.get(2).formatValue(TimeUtils.buildData(13, 3, 2012)));
		assertEquals("Ana", fields.get(3).formatValue("Ana"));
		// A field with no mask returns text unchanged and turns null into an empty string.
		assertEquals("", fields.get(3).formatValue(null));
	}

	@Test
	public void finderConverteOsParametros() throws Exception {
		try (InputStream in = arquivo("<finders><bean name=\"Parceiro\" title=\"Parceiros\">"
				+ "<finder column=\"NOMEPARC\" description=\"Nome\" where=\"NOMEPARC LIKE ?\" default=\"TRUE\">"
				+ "<param type=\"String\" name=\"nome\" upper=\"true\"/></finder>"
				+ "<finder column=\"CODPARC\" description=\"Código\" where=\"CODPARC = ?\">"
				+ "<param type=\"BigDecimal\" name=\"cod\"/></finder></bean></finders>")) {
			FindersCollection.initShared(in);
		}
		FinderMap map = FindersCollection.getSharedInstance().getFinders("Parceiro");
		assertEquals("Parceiros", map.getTitle());
		// Finders are keyed by their column attribute.
		Finder nome = map.get("NOMEPARC");
		assertTrue(nome.isDefault());
		// upper="true" upper-cases the String parameter, accented letters included, and leaves the
		// % wildcard as it is.
		assertEquals("JOSÉ%", nome.prepareParameters(new String[] { "josé%" })[0]);
		Finder cod = map.get("CODPARC");
		// A BigDecimal parameter turns numeric text into a BigDecimal.
		assertEquals(new BigDecimal(123), cod.prepareParameters(new String[] { "123" })[0]);
		// Non-numeric text for a BigDecimal parameter must raise IllegalArgumentException with
		// this message; fail() catches the case where nothing is thrown.
		try {
			cod.prepareParameters(new String[] { "12a" });
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Tipo de dado incompativel com pesquisa.", e.getMessage());
		}
	}
}
