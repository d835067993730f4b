package com.meldaria.util.stream.util;

import com.meldaria.util.stream.NumberStreamList;
import com.meldaria.util.stream.StreamList;
import com.meldaria.util.stream.util.transformers.ToBigDecimalTransformer;
import com.meldaria.util.stream.util.transformers.ToDoubleTransformer;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ToStringTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

import java.math.BigDecimal;
import java.util.List;

/**
 * Metodos utilitários para auxiliar a coleções em StreamList
 *
 */
public class StreamListUtils {
	
	/**
	 * Returns true to keep the element in StreamList.filter.
	 */
	public interface Predicate<T> {
        boolean accept(T elem);
    }
	
	/**
     * Mapeando os dados da coleção original e transformando em uma nova coleção
     * @param collection a coleção a ser transformada
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados
     */
    public static <T, E> StreamList<E> map(List<T> collection, ValueTransformer<T, E> transformer) {
        // A null source gives null here. The mapTo* wrappers, however, pass that result to a
        // constructor, so mapToString throws NullPointerException instead of returning null.
        if (collection == null) {
            return null;
        }
        // The transformer runs once per element in source order, and null results are kept as
        // elements.
        StreamList<E> newCollection = new StreamList<E>();
        for (T obj : collection) {
            newCollection.add(transformer.transform(obj));
        }
        return newCollection;
    }

    /**
     * Mapeando os dados da coleção original e transformanda em uma nova coleção de texto
     * @param collection a coleção original
     * @param transformer implementação responsável por realizar a transformação
     * @return uma nova coleção, contendo os valores transformados em String 
     */
    public static <T> StreamList<String> mapToString(List<T> collection, ToStringTransformer<T> transformer) {
        // map returns a StreamList, which binds to the List constructor, so the result wraps it
        // without copying.
        return new StreamList<String>(StreamListUtils.map(collection, transformer));
    }

    /**
     * Mapeando os dados da coleção original e transformando em uma nova lista númerica inteira
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em inteiros
     */
    public static <T> NumberStreamList<Integer> mapToInt(List<T> collection, ToIntegerTransformer<T> transformer) {
        // The transformer is passed where map expects a ValueTransformer, so it must be a
        // ValueTransformer producing Integer. The Double and BigDecimal variants below follow the
        // same rule.
        return new NumberStreamList<Integer>(StreamListUtils.map(collection, transformer));
    }

    /**
     * Mapeando os dados da coleção original e transformando em uma nova lista númerica decimal com baixa precisão
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em Double
     */
    public static <T> NumberStreamList<Double> mapToDouble(List<T> collection, ToDoubleTransformer<T> transformer) {
        return new NumberStreamList<Double>(StreamListUtils.map(collection, transformer));
    }

    /**
     * Mapeando os dados da coleção original e transformando em uma nova lista númerica decimal com alta precisão
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em BigDecimal
     */
    public static <T> NumberStreamList<BigDecimal> mapToBigDecimal(List<T> collection, ToBigDecimalTransformer<T> transformer) {
        return new NumberStreamList<BigDecimal>(StreamListUtils.map(collection, transformer));
    }
}
