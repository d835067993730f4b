/*
 * Narrows ValueTransformer so that each transform yields a Double.
 */
package com.meldaria.util.stream.util.transformers;

public interface ToDoubleTransformer<T> extends ValueTransformer<T, Double> {
}
