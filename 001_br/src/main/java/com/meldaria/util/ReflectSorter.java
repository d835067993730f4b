/*
 * A Comparator that orders objects by a comma-separated list of their fields, read by reflection.
 * The constructor and setCriteria resolve the names into Field objects once, and compare then
 * reads each field in turn until one differs. Nulls come first, strings compare upper-cased
 * through SimpleCollator, and other values compare through Comparable. Because the field array is
 * transient, sort rebuilds it when it is missing, as after deserialization.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ReflectSorter implements Comparator, Serializable {
	private transient Field[] sortingFields;
	private int direction;
	private String criteria;
	private Class clazz;
	private SimpleCollator stringCollator;
	
	public static final int ASCEND = 1;
	public static final int DESCEND = 2;
	
	public ReflectSorter(Class clazz, String criteria, int direction) {
		this.clazz = clazz;
		this.criteria = criteria;
		this.direction = direction;
		compileDependences();
	}
	/**
	 * This value is not validated: any value other than ASCEND makes compare descending.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public void setCriteria(String criteria) {
		this.criteria = criteria;
		compileDependences();
	}
	/**
	 * Names must be fields declared on clazz itself, not inherited ones, and are not trimmed, so
	 * "a, b" looks for " b" and fails. A missing name clears sortingFields and throws
	 * IllegalArgumentException that names the field.
	 */
	private void compileDependences() {
		if (clazz == null || criteria == null || criteria.length()==0 ||
				(direction != ASCEND && direction != DESCEND))
			throw new IllegalArgumentException("Parametros para ReflectSorter inválidos,nulos ou vazios.");
		
		String currentField = null;
		try {
			StringTokenizer tok = new StringTokenizer(criteria, ",");
			int criteriaSize = tok.countTokens();
			sortingFields = new Field[criteriaSize];
			for (int i = 0; i < criteriaSize; i++) {
				currentField = tok.nextToken();
				sortingFields[i] = clazz.getDeclaredField(currentField);
				sortingFields[i].setAccessible(true);
			}
			stringCollator = new SimpleCollator();
		} catch (NoSuchFieldException e) {
			sortingFields = null;
			throw new IllegalArgumentException("Erro no critério de ordenação, campo '" + currentField +  "' não existe");
		}
	}


	public void sort(List toSort) {
		if (sortingFields == null || stringCollator == null)
			compileDependences();
		Collections.sort(toSort, this);
	}

	public static void main(String[] args) {
		try {
			Data item1 = new Data();
			item1.big = new BigDecimal(5);
			item1.date = new Date();
			item1.str = new String("CLAUDIA");
			
			Data item2 = new Data();
			item2.big = new BigDecimal(7);
			item2.date = new Date();
			item2.str = new String("");

			Data item3 = new Data();
			item3.big = new BigDecimal(2);
			item3.date = new Date();
			item3.str = new String("ANA MARIA");
			
			Data item4 = new Data();
			item4.big = new BigDecimal(3);
			item4.date = new Date();
			item4.str = new String("ANA MARIA");
			
			ArrayList list = new ArrayList();
			list.add(item1);
			list.add(item2);
			list.add(item3);
			list.add(item4);
			
			ReflectSorter sorter = new ReflectSorter(Data.class, "", ReflectSorter.ASCEND);
			sorter.sort(list);
			Iterator ite = list.iterator();
			while (ite.hasNext()) {
				System.out.println(ite.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	
	public int compare(Object o1, Object o2) {
		Object objA;
		Object objB;
		if (direction == ASCEND) {
			objA = o1;
			objB = o2;
		} else {
			objA = o2;
			objB = o1;
		}
		try {
			int result = 0;
			// Later fields only break ties. With criteria "str,big", two items whose str is "ANA
			// MARIA" are ordered by big, 2 before 3 when ascending.
			for (int i = 0; i < sortingFields.length && result == 0; i++) {
				Field field = sortingFields[i];
				Object fieldA = field.get(objA);
				Object fieldB = field.get(objB);
				// A null value sorts before any non-null one in ascending order.
				if (fieldA == null) {
					if (fieldB == null)
						result = 0;
					else
						result = -1;
				} else if (fieldB == null) {
					if (fieldA == null)
						result = 0;
					else
						result = 1;
				} else if (fieldA instanceof String) {
					// Upper-casing makes the comparison case-insensitive; fieldB is cast to
					// String, so both values must be strings.
					result = stringCollator.compare(((String) fieldA).toUpperCase(), ((String) fieldB).toUpperCase()); 
				} else 
					result = ((Comparable) fieldA).compareTo(fieldB);
			}
			return result;
		} catch (IllegalArgumentException e) {
			// Field.get throws IllegalArgumentException when an object is not an instance of
			// clazz.
			throw new IllegalArgumentException("Tipo diferente do declarado.");
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Campo do critério de ordenação inacessível."); 
		}
	}
}
