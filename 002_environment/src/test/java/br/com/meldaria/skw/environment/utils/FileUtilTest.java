package br.com.meldaria.skw.environment.utils;

import java.io.IOException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

/**
 * Classe de Toste para testar los métodos do {@link FileUtil}
 * 
 */
public class FileUtilTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testReadStream() throws IOException {
		StringBuilder result = new StringBuilder();

		result.append("Este arquivo é apenas para testar o método readStream do FileUtils");
		result.append("\r\nE comprovar que lê arquivos com duas linhas");

		// The text comes back unchanged, so the resource must use \r\n with no final line break,
		// stored in ISO-8859-1 for é to match.
		String read = FileUtil.readStream(FileUtilTest.class
				.getResourceAsStream("testresource/TesteReadStream.txt"));

		MatcherAssert.assertThat("Arquivo lido não é igual ao resultado esperado", read, Matchers.is(result.toString()));
	}

}
