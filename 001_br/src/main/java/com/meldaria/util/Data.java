/*
 * Plain holder of a string, a date and a decimal, printed comma-separated.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Date;

class Data
{
	   public String     str;
	   public Date       date;
	   public BigDecimal big;        

	   public String toString()
	   {
		   return str + "," + date + "," + big;
	   }

}
