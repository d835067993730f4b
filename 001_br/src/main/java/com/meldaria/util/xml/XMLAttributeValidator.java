/*
 * Checks that every comma-separated attribute name is present on an element with a non-empty
 * value, and throws a SAXException naming the first one that is not.
 */
package com.meldaria.util.xml;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLAttributeValidator {

	public static void validate(Attributes atts, String elementName, String attributeList)
			throws SAXException {

		// Tokens are not trimmed, so "name, value" would look up " value".
		StringTokenizer tokenizer = new StringTokenizer(attributeList, ",");
		while (tokenizer.hasMoreTokens()) {

			String attName = tokenizer.nextToken();
			String attValue = atts.getValue(attName);

			if ((attValue == null) || (attValue.length() == 0))
				throw new SAXException("O elemento '" + elementName + "' exige um atributo '"
						+ attName + "'");
		}
	}
}
