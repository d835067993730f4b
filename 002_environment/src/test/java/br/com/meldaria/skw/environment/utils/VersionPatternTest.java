/*
 * Checks that VersionPattern.parse finds a partial match inside longer text and returns null when
 * nothing matches.
 */
package br.com.meldaria.skw.environment.utils;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class VersionPatternTest {

	@Test
	public void testParseMajorMinor() {
		Assert.assertThat(VersionPattern.MAJOR_MINOR.parse("3.10.1"), Matchers.is("3.10"));
	}
	
	
	@Test
	public void testParseMajorMinorReleaseNotMatch() {
		// "3.10" has no third number, so MAJOR_MINOR_RELEASE finds no match.
		Assert.assertThat(VersionPattern.MAJOR_MINOR_RELEASE.parse("Eu tenho um texto e a versão é 3.10"), Matchers.nullValue());
	}

}
