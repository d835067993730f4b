/*
 * JUnit tests that build SkwVersion objects from strings and check the parsed fields, the
 * formatted forms, compareTo in plain and strict modes, and isRelease, using Hamcrest assertions.
 */
package br.com.meldaria.skw.environment.utils;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SkwVersionTest {

	@Test
	public void testSkwVersion3_14_1b10() {
		SkwVersion skwVersion = new SkwVersion("3.14.1b10");
		assertThat("Major", skwVersion.getMajor(), is(3));
		assertThat("Minor", skwVersion.getMinor(), is(14));
		assertThat("Release", skwVersion.getRelease(), is(1));
		// "b10" sets build independently of the "1" release segment.
		assertThat("Build", skwVersion.getBuild(), is(10));
	}

	@Test
	public void testSkwVersion3_9_0b1() {
		SkwVersion skwVersion = new SkwVersion("3.9.0b1");
		assertThat("Major", skwVersion.getMajor(), is(3));
		assertThat("Minor", skwVersion.getMinor(), is(9));
		// A zero release is parsed to 0, not left null, which matters for isRelease and
		// comparison.
		assertThat("Release", skwVersion.getRelease(), is(0));
		assertThat("Build", skwVersion.getBuild(), is(1));
	}

	@Test
	public void testSkwVersion3_9_0b1EmVariosFormatos() {
		SkwVersion versao = new SkwVersion("3.9.0b1");
		// getPrefix keeps only major.minor, while getVersionWithoutBuild keeps the ".0" release
		// and drops "b1".
		assertThat("Apenas o prefixo da versão", versao.getPrefix(), is("3.9"));
		assertThat("Versão sem o build", versao.getVersionWithoutBuild(), is("3.9.0"));
	}

	@Test
	public void testCompareToVersoesMesmoPadrao() {
		SkwVersion v3_10_0b1 = new SkwVersion("3.10.0b1");
		SkwVersion v3_10_0b10 = new SkwVersion("3.10.0b10");
		assertThat("Compare 3.10.0b1 com 3.10.0b10", v3_10_0b1.compareTo(v3_10_0b10), is(SkwVersion.MENOR));
		assertThat("Compare 3.10.0b10 com 3.10.0b1", v3_10_0b10.compareTo(v3_10_0b1), is(SkwVersion.MAIOR));
		assertThat("Compare 3.10.0b1 com 3.10.0b1", v3_10_0b1.compareTo(v3_10_0b1), is(SkwVersion.IGUAL));

		SkwVersion v3_11_1 = new SkwVersion("3.11.1");
		SkwVersion v3_10_0 = new SkwVersion("3.10.0");
		assertThat("Compare 3.10.0 com 3.10.0", v3_10_0.compareTo(v3_10_0), is(SkwVersion.IGUAL));
		assertThat("Compare 3.11.1 com 3.11.1", v3_11_1.compareTo(v3_11_1), is(SkwVersion.IGUAL));
		assertThat("Compare 3.11.1 com 3.10.0", v3_11_1.compareTo(v3_10_0), is(SkwVersion.MAIOR));
		assertThat("Compare 3.10.0 com 3.11.1", v3_10_0.compareTo(v3_11_1), is(SkwVersion.MENOR));

		SkwVersion v3_11 = new SkwVersion("3.11");
		SkwVersion v3_10 = new SkwVersion("3.10");
		assertThat("Compare 3.10 com 3.10", v3_10.compareTo(v3_10), is(SkwVersion.IGUAL));
		assertThat("Compare 3.11 com 3.10", v3_11.compareTo(v3_10), is(SkwVersion.MAIOR));
		assertThat("Compare 3.10 com 3.11", v3_10.compareTo(v3_11), is(SkwVersion.MENOR));

		// These versions have no release segment, so release is null and only major, minor and
		// build take part in the comparison.
		SkwVersion v3_11b10 = new SkwVersion("3.11b10");
		SkwVersion v3_10b11 = new SkwVersion("3.10b11");
		SkwVersion v3_10b12 = new SkwVersion("3.10b12");
		assertThat("Compare 3.10 com 3.10", v3_10b11.compareTo(v3_10b11), is(SkwVersion.IGUAL));
		// Minor 11 beats 10 before builds are looked at, so the lower build 10 does not matter.
		assertThat("Compare 3.11b10 com 3.10", v3_11b10.compareTo(v3_10b11), is(SkwVersion.MAIOR));
		assertThat("Compare 3.10 com 3.11b10", v3_10b11.compareTo(v3_11b10), is(SkwVersion.MENOR));
		assertThat("Compare 3.10b11 com 3.10b12", v3_10b11.compareTo(v3_10b12), is(SkwVersion.MENOR));
		assertThat("Compare 3.10b12 com 3.10b11", v3_10b12.compareTo(v3_10b11), is(SkwVersion.MAIOR));
	}

	@Test
	public void testCompareToVersoesPadroesDiferentes() {
		SkwVersion v3_11 = new SkwVersion("3.11");
		SkwVersion v3_10 = new SkwVersion("3.10");
		SkwVersion v3_10_0 = new SkwVersion("3.10.0");

		// Com Strict mode off
		assertThat("Compare 3.10.0 com 3.10", v3_10_0.compareTo(v3_10, false), is(SkwVersion.MENOR));
		// Without strict mode the version lacking a release ranks higher: this.release is null and
		// o.release is not, giving MAIOR.
		assertThat("Compare 3.10 com 3.10.0", v3_10.compareTo(v3_10_0, false), is(SkwVersion.MAIOR));

		// Com Strict mode on
		try {
			// Uses the non-strict overload, so it returns MENOR without throwing; the Exception on
			// the next line then sends control into the catch block.
			assertThat("Compare 3.10.0 com 3.10", v3_10_0.compareTo(v3_10), is(SkwVersion.MENOR));
			throw new Exception("Deveria ter lançado Exceção de formatos diferentes de versão");
		} catch (Exception e) {
			try {
				// With strict set, the differing release patterns raise
				// VersionPatternStrictException, a RuntimeException caught by the inner catch.
				// fail() throws an Error, so the inner catch would not swallow it.
				assertThat("Compare 3.10 com 3.10.0", v3_10.compareTo(v3_10_0, true), is(SkwVersion.MAIOR));
				fail("Compare 3.10.0 com 3.10: Deveria ter lançado Exceção de formatos diferentes de versão");
			} catch (Exception e1) {
				// Deu exceção, vai continuar
			}

			// Same pattern on both sides, so these comparisons succeed and decide on minor alone.
			assertThat("Compare 3.11 com 3.10", v3_11.compareTo(v3_10), is(SkwVersion.MAIOR));
			assertThat("Compare 3.10 com 3.11", v3_10.compareTo(v3_11), is(SkwVersion.MENOR));
		}
	}

	@Test
	public void testIsRelease() {
		SkwVersion v3_10_0b1 = new SkwVersion("3.10.0b1");
		SkwVersion v3_10_1b1 = new SkwVersion("3.10.1b1");

		// Release 0 is not greater than zero, so isRelease is false; release 1 gives true.
		assertThat("3.10.0b1 não é release!", v3_10_0b1.isRelease(), is(false));
		assertThat("3.10.1b1 é release!", v3_10_1b1.isRelease(), is(true));
	}
}
