/*
 * Narrows ValueTransformer so that each transform yields a String.
 */
package com.meldaria.util.stream.util.transformers;

public interface ToStringTransformer<T> extends ValueTransformer<T, String> {
}
