/*
 * Holds a fragment of SQL as an immutable string and composes larger fragments by concatenation.
 * Each operator method builds a new Expression from this object's toString() plus an operator and
 * the operand, leaving the receiver untouched. The Expression-typed overloads first wrap the
 * operand in parentheses and then delegate to the String overload. Subclasses that override
 * toString() therefore have their rendered text, not the stored field, used by every operator.
 */
package com.meldaria.util.sql;

public class Expression{

  /// Attributes ///////////////////////////////////////////////
  private final String exp;

  /// Constructors /////////////////////////////////////////////
  public Expression(String exp){
    this.exp = exp;
  }
  
  public Expression(Expression expression) {
	  // Copying wraps the source's text in parentheses, so new Expression(new Expression("A = 1"))
	  // yields "(A = 1)"; Case relies on this to parenthesize its Expression arguments.
	  this.exp = String.format("(%s)", expression);
  }

  /// Methods //////////////////////////////////////////////////
  @Override
  public String toString(){
    return exp;
  }

  public Expression and(String exp){
    // Operands are joined with no grouping, so SQL precedence applies as written: "A = 1".and("B =
    // 2").or("C = 3") renders A = 1 AND B = 2 OR C = 3.
    return new Expression(this + " AND " + exp);
  }
  
  public Expression and(Expression exp){
    return and(new StringBuilder("(").append(exp).append(")").toString());
  }
  
  public Expression or(String exp){
    return new Expression(this + " OR " + exp);
  }
  
  public Expression or(Expression exp){
    return or(new StringBuilder("(").append(exp).append(")").toString());
  }
  
  public Expression as(String alias) {
	  return new Expression(String.format("%s AS %s", this, alias));
  }
  
  public Expression in(Object... args) {
	// A null or empty argument list gives "x IN()" with no space before the parenthesis. Otherwise
	// each argument is appended through its string value, unquoted, so in(0, "T.C") gives "x IN
	// (0, T.C)".
	if(args == null || args.length == 0)
		return new Expression(this + " IN()");
	
	StringBuilder inBuilder = new StringBuilder();
	
	inBuilder.append(" IN (");
	inBuilder.append(args[0]);
	
	for (int i = 1; i < args.length; i++) {
		inBuilder.append(", ").append(args[i]);
	}
	
	inBuilder.append(")");
	
	return new Expression(this + inBuilder.toString());
  } 

  public Expression add(String exp){
    return new Expression(this + " + " + exp);
  }

  public Expression add(Expression exp) {
	return add(new StringBuilder("(").append(exp).append(")").toString());
  }

  public Expression subtract(String exp){
    return new Expression(this + " - " + exp);
  }
  
  public Expression subtract(Expression exp){
    return subtract(new StringBuilder("(").append(exp).append(")").toString());
  }

  public Expression multiply(String exp){
    return new Expression(this + " * " + exp);
  }
  
  public Expression multiply(Expression exp){
    return multiply(new StringBuilder("(").append(exp).append(")").toString());
  }

  public Expression divided(String exp){
    return new Expression(this + " / " + exp);
  }
  
  public Expression divided(Expression exp){
    return divided(new StringBuilder("(").append(exp).append(")").toString());
  }

  public Expression equalTo(String exp){
    return new Expression(this + " = " + exp);
  }
  
  public Expression equalTo(Expression exp){
    return equalTo(new StringBuilder("(").append(exp).append(")").toString());
  }

  public Expression notEqual(String exp){
    return new Expression(this + " <> " + exp);
  }
  
  public Expression notEqual(Expression exp){
    return notEqual(new StringBuilder("(").append(exp).append(")").toString());
  }

  /**
   * Both bounds are taken as literal SQL text, so date or string values must carry their own
   * quotes.
   */
  public Expression between(String exp1, String exp2){
    return new Expression(this + " BETWEEN " + exp1 + " AND " + exp2);
  }

  @Override
  public int hashCode(){
    final int prime = 31;
    int result = 1;
    result = prime * result + ((exp == null) ? 0 : exp.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj){
    if(this == obj) return true;
    if(obj == null) return false;
    if(getClass() != obj.getClass()) return false;
    Expression other = (Expression) obj;
    if(exp == null){
      if(other.exp != null) return false;
    }else if(!exp.equals(other.exp)) return false;
    return true;
  }

}
