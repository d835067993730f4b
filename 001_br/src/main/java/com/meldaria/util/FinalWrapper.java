/*
 * Mutable holder for one reference of type T, null until set.
 */
package com.meldaria.util;

public class FinalWrapper<T>{
	
	private T wrapperReference;

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}
	
	
}
