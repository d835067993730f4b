/*
 * Narrows ValueTransformer so that each transform yields an Integer.
 */
package com.meldaria.util.stream.util.transformers;

public interface ToIntegerTransformer<T> extends ValueTransformer<T, Integer> {
}
