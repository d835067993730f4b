/*
 * Checks version ordering for two schemes: system versions written as three dotted numbers plus a
 * build after b, and a second scheme in which trunk ranks above numbered versions.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComparationUtilsTest {

	@Test
	public void comparaVersoesDoSistema() {
		// Parts compare as numbers, not as text: 10 beats 9, and build 4 is below build 50.
		assertTrue(ComparationUtils.compareSkwVersion("3.10.0b1", "3.9.9b50") > 0);
		assertTrue(ComparationUtils.compareSkwVersion("3.9.9b4", "3.9.9b50") < 0);
		assertEquals(0, ComparationUtils.compareSkwVersion("4.1.0b7", "4.1.0b7"));
		// desenvolvimento ranks above any numbered version, and two such versions then compare by
		// build.
		assertTrue(ComparationUtils.compareSkwVersion("desenvolvimentob1", "9.9.9b99") > 0);
		assertTrue(ComparationUtils.compareSkwVersion("desenvolvimentob1", "desenvolvimentob2") < 0);
		assertTrue(ComparationUtils.compareSanNFeVersion("2.10", "2.9") > 0);
		assertTrue(ComparationUtils.compareSanNFeVersion("2.9", "trunk") < 0);
		assertEquals(0, ComparationUtils.compareSanNFeVersion("trunk", "trunk"));
	}

	/**
	 * A version with only two dotted parts before the b is rejected.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void versaoForaDoFormato() {
		ComparationUtils.compareSkwVersion("3.1b2", "3.1.0b2");
	}
}
