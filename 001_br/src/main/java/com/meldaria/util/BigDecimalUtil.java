/*
 * Null-safe BigDecimal helpers: a missing value reads as zero, and longs convert exactly.
 */
package com.meldaria.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}
}
