/*
 * Checks that StringUtils.getCollectionCommaSeparated joins elements with a bare comma and no
 * spaces, adds no separator to a single element, and returns an empty string, not null, for an
 * empty collection.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class StringUtilsTest {
	
	@Test
	public void getCollectionAsCommaSeparatedListTest() {
		// Numbers of different widths, up to 1001, show that no padding or digit grouping is
		// added.
		Collection col1 = Arrays.asList(10, 20, 30, 40, 55, 99, 1001);
		Collection col2 = Arrays.asList(500);
		Collection col3 = new ArrayList();

		String expectedStr1 = "10,20,30,40,55,99,1001";
		String expectedStr2 = "500";
		String expectedStr3 = "";

		String colString1 = StringUtils.getCollectionCommaSeparated(col1);
		Assert.assertEquals(expectedStr1, colString1);
		
		String colString2 = StringUtils.getCollectionCommaSeparated(col2);
		Assert.assertEquals(expectedStr2, colString2);
		
		String colString3 = StringUtils.getCollectionCommaSeparated(col3);
		Assert.assertEquals(expectedStr3, colString3);

	}
	
	@Test
	public void getCollectionAsCommaSeparatedListComColecaoNulaTest() {
		
	}
	
}
