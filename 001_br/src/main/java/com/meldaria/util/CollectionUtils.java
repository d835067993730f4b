/*
 * Static collection helpers: splitting a list into fixed-size batches, null-tolerant emptiness
 * checks, and mapping a collection through a transformer that also supplies the result collection.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {
	
	  public static Collection<Collection<BigDecimal>> splitList(List<BigDecimal> list, int size) {
		    // Ceiling division: 10 items with size 3 give 9/3+1 = 4 batches, [0,3) [3,6) [6,9)
		    // [9,10); an empty list still gives one empty batch, and size 0 throws
		    // ArithmeticException.
		    int numBatches = (list.size() - 1) / size + 1;
		    Collection<Collection<BigDecimal>> set = new ArrayList<Collection<BigDecimal>>();
		    for (int index = 0; index < numBatches; index++) {
		      int count = index + 1;
		      int fromIndex = Math.max((count - 1) * size, 0);
		      int toIndex = Math.min(count * size, list.size());
		      set.add(list.subList(fromIndex, toIndex));
		    }
		    return set;
		  }
	/*Determina se uma coleção está vazia*/
	public static boolean isEmpty(Collection c){
		if(c == null)
			return true;
		else
			return c.isEmpty();
					
			
	}
	
	public static boolean isNotEmpty(Collection c){
		return ! isEmpty(c);
	}

	public static <E,T>  Collection<T> map(Collection<E> collection, CollectionTransformer<E, T> transformer){
		// A null input gives null, not an empty collection.
		if (collection  == null)
			return null;
				
		Collection<T> newCollection = transformer.newCollectionInstance();
		for (E obj : collection) {
			newCollection.add(transformer.transform(obj));
		}
		
		return newCollection;
	}	
	
	public interface CollectionTransformer<E, T>{
		public Collection<T> newCollectionInstance();
		public T transform(E objectParam);
	}
	
}
