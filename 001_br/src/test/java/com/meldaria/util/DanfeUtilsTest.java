/*
 * Checks DanfeUtils.formatTelefone on digit strings: a leading zero is dropped, extra leading
 * digits stay joined to the area code, and the rest is split before its last four digits.
 */
package com.meldaria.util;

import junit.framework.Assert;

import org.junit.Test;

public class DanfeUtilsTest {

	@Test
	public void testFormataTelefone() {

		Assert.assertEquals("34-9999-8888", DanfeUtils.formatTelefone("3499998888"));
		Assert.assertEquals("34-9999-8888", DanfeUtils.formatTelefone("03499998888"));
		Assert.assertEquals("5534-9999-8888", DanfeUtils.formatTelefone("553499998888"));
		
		Assert.assertEquals("34-99999-8888", DanfeUtils.formatTelefone("34999998888"));
		Assert.assertEquals("34-99999-8888", DanfeUtils.formatTelefone("034999998888"));
		Assert.assertEquals("5534-99999-8888", DanfeUtils.formatTelefone("5534999998888"));
		
	}
	
}
