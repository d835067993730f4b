/*
 * Builds and reads JDOM element trees. Helpers append child elements, attributes and CDATA taken
 * from plain values, result-set rows or object fields. Other helpers read attributes and child
 * text back as strings, BigDecimal, Boolean, Timestamp or enum values, and parse or serialize
 * whole documents. buildXMLFromResultSet walks a cursor and lets a caller-supplied RowBuilder
 * filter, reformat, total and extend each row, while ChildIterator receives matching children one
 * at a time. SimpleXPath splits a slash-separated path into tokens and searches child elements
 * recursively, for either the first hit or all hits. Dates written out use the pattern dd/MM/yyyy
 * HH:mm:ss, and string conversions default to ISO-8859-1.
 */
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Holds only static helpers; each method creates its own formatter, builder or outputter, so calls
 * share no state.
 */
public class XMLUtils {

	public static void addAttributeElement(Element elem, String name, Object value) {

		// A null value yields an attribute with empty text, so the attribute is present after the
		// call either way.
		elem.setAttribute(name, (value != null) ? value.toString() : "");

	}

	public static void addAttributeElement(Element elem, String name, ResultSet rs) throws Exception {
		// Reads the column by its label through getObject, so the attribute text is whatever
		// toString gives for the driver's object, with no date formatting.
		Object value = rs.getObject(name);

		addAttributeElement(elem, name, value);

	}

	public static void addContentElement(Element parent, String name, ResultSet rs) throws Exception {
		Object value = rs.getObject(name);

		addContentElement(parent, name, value);
	}

	public static void addContentElement(Element parent, String name, Object value) {

		addContentElement(parent, name, value, null, null);

	}

	public static void addContentElement(Element parent, String name, Object value, Namespace namespace)
			throws Exception {

		addContentElement(parent, name, value, null, namespace);

	}

	public static void addContentElement(Element parent, String name, Object value, Attribute[] attributes)
			throws Exception {

		addContentElement(parent, name, value, attributes, null);

	}

