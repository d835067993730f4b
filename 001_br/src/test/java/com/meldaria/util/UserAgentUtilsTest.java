/*
 * Checks the browser name, version and support flag read from user-agent strings, and mobile
 * detection.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserAgentUtilsTest {

	/**
	 * Folds name, version and support into one string, so each case needs a single assertion.
	 */
	private static String info(String userAgent) {
		UserAgentUtils.BrowserInfo b = UserAgentUtils.getBrowserInfo(userAgent);
		return b.getName() + " " + b.getVersion() + (b.isSupported() ? " suportado" : " não suportado");
	}

	@Test
	public void identificaNavegadorVersaoESuporte() {
		String android = "Mozilla/5.0 (Linux; Android 13; SM-A515F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36";
		assertEquals("Chrome 120.0.6099.144 suportado", info(android));
		assertTrue(UserAgentUtils.isMobile(android));
		assertEquals("Firefox 10.0 não suportado", info("Mozilla/5.0 (Windows NT 6.1; rv:10.0) Gecko/20100101 Firefox/10.0"));
		assertFalse(UserAgentUtils.isMobile("Mozilla/5.0 (Windows NT 6.1; rv:10.0) Gecko/20100101 Firefox/10.0"));
		assertEquals("Internet Explorer 8.0 não suportado", info("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)"));
		// An iPad counts as mobile even though the string lacks the word Mobile.
		assertTrue(UserAgentUtils.isMobile("Mozilla/5.0 (iPad; CPU OS 9_3 like Mac OS X) AppleWebKit/601.1 Version/9.0 Safari/601.1"));
		// An unknown agent yields the name Desconhecido, version 0 and not supported.
		assertEquals("Desconhecido 0 não suportado", info("curl/8.5.0"));
	}
}
