/*
 * Fixes the behavior of ValidadorEmail.isValid on sample inputs. Whole-string addresses with dots,
 * digits or & in the local part are accepted. Plain words, the empty string, and addresses with
 * leading spaces or surrounding text are rejected.
 */
package com.meldaria.util;

import org.junit.Assert;
import org.junit.Test;

public class ValidadorEmailTest {
	
	@Test
	public void testIsValid() {
		String email = "desenvolvimento@mail.empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));
		
		email = "desenvolvimento2009@empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));
		
		// A valid address sits inside this text, so the false result shows that the whole string
		// must be the address, not merely contain one.
		email = "-------- desenvolvimento@mail.empresa.example ----------";
		Assert.assertFalse(ValidadorEmail.isValid(email));
		
		email = "umaStringQualquer";
		Assert.assertFalse(ValidadorEmail.isValid(email));
		
		email = "";
		Assert.assertFalse(ValidadorEmail.isValid(email));
		
		email = "fulano.detal@mail.empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));
		
		email = "     fulano.detal@mail.empresa.example";
		Assert.assertFalse(ValidadorEmail.isValid(email));
		
		email = "fulano&detal.11833.oss.br@empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));
		
		email = "fulano&detal.118&33.oss.br@empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));
	}

	/**
	 * A null argument must raise NullPointerException rather than return false.
	 */
	@Test(expected = NullPointerException.class)
	public void testEmailNaoPodeSerNulo() {
		ValidadorEmail.isValid(null);
	}
}
