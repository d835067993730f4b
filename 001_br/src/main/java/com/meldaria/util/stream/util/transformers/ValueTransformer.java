package com.meldaria.util.stream.util.transformers;

/**
 * Transforma um valor do tipo T em um do tipo E.
 */
public interface ValueTransformer<T, E> {
    E transform(T toTransform);
}
