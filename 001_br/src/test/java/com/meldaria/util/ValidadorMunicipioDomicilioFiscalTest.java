/*
 * Checks that code 1600105 passes the check-digit rule and is a key of the municipality properties
 * table through both overloads, and that 3170206 maps to UBERLANDIA through both lookup overloads.
 */
package com.meldaria.util;

import java.math.BigDecimal;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Test;

public class ValidadorMunicipioDomicilioFiscalTest {

	@Test
	public void testIsValid() {
		// Digits 1,6,0,0,1,0 weighted alternately 1 and 2, with the digits of doubled products
		// summed, give 1+3+0+0+1+0=5, so the check digit is 10-5=5, matching the last digit.
		Assert.assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal("1600105")));
	}

	@Test
	public void testIsValidForTableBigDecimal() throws Exception {
		Assert.assertTrue(ValidadorMunicipioDomicilioFiscal.isValidForTable(new BigDecimal("1600105")));
	}

	@Test
	public void testIsValidForTableString() throws Exception {
		Assert.assertTrue(ValidadorMunicipioDomicilioFiscal.isValidForTable("1600105"));
	}

	@Test
	public void testGetMunicipioIBGEBigDecimal() throws Exception {
		String municipio = ValidadorMunicipioDomicilioFiscal.getMunicipioIBGE(new BigDecimal("3170206"));
		Assert.assertNotNull(municipio);
		Assert.assertThat(municipio, Is.is("UBERLANDIA"));
	}

	@Test
	public void testGetMunicipioIBGEString() throws Exception {
		String municipio = ValidadorMunicipioDomicilioFiscal.getMunicipioIBGE("3170206");
		Assert.assertNotNull(municipio);
		Assert.assertThat(municipio, Is.is("UBERLANDIA"));
	}

}
