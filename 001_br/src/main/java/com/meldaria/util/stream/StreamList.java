package com.meldaria.util.stream;

import com.meldaria.util.stream.util.StreamListUtils;
import com.meldaria.util.stream.util.transformers.ToBigDecimalTransformer;
import com.meldaria.util.stream.util.transformers.ToDoubleTransformer;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ToStringTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Implementação de List usando metodos de orientação a
 * stream
 */
public class StreamList<T> implements List<T> {
	//lista base para armazena dados
    protected List<T> baseList;
    
    public StreamList() {
        baseList = new ArrayList<T>();
    }

    /**
     * Wraps the given list without copying it. Changes made through this StreamList, including
     * sort, sort_2 and reverse, show up in the caller's list, and changes to the caller's list
     * show up here. A null list throws NullPointerException.
     */
    public StreamList(List<T> baseList) {
        ensureBaseListNotnull(baseList);
        this.baseList = baseList;
    }

    /**
     * Only non-List collections reach this constructor, because a List argument binds to the more
     * specific constructor above. The elements are copied, so later changes to the source are not
     * seen here.
     */
    public StreamList(Collection<T> baseList) {
        ensureBaseListNotnull(baseList);
        this.baseList = new ArrayList<T>(baseList);
    }

    /**
     * Elements are added in argument order. A call with no arguments resolves to the no-arg
     * constructor, not to this one.
     */
    public StreamList(T...values) {
        this();
        for (T value : values) {
            baseList.add(value);
        }
    }

    private void ensureBaseListNotnull(Collection<T> toTest) {
        if (toTest == null) {
            throw new NullPointerException("Lista de StreamList nula");
        }
    }

    //Implementações genericas e básicas

    @Override
    public int size() {
        return baseList.size();
    }

    @Override
    public boolean isEmpty() {
        return baseList.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return baseList.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        return baseList.iterator();
    }

    @Override
    public Object[] toArray() {
        return baseList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return baseList.toArray(a);
    }

    @Override
    public boolean add(T e) {
        return baseList.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return baseList.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return baseList.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return baseList.addAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return baseList.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return baseList.retainAll(c);
    }

    @Override
    public void clear() {
        baseList.clear();
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        return baseList.addAll(index, c);
    }

    @Override
    public T get(int index) {
        return baseList.get(index);
    }

    @Override
    public T set(int index, T element) {
        return baseList.set(index, element);
    }

    @Override
    public void add(int index, T element) {
        baseList.add(index, element);
    }

    @Override
    public T remove(int index) {
        return baseList.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return baseList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return baseList.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return baseList.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return baseList.listIterator(index);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        return baseList.subList(fromIndex, toIndex);
    }

    @Override
    public String toString() {
        return baseList.toString();
    }

    /**
     * Ordena com base no comparator informado
     * @param comparator comparator de comparação (altera modo de ordernação)
     * @return a propria instancia do StreamList, ordenada
     */
    public StreamList<T> sort_2(Comparator<T> comparator) {
        // Sorts the backing list in place and returns this, so a wrapped caller list is reordered
        // too.
        Collections.sort(baseList, comparator);
        return this;
    }
    
    /**
     * Ordena a coleção de forma natural, como se fosse um array de objeto
     * @return a propria instancia do StreamList, ordenada
     */
    @SuppressWarnings("unchecked")
	public StreamList<T> sort() {
    	// Sorts a copy by natural ordering, then writes it back through the list iterator, so the
    	// same backing list is reordered in place. Elements must be mutually Comparable, or
    	// Arrays.sort throws ClassCastException. Equal elements keep their relative order.
    	Object[] arr = baseList.toArray();
    	Arrays.sort(arr);
    	ListIterator<T> ite = baseList.listIterator();
    	for (int i = 0; i < arr.length; i++) {
    		ite.next();
    		ite.set((T) arr[i]);
		}
    	return this;
    }
    
    /**
     * inverte a ordem dos itens da lista
     * @return a propria instancia do StreamList, invertida
     */
    public StreamList<T> reverse() {
    	// Reverses the backing list in place; no copy is made.
    	Collections.reverse(baseList);
    	return this;
    }
    
    /**
     * Retorna a lista de elementos que atende ao predicate
     * @param predicate o predicate responsável por aceitar ou não o elemento
     * @return uma nova lista, com os elementos que atendem ao predicate
     */
    public StreamList<T> filter(StreamListUtils.Predicate<T> predicate) {
        // The result is a new list in the original order and the source is untouched. If nothing
        // matches, the result is an empty list, never null.
        ArrayList<T> newList = new ArrayList<T>();
        for (T elem : baseList) {
            if (predicate.accept(elem)) {
                newList.add(elem);
            }
        }
        return new StreamList<T>(newList);
    }

