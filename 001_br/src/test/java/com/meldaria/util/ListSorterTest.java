/*
 * Sorts lists of Data records in two ways: ReflectSorter reads named fields by reflection, and
 * ListSorter reads a property through a supplied DataSource callback.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListSorterTest {

	/**
	 * Each record gets its name as str and its position as big, so big can break ties on str.
	 */
	private static List<Data> dados(String... nomes) {
		List<Data> list = new ArrayList<Data>();
		for (int i = 0; i < nomes.length; i++) {
			Data d = new Data();
			d.str = nomes[i];
			d.big = new BigDecimal(i);
			list.add(d);
		}
		return list;
	}

	private static String nomes(List<Data> list) {
		StringBuilder buf = new StringBuilder();
		for (Data d : list) {
			buf.append(d.str).append('|');
		}
		return buf.toString();
	}

	@Test
	public void ordenaNomesAcentuadosPorCampoDaClasse() {
		List<Data> list = dados("Santana", "ÉRICA", "santa teresa", "Ana", "Érica", "Santà Mônica");
		new ReflectSorter(Data.class, "str,big", ReflectSorter.DESCEND).sort(list);
		// In descending order, Santana comes first and Ana last; Érica before ÉRICA matches a tie
		// on str broken by big descending, 4 before 1.
		assertEquals("Santana|santa teresa|Santà Mônica|Érica|ÉRICA|Ana|", nomes(list));
	}

	@Test
	public void ordenaPeloDataSourceComNulosNoFim() {
		List<Data> list = dados("Zé", null, "água", "Abel");
		ListSorter sorter = new ListSorter("str", ListSorter.ASCEND);
		sorter.setDataSource(new ListSorter.DataSource() {
			public Object getPropertyValue(String propertyName, Object source) {
				return ((Data) source).str;
			}
		});
		// With nullGreater set, a null name sorts after every value in ascending order.
		sorter.setNullGreater(true);
		sorter.sort(list);
		// Accents do not move água out of place: it falls between Abel and Zé.
		assertEquals("Abel|água|Zé|null|", nomes(list));
	}
}
