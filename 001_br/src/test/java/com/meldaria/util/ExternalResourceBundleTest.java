/*
 * Points user.home at a temporary folder before ExternalResourceBundle is used, then builds a
 * version folder of .properties files under its I18N directory. It checks loading by base name,
 * locale and version, and also loading by class and by dotted name. Files are written in
 * ISO-8859-1, the encoding of properties files. The original user.home is restored after the
 * class.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalResourceBundleTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static String userHome;
	private static File versao;

	@BeforeClass
	public static void criaOsArquivosSobOHome() throws Exception {
		userHome = System.getProperty("user.home");
		// Order matters here: home is set first, and only then is I18N_RESOURCEBUNDLE_DIR read.
		System.setProperty("user.home", home.getRoot().getPath());
		// a pasta é lida do home quando a classe carrega
		versao = new File(ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR, "4.1b10");
		File pacote = new File(versao, "server_bundles/com/meldaria/util");
		pacote.mkdirs();
		escreve(new File(versao, "Menu_pt_BR.properties"), "titulo=Cadastro\n");
		// Bundles looked up for a class live under server_bundles, in folders that match the
		// class's package.
		escreve(new File(pacote, "ExternalResourceBundleTest_pt_BR.properties"), "ok=Confirmar\n");
		escreve(new File(versao, "server_bundles/a/b/Msgs_pt.properties"), "erro=Falhou\n");
	}

	@AfterClass
	public static void restauraOHome() {
		System.setProperty("user.home", userHome);
	}

	private static void escreve(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void carregaOsPacotesDaPastaDaVersao() throws Exception {
		// The directory is meldaria-w_i18n, directly under the redirected home.
		assertEquals(new File(home.getRoot(), "meldaria-w_i18n"), ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR);
		assertEquals("Cadastro", ExternalResourceBundle.load("Menu", "pt_BR", "4.1b10").getString("titulo"));
		// With no Menu file for en_US, the result is null.
		assertNull(ExternalResourceBundle.load("Menu", "en_US", "4.1b10"));
		// getBase64 returns the raw file bytes in Base64; decoding them gives back the exact text.
		assertEquals("titulo=Cadastro\n", new String(Base64.getDecoder().decode(ExternalResourceBundle.getBase64("Menu", "pt_BR", "4.1b10")), StandardCharsets.ISO_8859_1));
		// Passing a class finds the bundle named after that class in its package folder.
		assertEquals("Confirmar", ExternalResourceBundle.getExternalBundle("4.1b10", "pt_BR", getClass()).getString("ok"));
		// sem o arquivo pt_BR, cai no do idioma
		assertEquals("Falhou", ExternalResourceBundle.getExternalBundle2("4.1b10", "pt_BR", "a.b.Msgs").getString("erro"));
		// With neither an es_ES nor an es file for Msgs, null is returned.
		assertNull(ExternalResourceBundle.getExternalBundle2("4.1b10", "es_ES", "a.b.Msgs"));
	}
}
