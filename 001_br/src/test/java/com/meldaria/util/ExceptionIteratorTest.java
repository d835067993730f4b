/*
 * Builds a three-level cause chain, then checks cause lookup by type and the first and last
 * non-empty messages along the chain.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.Test;

public class ExceptionIteratorTest {

	@Test
	public void percorreACadeiaDeCausas() {
		// The middle exception has an empty message, which the message search must skip.
		Exception erro = new Exception("Erro ao atualizar", new RuntimeException("", new SQLException("ORA-00942: table or view does not exist")));
		assertTrue(ExceptionIterator.isCausedBy(erro, SQLException.class));
		assertFalse(ExceptionIterator.isCausedBy(erro, IOException.class));
		assertEquals("Erro ao atualizar", ExceptionNavigator.getFirstNotEmptyMessage(erro));
		// The last non-empty message comes from the deepest exception, the SQLException.
		assertEquals("ORA-00942: table or view does not exist", ExceptionNavigator.getLastNotEmptyMessage(erro));
		Exception semMensagem = new IllegalStateException(new NullPointerException());
		// Built from a cause alone, IllegalStateException takes the cause's toString as its
		// message, which here is the class name.
		assertEquals("java.lang.NullPointerException", ExceptionNavigator.getFirstNotEmptyMessage(semMensagem));
		// A lone exception with no message yields null.
		assertNull(ExceptionNavigator.getLastNotEmptyMessage(new NullPointerException()));
	}
}
