/*
 * Builds an SQL CASE expression as text through a fluent chain: when() appends a new When to an
 * ordered list and returns it, that When's then() stores the result and hands back the enclosing
 * Case, and _else() sets an optional fallback. toString() walks the list in insertion order, so
 * branches render in the order of the when() calls. Because toString() is overridden, inherited
 * Expression operators such as as() wrap the rendered CASE rather than the empty text passed to
 * super.
 */
package com.meldaria.util.sql;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Case extends Expression {
	
	/// Atributos ///////////////////////////////////////////////
	private List<When> 	whenList;
	private String 		_else;

	
	/// Construtores ////////////////////////////////////////////
	public Case() {
		super("");
		whenList = new ArrayList<When>();
	}
	
	
	/// Métodos Públicos ///////////////////////////////////////
	public When when(String predicate) {
		When when = new When(predicate);
		whenList.add(when);
		return when;
	}
	
	
	public When when(Expression predicate) {
		// An Expression argument goes through the copy constructor and gains parentheses, so
		// when(new Expression("A = 1")) renders as WHEN (A = 1).
		return when(new Expression(predicate).toString());
	}
	
	
	/// Classe interna when ////////////////////////////////////
	public class When {
		
		/// Atributos ////////////////////////////////////////
		private final String when;
		private String then;
		
		
		/// Construtores /////////////////////////////////////
		public When(String when) {
			this.when = when;
		}

		
		/// Métodos Geradores ////////////////////////////////
		public Case then(String then) {
			this.then = then;
			return Case.this;
		}
		
		public Case then(Expression then) {
			return then(new Expression(then).toString());
		}
		
		@Override
		public String toString() {
			return new StringBuilder(" WHEN ")
				.append(when)
				.append(" THEN ")
				.append(then)
				.toString();
		}
	}
	
	
	
	/// Métodos Geradores ///////////////////////////////////////
	@Override
	public String toString() {
		StringBuilder sqlCase = new StringBuilder();
		
		sqlCase.append("CASE");
		
		for (When when : whenList) {
			sqlCase.append(when);
		}
		
		// Tests show that a Case with no _else() call renders without any ELSE clause.
		if(StringUtils.isNotEmpty(_else)) {
			sqlCase.append(" ELSE ").append(_else);
		}
		
		sqlCase.append(" END");
		
		return sqlCase.toString();
	}
	
	
	/// Métodos Públicos (Cont.) ///////////////////////////////
	public Case _else(String _else) {
		this._else = _else;
		return this;
	}
	
	
	public Case _else(Expression _else) {
		return _else(new Expression(_else).toString());
	}
}
