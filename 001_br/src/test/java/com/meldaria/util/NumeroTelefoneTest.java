/*
 * Checks that parse splits a leading area code from the subscriber number, with or without a space
 * between them, and that toString writes the area code as three digits followed by a space.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumeroTelefoneTest {

	@Test
	public void dddENumeroComOuSemEspaco() {
		NumeroTelefone fixo = NumeroTelefone.parse("011 32345678");
		assertEquals(11, fixo.ddd);
		assertEquals(32345678L, fixo.numero);

		// celular de nove dígitos, sem e com DDD colado ao número
		assertEquals(987654321L, NumeroTelefone.parse("987654321").numero);
		NumeroTelefone celular = NumeroTelefone.parse("11987654321");
		assertEquals(11, celular.ddd);
		assertEquals(987654321L, celular.numero);
		assertEquals("034 32345678", NumeroTelefone.parse("03432345678").toString());
	}
}
