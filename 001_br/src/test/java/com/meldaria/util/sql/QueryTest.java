/*
 * Checks the SELECT text that Query renders when built from a chain starting at
 * QueryBuilder.select(). The tests cover the wildcard, field and table lists, repeated select()
 * and from() calls, and WHERE conditions combined with and() and or(). Each test compares the
 * whole statement string.
 */
package com.meldaria.util.sql;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class QueryTest{

  @Test
  public void testQueryMinima(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR");

    // Selecting with no fields yields the * wildcard.
    assertEquals("SELECT * FROM TGFPAR", query.toString());
  }
  
  @Test
  public void testQueryMinimaTabelaComAlias(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR PAR");

    assertEquals("SELECT * FROM TGFPAR PAR", query.toString());
  }

  @Test
  public void testQueryAceitaVariasInstanciasTabela(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR PAR")
    				.from("TGFPAR PAR2");

    assertEquals("SELECT * FROM TGFPAR PAR, TGFPAR PAR2", query.toString());
  }

  @Test
  public void testQueryComListaCampos(){
    Query query = QueryBuilder
    				.select("CODPARC", "NOMEPARC", "TIPPESSOA")
    				.from("TGFPAR");

    assertEquals("SELECT CODPARC, NOMEPARC, TIPPESSOA FROM TGFPAR", query.toString());
  }

  @Test
  public void testSelectsConsecutivosAdicionamCampos(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR");
    
    // Each later select() removes the wildcard before adding its field, so the * from the first
    // call does not appear.
    query.select("CODPARC");
    query.select("NOMEPARC");
    query.select("TIPPESSOA");

    assertEquals("SELECT CODPARC, NOMEPARC, TIPPESSOA FROM TGFPAR", query.toString());
  }


  @Test
  public void testQueryComListaFrom(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR", "TGFEMP");

    assertEquals("SELECT * FROM TGFPAR, TGFEMP", query.toString());
  }
  
  @Test
  public void testQueryComFromConsecutivoAdicionaTabela(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR");
    
    query.from("TGFEMP");
    query.from("TSICID");

    assertEquals("SELECT * FROM TGFPAR, TGFEMP, TSICID", query.toString());
  }
  
  @Test
  public void testQueryComWhere(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR")
    				.where("CODPARC = 1")
    				.end();

    assertEquals("SELECT * FROM TGFPAR WHERE CODPARC = 1", query.toString());
  }
  
  @Test
  public void testQueryVariasCondicoesLigadasComAndOuOr(){
    Query query = QueryBuilder
    				.select()
    				.from("TGFPAR")
    				.where("CODPARC = 1")
    				.end();

    // where() without arguments returns the existing Where, so these calls extend CODPARC = 1
    // rather than replacing it.
    query.where()
    					.and("NOMEPARC = 'JOAO'")
    					.and("TIPPESSOA = 'F'")
    					.or("CODPARC > 10");

    // No parentheses are added, so under SQL precedence the final OR applies to the whole AND
    // chain: (... AND ... AND ...) OR CODPARC > 10.
    assertEquals("SELECT * FROM TGFPAR WHERE CODPARC = 1 AND NOMEPARC = 'JOAO' AND TIPPESSOA = 'F' OR CODPARC > 10", query.toString());
  }

  @Test
  public void testQueryRateio(){
    Query subqueryRateiro = QueryBuilder
    			.select("R2.NUFIN")
    			.from("TGFRAT R2")
    			.where("R2.ORIGEM = 'E'")
    			.end();

    subqueryRateiro.where()
    								.and("R2.NUFIN = TGFCAB.NUNOTA");

    // The reference to TGFCAB.NUNOTA is plain text; the query does not check whether that table
    // appears in its FROM list.
    assertEquals("SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = TGFCAB.NUNOTA", subqueryRateiro.toString());
  }

}
