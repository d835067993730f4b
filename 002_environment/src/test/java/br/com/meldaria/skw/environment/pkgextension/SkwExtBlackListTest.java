/*
 * Loads the COM_BLACKLIST.ear test resource into an SkwExtBlackList and checks that it is not
 * empty and that listed vendor and extension pairs are blocked. It also checks that a pair is not
 * blocked when the vendor is listed without that id, or when the id is listed only under another
 * vendor.
 */
package br.com.meldaria.skw.environment.pkgextension;

import java.math.BigDecimal;
import java.util.zip.ZipFile;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class SkwExtBlackListTest {

	@Test
	public void testEARComBlackList() throws Exception {
		
		SkwExtBlackList blackList = new SkwExtBlackList();
		// getResource returns null if the EAR is not on the test classpath, so the test then fails
		// before any assertion runs.
		ZipFile earComBL = new ZipFile( getClass().getResource("COM_BLACKLIST.ear").getFile() );
		try {

		blackList.load(earComBL);
		
		MatcherAssert.assertThat("EAR contem lista de bloqueio mas retornou vazio", blackList.isEmpty(), Matchers.is(false) );
		
		Boolean bloqueada = blackList.isBlocked(BigDecimal.valueOf(647), "extensao_647_1");
		MatcherAssert.assertThat("Extensão deveria estar bloqueada pois contsta na lista", bloqueada, Matchers.is(true) );
		
		// Ids with accented letters and with inner spaces check that the decoded content keeps
		// them intact, since load trims only the ends of each token.
		bloqueada = blackList.isBlocked(BigDecimal.valueOf(12456), "\u00c7\u00e2r\u00e3ct\u00car\u00e9s \u00c9sp\u00eac\u00ed\u00e0is");
		MatcherAssert.assertThat("Extensão deveria estar bloqueada pois contsta na lista", bloqueada, Matchers.is(true) );
		bloqueada = blackList.isBlocked(BigDecimal.valueOf(12456), "Espa\u00e7o em Branco");
		MatcherAssert.assertThat("Extensão deveria estar bloqueada pois contsta na lista", bloqueada, Matchers.is(true) );
		
		// A ten-digit vendor id checks that the digit pattern and the BigDecimal keys accept it.
		bloqueada = blackList.isBlocked(BigDecimal.valueOf(1234567890), "Number10");
		MatcherAssert.assertThat("Extensão deveria estar bloqueada pois consta na lista", bloqueada, Matchers.is(true) );
		
		bloqueada = blackList.isBlocked(BigDecimal.valueOf(12456), "Number10");
		// The vendor is present here, so this checks the per-vendor set itself, not the
		// missing-vendor branch of isBlocked.
		MatcherAssert.assertThat("Extensão NÃO deveria estar bloqueada! (ID_VENDOR existe; ID_EXT não existe).", bloqueada, Matchers.is(false) );

		bloqueada = blackList.isBlocked(BigDecimal.valueOf(12456), "outraExt_647");
		MatcherAssert.assertThat("Extensão NÃO deveria estar bloqueada! (ID_EXT existe para outro vendor).", bloqueada, Matchers.is(false) );
		} finally {
			earComBL.close();
		}
	}
	
	@Test
	public void testSkwExtBlackList() {
		
	}

}
