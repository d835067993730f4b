/*
 * Narrows ValueTransformer so that each transform yields a BigDecimal.
 */
package com.meldaria.util.stream.util.transformers;

import java.math.BigDecimal;

public interface ToBigDecimalTransformer<T> extends ValueTransformer<T, BigDecimal> {
}
