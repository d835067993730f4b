/*
 * Plain mutable holder whose toString joins its three fields with commas.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Date;

class SimpleData {
	
	public String str;
	public Date date;
	public BigDecimal big;
	
	
	public String toString() {
		return str+","+date+","+big;
	}
}