	public static void addContentElement(Element parent, String name, Object value, Attribute[] attributes,
			Namespace namespace) {

		// Every addContentElement overload ends here. The element is filled before it is attached,
		// and a null value becomes empty text rather than being left out.
		Element content = new Element(name);

		if (namespace != null) {
			content.setNamespace(namespace);
		}

		content.setText((value != null) ? value.toString() : "");

		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				// JDOM replaces an attribute of the same name and namespace, so a later entry in
				// the array overrides an earlier one.
				content.setAttribute(attributes[i]);
			}
		}

		parent.addContent(content);

	}

	/**
	 * Cria um elemento novo que tem como conteúdo ser um CDATA.
	 * 
	 * @param name  - Nome do elemento
	 * @param value - Valor que será encapsulado pelo CDATA.
	 * 
	 * @return Elemento que acabou de ser criado.
	 */
	public static Element buildCDATAElement(String name, String value) {
		// Wraps the value unchanged in one CDATA section; the element is returned unattached, so
		// the caller decides where it goes.
		Element content = new Element(name);
		content.addContent(new CDATA(value));
		return content;
	}

	public static void addFormatedContentElement(Element parent, String name, Object value, boolean useCDATA)
			throws Exception {

		// Converts the value to text before the output kind is chosen; a null value stays null
		// here.
		String valueAsString = null;

		if (value != null) {
			if (value instanceof Timestamp) {
				// A fresh SimpleDateFormat per call means no formatter instance is shared between
				// threads.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				valueAsString = df.format(value);
			} else if (value instanceof char[]) {
				// Passed through String.valueOf(Object), a char[] would print as an array
				// reference; here its characters are used.
				valueAsString = new String((char[]) value);
			} else {
				valueAsString = String.valueOf(value);
			}
		}

		if (useCDATA) {
			// valueAsString has the static type String, so this binds to the String overload of
			// addCDATAContentElement. Binding to the Object overload would call back into this
			// method without end.
			addCDATAContentElement(parent, name, valueAsString);
		} else {
			// A null value reaches here and is written as an element with empty text.
			addContentElement(parent, name, valueAsString);
		}

	}

	/**
	 * Cria um novo elemento com um CDATA como conteúdo do elemento.
	 * 
	 * @param parent - Elemento no qual o novo elemento será adicionado.
	 * @param name   - Nome do novo elemento.
	 * @param value  - Conteúdo do novo elemento
	 */
	public static void addCDATAContentElement(Element parent, String name, Object value) throws Exception {
		// Only arguments whose static type is not String reach this overload, so Timestamps and
		// char arrays get formatted before being wrapped in CDATA.
		addFormatedContentElement(parent, name, value, true);
	}

	/**
	 * Cria um novo elemento com um CDATA como conteúdo do elemento.
	 * 
	 * @param parent - Elemento no qual o novo elemento será adicionado.
	 * @param name   - Nome do novo elemento.
	 * @param value  - Conteúdo do novo elemento
	 */
	public static void addCDATAContentElement(Element parent, String name, String value) {
		parent.addContent(buildCDATAElement(name, value));
	}

	public static Document buildDocumentFromStream(InputStream is) throws Exception {
		SAXBuilder saxBuilder = new SAXBuilder();
		// Entidades externas desabilitadas
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Document doc = saxBuilder.build(is);
		// The stream is closed only after a successful build; if build throws, closing is left to
		// the caller.
		is.close();
		return doc;
	}

	public static Document buildDocumentFromString(String source) throws Exception {
		// Parses from a character reader, so the text is read as characters and not decoded
		// through any encoding named in its XML declaration.
		InputSource is = new InputSource(new StringReader(source));
		SAXBuilder saxBuilder = new SAXBuilder();
		// Entidades externas desabilitadas
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		return saxBuilder.build(is);
	}

	public static Element buildXMLElementFromObject(Object obj, String rootName, Map elementNameByObjProperty)
			throws Exception {
		Class clazz = obj.getClass();
		// getDeclaredFields returns only fields declared on the object's own class, static ones
		// included and inherited ones excluded; setAccessible lets private fields be read.
		Field[] fields = clazz.getDeclaredFields();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Element rootElem = new Element(rootName);
		for (int i = 0; i < fields.length; i++) {
			fields[i].setAccessible(true);
			Element fieldElem = null;
			// The element name is the mapped name when the map has a non-null entry for the field
			// name, otherwise the upper-cased field name; for example, field valorTotal with no
			// map gives VALORTOTAL.
			if ((elementNameByObjProperty != null) && (elementNameByObjProperty.get(fields[i].getName()) != null)) {
				fieldElem = new Element((String) elementNameByObjProperty.get(fields[i].getName()));
			} else {
				fieldElem = new Element(fields[i].getName().toUpperCase());
			}
			Object value = fields[i].get(obj);

			// A null field leaves an empty element, so each declared field produces one child, in
			// the order getDeclaredFields returns them.
			if (value != null) {

				// The test uses the declared type, so a field typed Object that holds a Date is
				// written with toString rather than with the pattern.
				if (Date.class.isAssignableFrom(fields[i].getType())) {
					fieldElem.setText(sdf.format(value));
				} else {
					fieldElem.setText(value.toString());
				}
			}

			rootElem.addContent(fieldElem);
		}

		return rootElem;
	}

	public static Element buildXMLElementFromObject(Object obj, String rootName) throws Exception {
		return buildXMLElementFromObject(obj, rootName, null);
	}

	/**
	 * Each row becomes one childName element under a new parentName element, with one child per
	 * supported column, named by its upper-cased label. The cursor is moved to its end and not
	 * closed. Sum columns are totaled across all rows and written as attributes on the parent
	 * after the loop.
	 */
	public static Element buildXMLFromResultSet(String parentName, String childName, ResultSet rset,
			RowBuilder rowBuilder) throws Exception {
		ResultSetMetaData rsmd = rset.getMetaData();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Map<String,BigDecimal> sum = null;
		// Totals are keyed by upper-cased names to match the upper-cased labels below. For
		// example, getSumColumns returning {"valor"} gives the key VALOR, and after rows holding
		// 10.50 and 4.25 the parent gets totVALOR="14.75".
		if (rowBuilder != null && rowBuilder.getSumColumns() != null) {
			sum = new HashMap<String, BigDecimal>();
			for (String sumColName : rowBuilder.getSumColumns()) {
				sum.put(sumColName.toUpperCase(), BigDecimal.ZERO);
			}
		}

		Element parentElem = new Element(parentName);

		while (rset.next()) {
			Element childElem = new Element(childName);

			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				String col = rsmd.getColumnLabel(i).toUpperCase();
				// The Java class the driver reports for the column decides how it is read: any
				// Number subclass as BigDecimal, any java.util.Date subclass such as java.sql.Date
				// as Timestamp, and String as text.
				Class<?> type = Class.forName(rsmd.getColumnClassName(i));

				Object value = null;
				if (Number.class.isAssignableFrom(type)) {
					value = rset.getBigDecimal(i);
					// Summing happens before acceptColumn is consulted, so a column is totaled
					// even when the RowBuilder hides it from the row. The amount added is the raw
					// BigDecimal passed through BigDecimalUtil.getValueOrZero, before formatColumn
					// runs.
					if (sum != null && sum.containsKey(col)) {
						sum.put(col, sum.get(col).add(BigDecimalUtil.getValueOrZero((BigDecimal) value)));
					}
				} else if (Date.class.isAssignableFrom(type)) {
					value = rset.getTimestamp(i);
				} else if (String.class.isAssignableFrom(type)) {
					value = rset.getString(i);
				} else {
					// Columns of any other class, such as Boolean or byte arrays, are skipped with
					// no element at all.
					continue;
				}

				if ((rowBuilder != null) && (rowBuilder.acceptColumn(col))) {
					// formatColumn sees only accepted columns and may return a different type; a
					// Timestamp it leaves unchanged is still formatted below with the dd/MM/yyyy
					// HH:mm:ss pattern.
					value = rowBuilder.formatColumn(value, col);
				}

				if ((rowBuilder == null) || (rowBuilder.acceptColumn(col))) {

					if (value instanceof Timestamp && value != null) {
						addContentElement(childElem, col, sdf.format(value));
					} else {
						// A null column value ends up as an empty element through
						// addContentElement.
						addContentElement(childElem, col, value);
					}

				}
			}
			if (rowBuilder != null) {
				// Runs after the row's regular columns while the cursor is still on that row, so
				// calculated elements follow those columns in the row element.
				rowBuilder.addCalculatedColumns(childElem, rset);
			}

			parentElem.addContent(childElem);
		}
		
		if(sum != null) {
			// HashMap iteration order applies, so the tot attributes come out in no fixed order.
			for (Map.Entry<String,BigDecimal> entry: sum.entrySet()) {
				addAttributeElement(parentElem, "tot"+entry.getKey(), entry.getValue());
			}
		}

		return parentElem;
	}

	public static Element buildXMLFromResultSet(String parentName, String childName, ResultSet rset) throws Exception {
		return buildXMLFromResultSet(parentName, childName, rset, null);
	}

	public static void cleanDocument(Document doc) throws Exception {
		// Starts at the root element, so top-level comments or processing instructions of the
		// document are left as they are.
		cleanElement(doc.getRootElement());
	}

	@SuppressWarnings("rawtypes")
	public static void cleanElement(Element el) throws Exception {
		// Removal applies only to elements that have element children. There, every non-element
		// node (whitespace, text, comments, CDATA) is dropped and each child element is handled
		// the same way, while an element with no element children keeps its text. For example, a
		// containing b with x and surrounding whitespace becomes a with only b, and b keeps x.
		List children = el.getChildren();

		if (children.size() > 0) {
			List content = el.getContent();

			Iterator ite = content.iterator();
			while (ite.hasNext()) {
				Content c = (Content) ite.next();
				if (c instanceof Element) {
					cleanElement((Element) c);
				} else {
					// Removing through the iterator of the live content list detaches the node
					// without breaking the iteration.
					ite.remove();
				}
			}
		}
	}

	public static String documentToString(Document doc) throws Exception {
		return documentToString(doc, "ISO-8859-1");
	}

	public static String documentToString(Document doc, String charset) throws Exception {
		// The document is encoded with the given charset, which is also written into the XML
		// declaration, and decoded back with the same charset, so the returned text and its
		// declaration agree.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
		writeToStream(doc, bout, charset);
		return bout.toString(charset);
	}

	public static String elementToString(Element element) throws Exception {
		return elementToString(element, "ISO-8859-1");
	}

	public static String elementToString(Element element, String charset) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
		writeToStream(element, bout, charset);
		return bout.toString(charset);
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String attName) {
		Attribute att = elem.getAttribute(attName);

		BigDecimal result = null;
		if (att != null) {
			// An absent attribute, or one whose value StringUtils.getEmptyAsNull maps to null,
			// yields null; anything else must parse through StringUtils.convertToBigDecimal.
			String valueAsString = StringUtils.getEmptyAsNull(att.getValue());
			if (valueAsString != null) {
				try {
					result = StringUtils.convertToBigDecimal(valueAsString);
				} catch (NumberFormatException e) {
					// The parse error is rethrown as IllegalArgumentException naming the
					// attribute, with the original NumberFormatException kept as the cause.
					IllegalArgumentException erro = new IllegalArgumentException(
							"Atributo '" + attName + "' não é um número válido!");
					erro.initCause(e);
					throw erro;
				}
			}
		}

		return result;
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem, String attName) {
		// Passes the result, null included, through BigDecimalUtil.getValueOrZero.
		return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(elem, attName));
	}

	public static boolean getAttributeAsBoolean(Element elem, String attName) {
		Attribute att = elem.getAttribute(attName);

		// A missing attribute is false. Boolean.parseBoolean gives true only for "true" in any
		// letter case, so "1", "yes" or " true" with a leading space are all false.
		if (att == null) {
			return false;
		}
		return Boolean.parseBoolean(att.getValue());
	}

	/**
	 * Retorna o atributo requerido como String. Sempre será eliminado os espaços
	 * iniciais e finais.
	 */
	public static String getAttributeAsString(Element elem, String attName) {
		return getAttributeAsString(elem, attName, false);
	}

	public static String getAttributeAsString(Element elem, String attName, boolean asIs) {
		Attribute att = elem.getAttribute(attName);

		String result = null;
		if (att != null) {
			result = att.getValue();
			if (!asIs) {
				// Unless asIs is set, the value is trimmed and a blank value becomes null: "  abc
				// " gives "abc" and "   " gives null, while asIs returns both unchanged.
				result = (result != null && result.trim().length() != 0) ? result.trim() : null;
			}
		}

		return result;
	}

	public static Timestamp getAttributeAsTimestamp(Element elem, String attName) {
		Attribute att = elem.getAttribute(attName);

		Timestamp result = null;
		if (att != null) {
			String valueAsString = StringUtils.getEmptyAsNull(att.getValue());
			if (valueAsString != null) {
				// Which text formats are accepted is decided by TimeUtils.buildTimestamp.
				result = TimeUtils.buildTimestamp(valueAsString);
			}
		}

		return result;
	}

	public static <T extends Enum<T>> T getAttributeAsEnum(Element elem, String attName, Class<T> enumType) {
		Attribute att = elem.getAttribute(attName);

		T result = null;
		if (att != null) {
			String valueAsString = StringUtils.getEmptyAsNull(att.getValue());
			if (valueAsString != null) {
				// Enum.valueOf needs the exact constant name, case and spacing included, and
				// throws IllegalArgumentException for any other text.
				result = Enum.valueOf(enumType, valueAsString);
			}
		}

		return result;
	}

	public static BigDecimal getContentAsBigDecimal(Element sourceElement) {
		if (sourceElement == null) {
			return null;
		}

		// A null element, or text that StringUtils.getEmptyAsNull maps to null, gives null. Other
		// text is converted, and a bad number becomes an IllegalArgumentException naming the
		// element.
		String strContent = sourceElement.getText();
		if (StringUtils.getEmptyAsNull(strContent) == null) {
			return null;
		}

		try {
			return StringUtils.convertToBigDecimal(strContent);
		} catch (NumberFormatException e) {
			IllegalArgumentException erro = new IllegalArgumentException(
					"Elemento '" + sourceElement.getName() + "' não é um número válido!");
			erro.initCause(e);
			throw erro;
		}
	}

	public static Boolean getContentAsBoolean(Element sourceElement) {
		// An absent element or empty text gives FALSE rather than null, so callers can unbox the
		// result directly; otherwise Boolean.valueOf is true only for "true" in any letter case.
		if (sourceElement == null) {
			return Boolean.FALSE;
		}

		String strContent = sourceElement.getText();
		if (StringUtils.getEmptyAsNull(strContent) == null) {
			return Boolean.FALSE;
		}

		return Boolean.valueOf(strContent);
	}

	public static String getContentAsString(Element sourceElement) {
		if (sourceElement == null) {
			return null;
		}

		// The text is returned as stored, surrounding whitespace included.
		return sourceElement.getText();
	}

	public static Timestamp getContentAsTimeStamp(Element sourceElement) {
		// There is no null check on the element here; the callers in this class check it before
		// calling.
		String strContent = sourceElement.getText();
		if (StringUtils.getEmptyAsNull(strContent) == null) {
			return null;
		}
		return TimeUtils.buildTimestamp(strContent);
	}

	public static <T extends Enum<T>> T getContentAsEnum(Element sourceElement, Class<T> enumType) {
		String strContent = sourceElement.getText();
		if (StringUtils.getEmptyAsNull(strContent) == null) {
			return null;
		}
		return Enum.valueOf(enumType, strContent);
	}

	public static BigDecimal getContentChildAsBigDecimal(Element source, String elementName) {
		if (source != null) {
			// getChild matches a direct child by name with no namespace; a null source or a
			// missing child gives null.
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getContentAsBigDecimal(elementChild);
			}
		}

		return null;
	}

	public static Boolean getContentChildAsBoolean(Element source, String elementName) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getContentAsBoolean(elementChild);
			}
		}

		// A missing source or child also reads as FALSE.
		return Boolean.FALSE;
	}

	public static String getContentChildAsString(Element source, String elementName) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				String value = getContentAsString(elementChild);

				// Only exactly empty text becomes null; whitespace-only text is returned as it is.
				return (value != null && value.length() == 0) ? null : value;
			}
		}

		return null;
	}

	public static Timestamp getContentChildAsTimeStamp(Element source, String elementName) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getContentAsTimeStamp(elementChild);
			}
		}

		return null;
	}

	public static <T extends Enum<T>> T getContentChildAsEnum(Element source, String elementName, Class<T> enumType) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getContentAsEnum(elementChild, enumType);
			}
		}

		return null;
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String attName) throws Exception {
		BigDecimal attValue = getAttributeAsBigDecimal(elem, attName);

		if (attValue == null) {
			// An absent attribute and a blank one end with the same message; a malformed number
			// fails earlier, inside getAttributeAsBigDecimal, with its own message.
			throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
		}
		return attValue;
	}

	public static String getRequiredAttributeAsString(Element elem, String attName) throws Exception {
		// getAttributeAsString already trims and maps blank values to null, so "   " is rejected
		// here.
		String attValue = StringUtils.getEmptyAsNull(getAttributeAsString(elem, attName));

		if (attValue == null) {
			throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
		}
		return attValue;
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String attName) throws Exception {
		Timestamp attValue = getAttributeAsTimestamp(elem, attName);

		if (attValue == null) {
			throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
		}
		return attValue;
	}

	public static <T extends Enum<T>> T getRequiredAttributeAsEnum(Element elem, String attName, Class<T> enumType) {
		T attValue = getAttributeAsEnum(elem, attName, enumType);

		if (attValue == null) {
			throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
		}
		return attValue;
	}

	public static Element getChild(Element source, String elementName, String nameSpace) throws Exception {

		Element returnedElement = null;

		if (source != null) {
			if (nameSpace == null) {
				returnedElement = source.getChild(elementName);
			} else {
				// The prefix is resolved against the namespaces in scope on source, so nameSpace
				// is a prefix, not a URI.
				returnedElement = source.getChild(elementName, source.getNamespace(nameSpace));
			}

		}

		return returnedElement;
	}

	public static Element getChild(Element source, String elementName) throws Exception {
		return getChild(source, elementName, null);
	}

	/**
	 * Retorna um "child" requerido, e dispara exceção caso ele não exista no XML.
	 * <br>
	 * <br>
	 * <strong>IMPORTANTE:</strong> O parâmetro "child" deve ser <strong>DIRETO</strong>, ou seja, não cria-se um "path" com os elementos
	 * separados por "/".
	 * @param source
	 * @param elementName - O nome direto do elemento a ser buscado.
	 * @param nameSpace
	 * @return O elemento requerido.
	 * @throws Exception
	 */
	public static Element getRequiredChild(Element source, String elementName, String nameSpace) throws Exception {
		// Unlike getChild, this requires source to be non-null; the lookup is the same, and a
		// missing child throws IllegalArgumentException.
		Element returnedElement = null;

		if (nameSpace == null) {
			returnedElement = source.getChild(elementName);
		} else {
			returnedElement = source.getChild(elementName, source.getNamespace(nameSpace));
		}

		if (returnedElement == null) {
			throw new IllegalArgumentException("Erro interno: Informe o elemento '" + elementName + "'.");
		}

		return returnedElement;
	}

	public static Element getRequiredChild(Element source, String elementName) throws Exception {
		return getRequiredChild(source, elementName, null);
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element sourceElement) {
		if (sourceElement == null) {
			throw new IllegalArgumentException("É necessário informar o sourceElement.");
		}

		// Blank content also surfaces here as the content-required error, because
		// getContentAsBigDecimal returns null for blank text.
		BigDecimal value = getContentAsBigDecimal(sourceElement);

		if (value == null) {
			throw new IllegalArgumentException(
					"É necessário informar o conteúdo do elemento '" + sourceElement.getName() + "'.");
		}

		return value;
	}

	public static String getRequiredContentAsString(Element sourceElement) {
		if (sourceElement == null) {
			throw new IllegalArgumentException("É necessário informar o sourceElement.");
		}

		String value = getContentAsString(sourceElement);

		// No blank check is made here, unlike the BigDecimal and Timestamp variants, whose readers
		// go through StringUtils.getEmptyAsNull.
		if (value == null) {
			throw new IllegalArgumentException(
					"É necessário informar o conteúdo do elemento '" + sourceElement.getName() + "'.");
		}

		return value;
	}

	public static Timestamp getRequiredContentAsTimestamp(Element sourceElement) {
		if (sourceElement == null) {
			throw new IllegalArgumentException("É necessário informar o sourceElement.");
		}

		Timestamp value = getContentAsTimeStamp(sourceElement);

		if (value == null) {
			throw new IllegalArgumentException(
					"É necessário informar o conteúdo do elemento '" + sourceElement.getName() + "'.");
		}

		return value;
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element source, String elementName) {
		if (source != null) {
			// Required applies only to the child's content: a null source or a missing child
			// returns null, while a present child with blank content throws.
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getRequiredContentAsBigDecimal(elementChild);
			}
		}

		return null;
	}

	public static String getRequiredContentChildAsString(Element source, String elementName) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getRequiredContentAsString(elementChild);
			}
		}

		return null;
	}

	public static Timestamp getRequiredContentChildAsTimeStamp(Element source, String elementName) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				return getRequiredContentAsTimestamp(elementChild);
			}
		}

		return null;
	}

	public static String getStringOrEmpty(Object obj) {
		return (obj != null) ? obj.toString() : "";
	}

	/**
	 * Itera nos elementos "children" da "base", e cada vez que encontrar um "child"
	 * com o nome desejado, executa o método apropriado do "ChildIterator".
	 * 
	 * @param childName - nome do elemento filho que será buscado.
	 * @param base      - elemento base, exemplo:
	 * 
	 *                  <pre>
	 * &lt;faturas&gt;
	 *    &lt;fatura&gt;
	 *       &lt;codigo&gt;100&lt;/codigo&gt;
	 *       &lt;itens&gt;
	 *          &lt;item&gt;
	 *             &lt;qtde&gt;15&lt;/qtde&gt;
	 *             &lt;preco&gt;20,00&lt;/preco&gt;
	 *          &lt;/item&gt;
	 *       &lt;/itens&gt;
	 *    &lt;/fatura&gt;
	 *    &lt;fatura&gt;
	 *       &lt;codigo&gt;200&lt;/codigo&gt;
	 *       &lt;itens&gt;
	 *          &lt;item&gt;
	 *             &lt;qtde&gt;7&lt;/qtde&gt;
	 *             &lt;preco&gt;100,00&lt;/preco&gt;
	 *          &lt;/item&gt;
	 *          &lt;item&gt;
	 *             &lt;qtde&gt;3&lt;/qtde&gt;
	 *             &lt;preco&gt;5,00&lt;/preco&gt;
	 *       &lt;/itens&gt;
	 *    &lt;/fatura&gt;
	 * &lt;/faturas&gt;
	 * </pre>
	 * 
	 *                  Supondo que a base é o elemento "faturas", e o childName é
	 *                  "fatura", então o método será invocado 2 vezes, uma para
	 *                  cada elemento "filho" que satisfaz o "childName".
	 * @param cite      objeto que receberá o evento do método.
	 */
	public static void iterateOnChildren(String childName, Element base, ChildIterator cite) throws Exception {
		// Visits direct children only, matched by local name regardless of namespace. With the
		// sample above, the callback runs for each fatura but never for the nested item elements.
		// An exception thrown by the callback stops the walk and propagates.
		Iterator ite = base.getChildren().iterator();

		while (ite.hasNext()) {
			Element child = (Element) ite.next();

			if (child.getName().equals(childName)) {
				cite.nextChild(child);
			}
		}
	}

	public static void printFromDebug(Element el) {
		// Uses default XMLOutputter settings; an IOException is printed, not thrown.
		XMLOutputter xout = new XMLOutputter();
		try {
			xout.output(el, System.out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	public static Element removeChildIgnoringNameSpace(Element base, String childName) {

		// Removes only the first direct child with that local name, through the iterator of the
		// live children list, and returns it; returns null when none matches.
		Iterator ite = base.getChildren().iterator();

		while (ite.hasNext()) {
			Element child = (Element) ite.next();

			if (child.getName().equals(childName)) {
				ite.remove();
				return child;
			}
		}

		return null;
	}

	public static void setAttibuteIfNotEmpty(Element elem, String name, String value) {
		// Null or "" leaves the element untouched, so any earlier attribute of that name stays; a
		// whitespace-only value is still set.
		if ((value == null) || ("".equals(value))) {
			return;
		} else {
			setAttibuteValue(elem, name, value);
		}
	}

	public static void setAttibuteValue(Element elem, String name, Object value) {
		elem.setAttribute(name, (value != null) ? value.toString() : "");
	}

	public static void setText(Element elem, Object value) {

		elem.setText((value == null) ? "" : value.toString());

	}

	public static void writeToStream(Document doc, OutputStream out) throws Exception {
		writeToStream(doc, out, "ISO-8859-1");
	}

	public static void writeToStream(Document doc, OutputStream out, String charset) throws Exception {

		XMLOutputter outter = new XMLOutputter();
		// The raw format adds no indentation or line breaks; the stream is flushed but left open
		// for the caller to close.
		Format format = Format.getRawFormat();
		format.setEncoding(charset);
		outter.setFormat(format);

		outter.output(doc, out);
		out.flush();
	}

	public static String getXMLString(Element element, String encode) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Behaves like elementToString with the given encoding, starting from a default-sized
		// buffer.
		writeToStream(element, out, encode);
		return out.toString(encode);
	}

	public static void writeToStream(Element element, OutputStream out) throws Exception {
		writeToStream(element, out, "ISO-8859-1");
	}

	public static void writeToStream(Element element, OutputStream out, String charset) throws Exception {

		XMLOutputter outter = new XMLOutputter();
		Format format = Format.getRawFormat();
		format.setEncoding(charset);
		outter.setFormat(format);

		outter.output(element, out);
		out.flush();
	}

	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element root, String elementName) {
		Collection<Element> children = root.getChildren(elementName);
		Collection<BigDecimal> bigDecimalColl = new ArrayList<BigDecimal>();
		for (Element child : children) {
			String text = child.getText();
			try {
				// new BigDecimal accepts only plain decimal syntax with a dot, so text such as
				// "20,00" or text with surrounding spaces is silently skipped; the values kept
				// follow the children's order.
				BigDecimal numero = new BigDecimal(text);
				bigDecimalColl.add(numero);
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return bigDecimalColl;
	}

	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element root, String elementName,
			String attributeName) {
		Collection<Element> children = root.getChildren(elementName);
		Collection<BigDecimal> bigDecimalColl = new ArrayList<BigDecimal>();
		for (Element child : children) {
			// Children without the attribute are skipped, like values that cannot be parsed.
			String text = child.getAttributeValue(attributeName);
			if (text == null) {
				continue;
			}
			try {
				BigDecimal numero = new BigDecimal(text);
				bigDecimalColl.add(numero);
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return bigDecimalColl;
	}

	/**
	 * Callback for iterateOnChildren, invoked once per matching direct child in document order.
	 */
	public interface ChildIterator {
		void nextChild(Element paramElement) throws Exception;
	}

	/**
	 * Hooks for buildXMLFromResultSet. getSumColumns is read once before the first row.
	 * acceptColumn and formatColumn receive upper-cased column labels, and formatColumn also gets
	 * a BigDecimal, Timestamp or String value. addCalculatedColumns runs once per row after the
	 * regular columns.
	 */
	public interface RowBuilder {
		String[] getSumColumns();

		boolean acceptColumn(String paramString);

		Object formatColumn(Object paramObject, String paramString);

		void addCalculatedColumns(Element paramElement, ResultSet paramResultSet) throws Exception;
	}

	/**
	 * Holds the parsed path and the mode of the current search. Each select call sets singleNode
	 * just before search reads it, so interleaved searches on one instance would see each other's
	 * mode.
	 */
	public static class SimpleXPath {
		List tokens;

		boolean singleNode;

		/**
		 * Index of the final token; a match on it ends the descent.
		 */
		int lastToken;

		XMLUtils.SimpleXPath.Filter filter;

		public static SimpleXPath build(String path) {
			return build(path, null);
		}

		public static SimpleXPath build(String path, XMLUtils.SimpleXPath.Filter filter) {
			SimpleXPath xp = new SimpleXPath();

			xp.filter = filter;
			xp.tokens = new ArrayList();
			// "." segments are ignored, and an empty segment, from a leading or doubled slash,
			// lets the next name match at any depth. For example, "faturas//item" gives faturas
			// (direct) then item (any level), and "/fatura" gives fatura at any level.
			String[] v = path.split("/");
			boolean nextIsAnyLevel = false;

			for (int i = 0; i < v.length; i++) {
				String token = v[i].trim();

				if (!token.equals(".")) {
					if (token.length() == 0) {
						nextIsAnyLevel = true;
					} else {
						XPathToken tk = new XPathToken();

						tk.anyLevel = nextIsAnyLevel;
						tk.name = token;
						nextIsAnyLevel = false;
						xp.tokens.add(tk);
					}
				}
			}
			xp.lastToken = (xp.tokens.size() - 1);
			return xp;
		}

		public static String getNodeText(Element base, String xPath) {
			return getNodeText(base, xPath, null);
		}

		public static String getNodeText(Element base, String xPath, String defValue) {
			SimpleXPath xp = build(xPath);
			Element e = xp.selectSingleNode(base);
			// Returns the trimmed text of the first match, or defValue when nothing matches.
			return (e == null) ? defValue : e.getTextTrim();
		}

		public Element selectSingleNode(Element base) {
			this.singleNode = true;
			return (Element) search(base, 0);
		}

		public Collection<Element> selectNodes(Element base) {
			this.singleNode = false;
			return (Collection<Element>) search(base, 0);
		}

		public static Collection<Element> selectNodes(Element base, String xPath) {
			SimpleXPath xp = build(xPath);
			return xp.selectNodes(base);
		}

		public static Collection<Element> selectNodes(Element base, String xPath, XMLUtils.SimpleXPath.Filter filter) {
			SimpleXPath xp = build(xPath, filter);
			return xp.selectNodes(base);
		}

		public static Element selectSingleNode(Element base, String xPath) {
			SimpleXPath xp = build(xPath);
			return xp.selectSingleNode(base);
		}

		public static Element selectSingleNode(Element base, String xPath, XMLUtils.SimpleXPath.Filter filter) {
			SimpleXPath xp = build(xPath, filter);
			return xp.selectSingleNode(base);
		}

		/**
		 * Matches the current token against the direct children of base, by local name or by "*",
		 * and only where the filter accepts the child. The filter is applied at every step, so it
		 * must accept intermediate elements too. A match on the last token is a result; otherwise
		 * the search goes on inside it with the next token.
		 */
		private Object search(Element base, int currentToken) {
			XPathToken curToken = (XPathToken) this.tokens.get(currentToken);

			List children = base.getChildren();
			List<Element> selectedNodes = null;

			if (!this.singleNode) {
				selectedNodes = new ArrayList();
			}

			Iterator ite = children.iterator();

			while (ite.hasNext()) {
				Element child = (Element) ite.next();

				if (((curToken.name.equals("*")) || (curToken.name.equals(child.getName())))
						&& ((this.filter == null) || (this.filter.accept(child)))) {
					int nextToken = currentToken + 1;

					if (nextToken > this.lastToken) {
						if (this.singleNode) {
							return child;
						}

						selectedNodes.add(child);
					} else {
						Object result = search(child, nextToken);

						if (result != null) {
							if (this.singleNode) {
								return result;
							}

							selectedNodes.addAll((Collection) result);
						}
					}
				}
			}

			// For an any-level token, the same token is tried again inside every child, so direct
			// matches come before deeper ones; in single-node mode the first hit found this way is
			// returned.
			if (curToken.anyLevel) {
				ite = children.iterator();

				while (ite.hasNext()) {
					Element child = (Element) ite.next();

					Object result = search(child, currentToken);

					if (result != null) {
						if (this.singleNode) {
							return result;
						}

						selectedNodes.addAll((Collection) result);
					}
				}

			}

			// Single-node mode returns null when nothing matched; list mode returns a possibly
			// empty list.
			if (this.singleNode) {
				return null;
			}
			return selectedNodes;
		}

		/**
		 * Consulted for every candidate element at each step of the path, not only for the final
		 * match.
		 */
		public static abstract interface Filter {
			public abstract boolean accept(Element paramElement);
		}
	}

	private static class XPathToken {
		/**
		 * A local element name, or "*" to match any name.
		 */
		String name;

		/**
		 * True when the name may match at any depth below the previous step.
		 */
		boolean anyLevel;
	}

	/**
	 * Altera o namespace de todos os elementos dentro do xml desejado, exceto dos elementos utilizados para assinatura 
	 */
	@SuppressWarnings("unchecked")
	public static void setNamespaceRecursively(Element rootElement, Namespace namespace) {
		List<Element> children = rootElement.getChildren();
		// An element whose local name is Signature, together with its whole subtree, keeps its
		// namespace.
		if ("Signature".equals(rootElement.getName())) {
			return;
		}
		for (Element child : children) {
			setNamespaceRecursively(child, namespace);
		}

		// Children are changed before the element itself.
		rootElement.setNamespace(namespace);
	}
}
