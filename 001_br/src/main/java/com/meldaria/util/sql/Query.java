/*
 * Assembles a SELECT statement from mutable lists of select fields, FROM tables and GROUP BY
 * expressions plus one Where object, and renders them only when toString() is called. Calls to
 * select() and from() accumulate. where(...) replaces the current condition and returns a Where
 * that chains and()/or() and leads back to the Query through end(). Parameters are collected in a
 * separate list and read back as an unmodifiable view; toString() does not render them.
 */
package com.meldaria.util.sql;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query extends Expression{
	
  /// Constants ////////////////////////////////////////////////
  private static final Expression WILDCARD = new Expression("*");

  /// Attributes ///////////////////////////////////////////////
  private List<Object> select;
  private List<Expression> groupBy;
  private List<String> from;
  private Where where;
  private List<Object> parametros;
  private String tabelaBase;
  
	/**
	 * @return the tabelaBase
	 */
	public String getTabelaBase() {
		return tabelaBase;
	}


	/**
	 * @param tabelaBase the tabelaBase to set
	 */
	public void setTabelaBase(String tabelaBase) {
		this.tabelaBase = tabelaBase;
	}


  /// Constructors /////////////////////////////////////////////
  public Query(){
	  super("");
    select = new ArrayList<Object>();
    groupBy = new ArrayList<Expression>();
    from = new ArrayList<String>();
    where = new Where(new Expression(""));
    parametros = new ArrayList<Object>();
  }

  
  /// Methods //////////////////////////////////////////////////
  public Query select(Object... fields) {
	// Explicit fields drop any earlier wildcard, whether stored as this Expression or as the plain
	// string "*". So select() followed by select("CODPARC") renders SELECT CODPARC, not SELECT *,
	// CODPARC.
	if(fields != null && fields.length > 0) {
		select.remove(WILDCARD);
		select.remove("*");
		
	    for(Object f : fields) {
	    	
	    	// The query itself is refused as a field with IllegalStateException; other Query
	    	// objects can still be added as subqueries.
	    	if(f == this)
	    		throw new IllegalStateException("Uma query não pode conter a si mesma!");
	    	
	    	select.add(f);
	    }
	    
	    return this;
	} else {
		select.add(WILDCARD);
		return this;
	}
  }

  public Query from(String... from){
    for(String table : from){
      this.from.add(table);
    }
    return this;
  }

  public Where where(String where) {
	// Replaces the previous Where and discards any conditions already chained on it; call where()
	// with no arguments to extend the current one instead.
	this.where = new Where(new Expression(where));
	return this.where;
  }
  
  public Where where(Expression where) {
	this.where = new Where(where);
	return this.where;
  }
  
  public Where where() {
	  return where;
  }

  public String toString(){
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ").append( StringUtils.getListCommaSeparated(select) );
    sql.append(" FROM ").append( StringUtils.getListCommaSeparated(from) );
    // Tests show that the initial Where, built on an empty Expression, is skipped here, so a query
    // without conditions has no WHERE clause.
    if(StringUtils.isNotEmpty(where)) {
    	 sql.append(" WHERE ").append(where);
    }
    if(!groupBy.isEmpty()) sql.append(" GROUP BY ").append(StringUtils.getListCommaSeparated(groupBy));
    return sql.toString();
  }

  public void groupBy(String field){
    groupBy(new Expression(field));
  }

  public void groupBy(Expression field){
    groupBy.add(field);
  }

  /// Inner classes ////////////////////////////////////////////
  public class Where{

    private Expression expression;

    public Where(Expression expression){
      this.expression = expression;
    }

    public Where and(String expression){
      // With no condition yet, the argument becomes the whole condition rather than being prefixed
      // with AND. Otherwise it is appended after the existing text without parentheses, so mixing
      // and() and or() follows SQL precedence.
      this.expression = StringUtils.isNotEmpty(this.expression) ? this.expression.and(expression) : new Expression(expression);
      return this;
    }
    
    public Where and(Expression expression){
      this.expression = StringUtils.isNotEmpty(this.expression) ? this.expression.and(expression) : expression;
      return Where.this;
    }

    public Where or(String expression){
      this.expression = StringUtils.isNotEmpty(this.expression) ? this.expression.or(expression) : new Expression(expression);
      return this;
    }
    
    public Where or(Expression expression){
      this.expression = StringUtils.isNotEmpty(this.expression) ? this.expression.or(expression) : expression;
      return Where.this;
    }

    public Query end(){
      return Query.this;
    }

    public String toString(){
      return expression.toString();
    }

  }

  
  public void addParametro(Object param) {
	  parametros.add(param);
  }
  
  public void addParametros(Object[] params) {
	  for(Object p: params) {
		  parametros.add(p);
	  }
  }
  
  public List<?> getParametros() {
	  // Callers get a read-only view over the live list, so later addParametro() calls show
	  // through it.
	  return Collections.unmodifiableList(parametros);
  }
}
