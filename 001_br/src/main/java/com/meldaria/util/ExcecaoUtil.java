/*
 * Always throws IllegalStateException with the message; the return types let calls stand in typed
 * expressions.
 */
package com.meldaria.util;

import java.math.BigDecimal;

public class ExcecaoUtil {

	public static BigDecimal lancaErroRetBigDecimal(String s){
		throw new IllegalStateException(s);
	}
	
	public static String lancaErroRetString(String s){
		throw new IllegalStateException(s);
	}
	
}
