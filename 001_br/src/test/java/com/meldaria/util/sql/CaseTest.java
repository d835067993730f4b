/*
 * Checks the text that Case produces for a single branch, several branches, an ELSE clause and an
 * alias. The expected strings show that String arguments are copied verbatim while Expression
 * arguments come out wrapped in parentheses.
 */
package com.meldaria.util.sql;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class CaseTest {
	
	@Test
	public void testCaseMinimo() {
		Case sqlCase = new Case();
		sqlCase.when("TME.RECDESP = 1 OR TME.RECDESP = -1").then("TME.RECDESP");
		
		assertEquals("CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP END", sqlCase.toString());
	}
	
	
	@Test
	public void testCaseMinimoComParenteses() {
		Case sqlCase = new Case();
		sqlCase
			.when(new Expression("TME.RECDESP = 1").or("TME.RECDESP = -1"))
			.then(new Expression("TME.RECDESP"));
		
		// Both the or() result and the then() Expression are parenthesized, giving WHEN (... OR
		// ...) THEN (TME.RECDESP).
		assertEquals("CASE WHEN (TME.RECDESP = 1 OR TME.RECDESP = -1) THEN (TME.RECDESP) END", sqlCase.toString());
	}
	
	
	@Test
	public void testCaseComMaisDeUmaCondicao() {
		Case sqlCase = new Case();
		
		sqlCase
			.when(new Expression("TME.RECDESP = 1 OR TME.RECDESP = -1"))
			.then("TME.RECDESP");
		
		sqlCase
			.when(new Expression("ITE.RESERVA = 'S'"))
			.then("1");
		
		// Branches appear in the same order as their when() calls.
		assertEquals("CASE WHEN (TME.RECDESP = 1 OR TME.RECDESP = -1) THEN TME.RECDESP WHEN (ITE.RESERVA = 'S') THEN 1 END", sqlCase.toString());
	}
	
	
	@Test
	public void testCaseComMaisDeUmaCondicaoeElse() {
		Case sqlCase = new Case();
		
		sqlCase
			.when(new Expression("TME.RECDESP = 1 OR TME.RECDESP = -1"))
			.then("TME.RECDESP");
		
		sqlCase
			.when(new Expression("ITE.RESERVA = 'S'"))
			.then("1")
			._else(new Expression("ITE.ATUALESTOQUE * -1"));
		
		String expected = "CASE WHEN (TME.RECDESP = 1 OR TME.RECDESP = -1) THEN TME.RECDESP";
		expected		+= " WHEN (ITE.RESERVA = 'S') THEN 1";
		expected 		+= " ELSE (ITE.ATUALESTOQUE * -1) END";
		
		assertEquals(expected, sqlCase.toString());
	}
	
	
	@Test
	public void testCaseComAlias() {
		Case sqlCase = new Case();
		
		sqlCase
			.when(new Expression("TME.RECDESP = 1 OR TME.RECDESP = -1"))
			.then("TME.RECDESP");
		
		sqlCase
			.when(new Expression("ITE.RESERVA = 'S'"))
			.then("1")
			._else(new Expression("ITE.ATUALESTOQUE * -1"));
		
		String expected = "CASE WHEN (TME.RECDESP = 1 OR TME.RECDESP = -1) THEN TME.RECDESP";
		expected		+= " WHEN (ITE.RESERVA = 'S') THEN 1";
		expected 		+= " ELSE (ITE.ATUALESTOQUE * -1) END AS RECDESP";
		
		// as() works on the rendered CASE because Case overrides toString(), which Expression.as
		// formats into "%s AS %s".
		assertEquals(expected, sqlCase.as("RECDESP").toString());
	}
}
