package com.meldaria.util.stream;

/**
 * Ação executada para cada elemento em StreamList.forEach.
 */
public interface EachIterator<T> {
    void next(T next);
}
