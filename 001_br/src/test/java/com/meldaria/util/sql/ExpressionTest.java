/*
 * Checks the exact SQL text each Expression operator produces. Every binary operator is paired
 * with a String operand, copied as it is, and an Expression operand, which gets parentheses. One
 * test confirms that and() returns a different object, so composing never changes the receiver.
 */
package com.meldaria.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import org.junit.Test;

public class ExpressionTest {
  @Test
  public void testExpressionMinima(){
    Expression expression = new Expression("CODPARC = 1");
    assertEquals("CODPARC = 1" , expression.toString());
  }
  
  @Test
  public void testExpressionMinimaComParenteses(){
    // The copy constructor alone adds the parentheses, with no operator involved.
    Expression expression = new Expression(new Expression("CODPARC = 1"));
    assertEquals("(CODPARC = 1)" , expression.toString());
  }
  
  @Test
  public void testAlias(){
    Expression expression = new Expression("CODPARC");
    // as() appends the alias with AS and returns a new Expression rather than renaming the
    // receiver.
    assertEquals("CODPARC AS PARCEIRO" , expression.as("PARCEIRO").toString());
  }
  
  @Test
  public void testAnd(){
    Expression predicate = new Expression("CODPARC = 1");
    assertEquals("CODPARC = 1 AND CODEMP = 10" , predicate.and("CODEMP = 10").toString());
  }
  
  @Test
  public void testAndComParenteses(){
    Expression predicate = new Expression("CODPARC = 1");
    // Only the right-hand operand is wrapped; the receiver's own text stays bare, giving CODPARC =
    // 1 AND (CODEMP = 10).
    assertEquals("CODPARC = 1 AND (CODEMP = 10)" , predicate.and(new Expression("CODEMP = 10")).toString());
  }
  
  @Test
  public void testOr(){
    Expression predicate = new Expression("CODPARC = 1");
    assertEquals("CODPARC = 1 OR CODCID = 12" , predicate.or("CODCID = 12").toString());
  }
  
  @Test
  public void testOrComParenteses(){
    Expression predicate = new Expression("CODPARC = 1");
    assertEquals("CODPARC = 1 OR (CODCID = 12)" , predicate.or(new Expression("CODCID = 12")).toString());
  }
  
  @Test
  public void testAndReturnsNewPredicate(){
    Expression predicate = new Expression("CODPARC = 1");
    // assertNotSame checks identity only; because the text field is final, the receiver still
    // renders CODPARC = 1 afterwards.
    assertNotSame(predicate, predicate.and("CODEMP = 10"));
  }
  
  @Test 
  public void testInOperator() {
	// Arguments of mixed types are rendered through their string values, so the integer 0 and the
	// identifier appear unquoted and in call order.
	Expression exp = new Expression("MI.CODEMP").in(0, "TGF.CODEMP");
	assertEquals("MI.CODEMP IN (0, TGF.CODEMP)", exp.toString());
  }
  
  @Test 
  public void testPlus() {
	// add() emits the SQL plus operator as text; nothing is evaluated.
	Expression exp = new Expression("VLRDESDOB").add("VLRTOTAL");
	assertEquals("VLRDESDOB + VLRTOTAL", exp.toString());
  }
  
  @Test 
  public void testPlusComParenteses() {
	Expression exp = new Expression("VLRDESDOB").add(new Expression("VLRTOTAL"));
	assertEquals("VLRDESDOB + (VLRTOTAL)", exp.toString());
  }
  
  @Test 
  public void testSubtract() {
	Expression exp = new Expression("VLRDESDOB").subtract("VLRTOTAL");
	assertEquals("VLRDESDOB - VLRTOTAL", exp.toString());
  }
  
  @Test 
  public void testSubtractComParenteses() {
	Expression exp = new Expression("VLRDESDOB").subtract(new Expression("VLRTOTAL"));
	assertEquals("VLRDESDOB - (VLRTOTAL)", exp.toString());
  }
  
  @Test 
  public void testMultiply() {
	Expression exp = new Expression("VLRDESDOB").multiply("VLRTOTAL");
	assertEquals("VLRDESDOB * VLRTOTAL", exp.toString());
  }
  
  @Test 
  public void testMultiplyComParenteses() {
	Expression exp = new Expression("VLRDESDOB").multiply(new Expression("VLRTOTAL"));
	assertEquals("VLRDESDOB * (VLRTOTAL)", exp.toString());
  }
  
  @Test 
  public void testDivided() {
	Expression exp = new Expression("VLRDESDOB").divided("VLRTOTAL");
	assertEquals("VLRDESDOB / VLRTOTAL", exp.toString());
  }
  
  @Test 
  public void testDividedComParenteses() {
	Expression exp = new Expression("VLRDESDOB").divided(new Expression("VLRTOTAL"));
	assertEquals("VLRDESDOB / (VLRTOTAL)", exp.toString());
  }
  
  
  @Test 
  public void testEqualTo() {
	// equalTo() builds an SQL comparison, not a Java equality test; equals() is the method that
	// compares Expression objects by their text.
	Expression exp = new Expression("VLRDESDOB").equalTo("VLRTOTAL");
	assertEquals("VLRDESDOB = VLRTOTAL", exp.toString());
  }
  
  @Test 
  public void testEqualToComParenteses() {
	Expression exp = new Expression("VLRDESDOB").equalTo(new Expression("VLRTOTAL"));
	assertEquals("VLRDESDOB = (VLRTOTAL)", exp.toString());
  }
  
  
  @Test 
  public void testNotEquals() {
	Expression exp = new Expression("VLRDESDOB").notEqual("VLRTOTAL");
	// notEqual() uses the SQL <> form.
	assertEquals("VLRDESDOB <> VLRTOTAL", exp.toString());
  }
  
  @Test 
  public void testNotEqualsComParenteses() {
	Expression exp = new Expression("VLRDESDOB").notEqual(new Expression("VLRTOTAL"));
	assertEquals("VLRDESDOB <> (VLRTOTAL)", exp.toString());
  }
  
  @Test 
  public void testBetween() {
	// The quotes around the dates are part of the argument strings; between() adds none of its
	// own.
	Expression exp = new Expression("DTATUAL").between("'01/01/2012'","'01/02/2012'");
	assertEquals("DTATUAL BETWEEN '01/01/2012' AND '01/02/2012'", exp.toString());
  }
}
