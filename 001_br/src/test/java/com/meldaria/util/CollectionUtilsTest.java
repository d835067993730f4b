/*
 * Checks small collection and map helpers: splitting a list into batches, mapping through a
 * transformer, sorting a map by value, key lookups, building a keyed map, linear search, and
 * listing a class's fields. Most assertions compare toString output, so element order is part of
 * what they check.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class CollectionUtilsTest {

	/**
	 * Returns the BigDecimals 1 through n; an n of zero or less gives an empty list.
	 */
	private static List<BigDecimal> numeros(int n) {
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		for (int i = 1; i <= n; i++) {
			list.add(new BigDecimal(i));
		}
		return list;
	}

	@Test
	public void divideEmLotes() {
		// Five items in batches of two leave a last batch of one.
		assertEquals("[[1, 2], [3, 4], [5]]", CollectionUtils.splitList(numeros(5), 2).toString());
		assertEquals("[[1, 2], [3, 4]]", CollectionUtils.splitList(numeros(4), 2).toString());
		assertTrue(CollectionUtils.isEmpty(null));
		// newCollectionInstance supplies the target collection and transform maps each element, so
		// 1 becomes #1.
		Collection<String> textos = CollectionUtils.map(numeros(3), new CollectionUtils.CollectionTransformer<BigDecimal, String>() {
			public Collection<String> newCollectionInstance() {
				return new ArrayList<String>();
			}

			public String transform(BigDecimal n) {
				return "#" + n;
			}
		});
		assertEquals("[#1, #2, #3]", textos.toString());
	}

	@Test
	public void mapasPorChaveEPorValor() throws Exception {
		Map<String, Integer> idades = new HashMap<String, Integer>();
		idades.put("Ana", 30);
		idades.put("Bia", 18);
		idades.put("Caio", 25);
		// The comparator compares values, so the result runs 18, 25, 30; the printed order shows
		// that the returned map keeps that order.
		assertEquals("{Bia=18, Caio=25, Ana=30}", MapUtils.sortByValue(idades, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer) a).compareTo((Integer) b);
			}
		}).toString());
		// True when any key in the array is present: Bia is, Zé is not.
		assertTrue(MapUtils.containsSomeKey(new Object[] { "Zé", "Bia" }, idades));
		// False because Zé is missing, even though Ana is present.
		assertFalse(MapUtils.containsAllKeys(Arrays.asList("Ana", "Zé"), idades));

		// The KeyBuilder keys each item by its string length, and the result is a TreeMap, so keys
		// print in ascending order.
		Map porNome = ReflectUtils.buildMapFromCollection(Arrays.asList(new StringBuilder("x"), new StringBuilder("yy")),
				new ReflectUtils.KeyBuilder() {
					public Object build(Object item) {
						return item.toString().length();
					}
				}, TreeMap.class);
		assertEquals("{1=x, 2=yy}", porNome.toString());
		assertEquals("yy", LinearSearch.search(Arrays.asList("x", "yy"), "yy"));
		// Returns null when nothing matches.
		assertNull(LinearSearch.search(Arrays.asList("x", "yy"), "z"));
		// The field map is keyed by field name, and Data must have exactly str, date and big.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("str", "date", "big")), ReflectUtils.getAllFieldsAsMap(Data.class).keySet());
	}
}
