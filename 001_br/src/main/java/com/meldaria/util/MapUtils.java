/*
 * Offers key-presence checks over a Map and a way to reorder a map's entries by their values.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/**
	 * Stops at the first key found; an empty array gives false.
	 */
	public static boolean containsSomeKey(Object[] keys, Map targetMap) {
		for(int i=0; i<keys.length; i++) {
			if (targetMap.containsKey(keys[i])) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsSomeKey(Collection keys, Map targetMap) {		
		Iterator ite = keys.iterator();
		while (ite.hasNext()) {
			if (targetMap.containsKey(ite.next())) {
				return true;
			}				
		}
		return false;
	}
	
	/**
	 * An empty collection gives true, since no key is missing.
	 */
	public static boolean containsAllKeys(Collection keys, Map targetMap) {		
		Iterator ite = keys.iterator();
		while (ite.hasNext()) {
			if (!targetMap.containsKey(ite.next())) {
				return false;
			}				
		}
		return true;
	}
	
	/**
	 * Entries are copied to a list, sorted by comparing their values with c, and reinserted into a
	 * LinkedHashMap, whose iteration keeps the sorted order. Because Collections.sort is stable,
	 * ties keep the source map's iteration order. The source map is only read.
	 */
	public static Map sortByValue(Map source, final Comparator c) {
		List list = new ArrayList();
		Iterator ite = source.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry)ite.next();
			list.add(entry);			
		}
		
		// classificar os pares chave/valor de acordo com o valor...
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return c.compare(((Map.Entry)o1).getValue(), ((Map.Entry)o2).getValue());
			}
		});
		
		LinkedHashMap result = new LinkedHashMap();
		Iterator ite1 = list.iterator();
		while (ite1.hasNext()) {
			Map.Entry entry = (Map.Entry)ite1.next();
			result.put(entry.getKey(), entry.getValue());			
		}
		return result;
	}
	
	/**
	 * The values E to A on keys 1 to 5 sort ascending, so the keys print as 5, 4, 3, 2, 1.
	 */
	public static void main(String[] s) {
		Map m = new HashMap();
		m.put("1", "E");
		m.put("2", "D");
		m.put("3", "C");
		m.put("4", "B");
		m.put("5", "A");
		m = MapUtils.sortByValue(m, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String) o1).compareTo((String) o2);
			}
		});
		Iterator ite = m.keySet().iterator();
		while (ite.hasNext()) {
			System.out.println(ite.next());			
		}
	}

}
