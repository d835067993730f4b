/*
 * Orders a list by one or more comma-separated fields, acting as the Comparator passed to
 * Collections.sort. compileDependences splits the criteria into field names; it runs from the
 * constructor, from setCriteria and, when needed, from sort. compare then walks those names in
 * order until one differs. Field values come from the optional DataSource; without one, each
 * object is compared whole for every field. Strings are compared upper-cased through a
 * SimpleCollator, arrays element by element, and anything else through Comparable.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ListSorter implements Comparator, Serializable {
	public static interface DataSource extends Serializable {
		Object getPropertyValue( String propertyName, Object source );
	}

	private DataSource dataSource;

	private SimpleCollator stringCollator;

	private String criteria;

	private String[] sortingFields;

	private int direction;
	
	public static final int ASCEND = 1;
	public static final int DESCEND = 2;
	
	/**
	 * When true, a null field sorts after non-null ones; the default false puts nulls first in
	 * ascending order.
	 */
	private boolean nullGreater;

	public ListSorter(String criteria, int direction) {
		this.criteria = criteria;
		this.direction = direction;
		compileDependences();
	}

	public void setCriteria( String key ) {
		criteria = key;
		compileDependences();
	}

	public void setDataSource( DataSource dados ) {
		this.dataSource = dados;
	}

	public void setDirection( int direction ) {
		this.direction = direction;
	}

	// testes
	public static void main( String[] args ) {
		try {

			SimpleData item1 = new SimpleData();
			item1.big = new BigDecimal(5);
			item1.date = new Date();
			item1.str = null;

			SimpleData item2 = new SimpleData();
			item2.big = new BigDecimal(7);
			item2.date = new Date();
			item2.str = new String("SANTANA DAS DORES E BLA");

			SimpleData item3 = new SimpleData();
			item3.big = new BigDecimal(2);
			item3.date = new Date();
			item3.str = new String("SANTÀ MONICA");

			SimpleData item4 = new SimpleData();
			item4.big = new BigDecimal(3);
			item4.date = new Date();
			item4.str = new String("SANTA MARTA");

			SimpleData item5 = new SimpleData();
			item5.big = new BigDecimal(3);
			item5.date = new Date();
			item5.str = new String("SANTA TEREZINHA");

			ArrayList list = new ArrayList();

			list.add(item1);
			list.add(item2);
			list.add(item3);
			list.add(item4);
			list.add(item5);

			// Sorts by str then date with nulls last, so item1, whose str is null, is printed at
			// the end.
			ListSorter st = new ListSorter("str,date", ListSorter.ASCEND);
			st.setDataSource(new DataSource() {
				public Object getPropertyValue( String propertyName, Object source ) {
					try {
						Field field = SimpleData.class.getField(propertyName);
						field.setAccessible(true);
						return field.get(source);
					} catch (Exception e) {
						IllegalStateException error = new IllegalStateException();
						error.initCause(e);
						throw error;
					}
				}
			});
			st.setNullGreater(true);
			st.sort(list);
			Iterator ite = list.iterator();
			while (ite.hasNext()) {
				System.out.println(ite.next());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Descending order comes from swapping the operands, so any direction other than ASCEND sorts
	 * descending. Fields are tried in criteria order and the loop stops at the first nonzero
	 * result; with "str,date", two elements with equal names are ordered by date.
	 */
	public int compare( Object left, Object right ) {
		Object objA;
		Object objB;
		if (direction == ASCEND) {
			objA = left;
			objB = right;
		} else {
			objA = right;
			objB = left;
		}
		int result = 0;
		Object fieldA, fieldB;
		try {
			for (int i = 0; i < sortingFields.length && result == 0; i++) {
				fieldA = objA;
				fieldB = objB;
				if (dataSource != null) {
					fieldA = dataSource.getPropertyValue(sortingFields[i], objA);
					fieldB = dataSource.getPropertyValue(sortingFields[i], objB);
				} 
				if(fieldA==null){
					if(fieldB==null){
						result=0;
					} else {
						// A null against a non-null value gives 1 when nullGreater is set, which
						// puts the null one later, and -1 otherwise, which puts it first.
						result = nullGreater?1:-1;
					} 
				}else{
					if(fieldB==null){
						if(fieldA==null){
							result=0;
						} else {
							result = nullGreater?-1:1;
						} 
					}else {
						if (fieldA instanceof String) {
							// Upper-casing both sides before the collator makes the comparison
							// ignore letter case.
							result = stringCollator.compare(((String) fieldA).toUpperCase(), ((String) fieldB).toUpperCase());
						}else if(fieldA.getClass().isArray()){
							// arrays sao comparados elemento a elemento
							result = comparePrimitiveArrays(fieldA,fieldB);
						} else { 
							result = ((Comparable) fieldA).compareTo(fieldB);
						}
					} 
				}
			}
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException raised while comparing is rethrown with a fixed
			// message, keeping the original as its cause.
			IllegalArgumentException error = new IllegalArgumentException("Tipo diferente do declarado.");
			error.initCause(e);
			throw error;
		}
		return result;
	}

	/**
	 * Compares the common prefix element by element and, when it is equal, puts the shorter array
	 * first: {1,2} against {1,2,3} gives 2 - 3 = -1. Array.get boxes the elements, so they must be
	 * Comparable with each other.
	 */
	private static int comparePrimitiveArrays(Object a, Object b) {
		int minSize = Math.min(Array.getLength(a), Array.getLength(b));
		int result;
		for (int i = 0; i < minSize; i++) {
			result = ((Comparable) Array.get(a, i)).compareTo(Array.get(b, i));
			if (result != 0) {
				return result;
			}
		}
		return Array.getLength(a) - Array.getLength(b);
	}

	/**
	 * The fields or the collator are rebuilt here if either is missing, for example when the
	 * SimpleCollator could not be created earlier.
	 */
	public void sort( List toSort ) {
		if (sortingFields == null || stringCollator == null) {
			compileDependences();
		}
		Collections.sort(toSort, this);
	}

	private void compileDependences() {
		// Rejects empty criteria and any direction other than ASCEND or DESCEND, so the
		// constructor throws on bad arguments.
		if (criteria == null || criteria.length() == 0 || (direction!=ASCEND && direction!=DESCEND)) {
			throw new IllegalArgumentException("Parametros para ListSorter inválidos,nulos ou vazios.");
		}
		// Example: "str,date" yields the two sorting fields str and date; StringTokenizer skips
		// empty tokens between commas.
		StringTokenizer tok = new StringTokenizer(criteria, ",");
		int criteriaSize = tok.countTokens();
		sortingFields = new String[criteriaSize];
		for (int i = 0; i < criteriaSize; i++) {
			sortingFields[i] = tok.nextToken();
		}
		try {
			stringCollator = new SimpleCollator();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * @param nullGreater -
	 *            se valores nulos devem ser ordenados como maiores
	 */
	public void setNullGreater( boolean nullGreater ) {
		this.nullGreater = nullGreater;
	}

}