    /**
     * Retorna uma nova lista que contém elementos unicos
     */
    public StreamList<T> distinct() {
        // Keeps the first occurrence of each element by equals, in original order. Each check
        // scans the result, so the cost grows with the square of the size.
        StreamList<T> result = new StreamList<T>();
        doDistinct(baseList, result);
        return result;
    }

    /**
     * Agrupa itens em sub listas
     * @param keyBuilder implementação responsável por criar uma chave de agrupamento pro objeto
     * @return um mapa, contendo a chave de grupo, e uma lista com os elementos agrupados naquela chave
     */
    public Map<String, StreamList<T>> group(final ToStringTransformer<T> keyBuilder) {
        // HashMap gives no key order, but inside each group the elements keep list order. A null
        // key from keyBuilder forms a group like any other key.
        final HashMap<String, StreamList<T>> grouped = new HashMap<String, StreamList<T>>();
        forEach(new EachIterator<T>() {
            @Override
            public void next(T next) {
                String key = keyBuilder.transform(next);
                StreamList<T> list = grouped.get(key);
                if (list == null) {
                    list = new StreamList<T>();
                    grouped.put(key, list);
                }
                list.add(next);
            }
        });
        return grouped;
    }

    /**
     * Retorna um mapa com o total de cada elemento
     * @param keyBuilder implementação responsável por criar uma chave de agrupamento pro objeto
     * @return um mapa, contendo a chave de grupo, e o total de cada elemento nesse grupo
     */
    public Map<String, Integer> count(final ToStringTransformer<T> keyBuilder) {
        // For ["a","b","a"] with each element as its own key, the map is {a=2, b=1}. Keys that
        // never appear are absent rather than 0.
        final HashMap<String, Integer> result = new HashMap<String, Integer>();
        forEach(new EachIterator<T>() {
            @Override
            public void next(T next) {
                String key = keyBuilder.transform(next);
                Integer count = result.get(key);
                if (count == null) {
                    count = 0;
                }
                count++;
                result.put(key, count);
            }
        });
        return result;
    }

    /**
     * Processa a soma de um campo do tipo BigDecimal
     * @param toBigDecimalTransformer implementação responsável por retornar o atributo do tipo BigDecimal a ser somado
     * @return a soma dos atributo adquiridos com o toTransformer
     */
    public BigDecimal sum(ToBigDecimalTransformer<T> toBigDecimalTransformer) {
        // Starts at zero, so an empty list sums to 0. A null from the transformer makes
        // BigDecimal.add throw NullPointerException.
        BigDecimal sum = BigDecimal.ZERO;
        for (T value : baseList) {
            sum = sum.add(toBigDecimalTransformer.transform(value));
        }
        return sum;
    }

    /**
     * Executa a mesma operação para cada elemento da lista original
     */
    public void forEach(EachIterator<T> iterator) {
        // Iterates the backing list itself, so adding or removing elements of this list from
        // inside the callback interferes with the iteration.
        for (T value : baseList) {
            iterator.next(value);
        }
    }

    protected void doDistinct(Collection<T> list, Collection<T> distinct) {
        for (T elem : list) {
            if (!distinct.contains(elem)) {
                distinct.add(elem);
            }
        }
    }

    //--------------------------- Métodos de mapeamento ------------------------------//

    /**
     * Mapeando os dados da lista original e transformando em uma nova lista
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados
     */
    public <E> StreamList<E> map(ValueTransformer<T, E> transformer) {
        // StreamListUtils.map already returns a StreamList. Passing it to the List constructor
        // adds a delegation layer, not a copy. Because baseList is never null, the result is never
        // null.
        return new StreamList<E>(StreamListUtils.map(baseList, transformer));
    }

    /**
     * Mapeando os dados da lista original e transformando em uma nova lista númerica inteira
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em inteiros
     */
    public NumberStreamList<Integer> mapToInt(ToIntegerTransformer<T> transformer) {
        return StreamListUtils.mapToInt(baseList, transformer);
    }

    /**
     * Mapeando os dados da lista original e transformando em uma nova lista númerica decimal com baixa precisão
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em Double
     */
    public NumberStreamList<Double> mapToDouble(ToDoubleTransformer<T> transformer) {
        return StreamListUtils.mapToDouble(baseList, transformer);
    }

    /**
     * Mapeando os dados da lista original e transformando em uma nova lista númerica decimal com alta precisão
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em BigDecimal
     */
    public NumberStreamList<BigDecimal> mapToBigDecimal(ToBigDecimalTransformer<T> transformer) {
        return StreamListUtils.mapToBigDecimal(baseList, transformer);
    }

    /**
     * Mapeando os dados da lista original e transformando em uma nova lista de texto
     * @param transformer implementação responsável por realizar a transformação
     * @return a nova coleção, contendo os valores transformados em texto
     */
    public StreamList<String> mapToString(ToStringTransformer<T> transformer) {
        return StreamListUtils.mapToString(baseList, transformer);
    }
}
