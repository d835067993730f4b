package com.meldaria.util;

import java.io.Serializable;
import java.util.Stack;

/**
 * <b>ExceptionIterator</b> 
 * <p/>
 * Percorre a cadeia de causas de uma exceção.
 */
public class ExceptionIterator implements Serializable {
	
	public static interface CauseIterator {
		
		public boolean onNextCause(Throwable cause);
		
	}
	
	/**
	 * Faz um Stack Reverso de iterations, e depois executa a lista em ordem inversa.
	 * 
	 * @param excp
	 * @param iterator
	 * @return a causa que retornou true no método onNextCause() do iterador
	 */
	public static Throwable iterate(Throwable excp, CauseIterator iterator) {
		// The chain is pushed outermost first, so popping visits the root cause first and the
		// given exception last.
		Stack causeStack = new Stack();
		causeStack.push(excp);
		Throwable cause = null;
		Throwable currentError = excp;
		
		// Stops at the first throwable without a cause.
		while((cause = currentError.getCause()) != null) {
			causeStack.push(cause);
			currentError = cause;
		}
		while(! causeStack.isEmpty()) {
			cause = (Throwable)causeStack.pop();
			if (iterator.onNextCause(cause)) {
				return cause;		
			}
		}
		// When no cause is accepted, the original exception is returned, not null.
		return excp;
	}
	
	public static boolean isCausedBy(Throwable e, final Class lookFor) {
		
		Throwable cause = iterate(e, new CauseIterator() {

			public boolean onNextCause(Throwable t) {
				return lookFor.isAssignableFrom(t.getClass());
			}
			
		});
		// Checked again because iterate returns e itself when nothing matched.
		return lookFor.isAssignableFrom(cause.getClass());
	}

	/**
	 * m1 to m3 build a three-level chain for main, which prints the IllegalArgumentException
	 * first.
	 */
	public void m1() throws Exception {
		try {
			m2();
		} catch(Exception e) {
			Exception error = new Exception();
			error.initCause(e);
			throw error;
			
		}
		
	}

	public void m2() throws Exception {
		try {
			m3();
		} catch(Exception e) {
			Exception error = new Exception("Teste de erro");
			error.initCause(e);
			throw error;
		}
	}

	public void m3() throws Exception {
		throw new IllegalArgumentException();
	}
	
	public static void main(String[] args) {
		ExceptionIterator ite = new ExceptionIterator();
		try {
			ite.m1();
		} catch(Exception e) {
			iterate(e, new CauseIterator() {

				public boolean onNextCause(Throwable cause) {
					System.out.println(cause.getClass().getName());
					System.out.println(cause.getMessage());
					return false;
				}
				
			});
		}
	}


}
