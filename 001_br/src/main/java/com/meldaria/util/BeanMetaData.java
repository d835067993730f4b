/*
 * Reads an XML document with SAX and builds a map from each bean element's name attribute to a
 * list of FieldInfo objects, made from the field elements that follow it. The instance is its own
 * content and error handler, and the whole parse runs inside the private constructor, so a built
 * instance is already filled. initShared parses into a static shared instance that
 * getSharedInstance returns, which stays null until initShared has succeeded. main parses a file
 * named on the command line and prints one bean's fields.
 */
package com.meldaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BeanMetaData extends DefaultHandler {

	/**
	 * Maps a bean name to its ArrayList of FieldInfo; a repeated bean name replaces the earlier
	 * list.
	 */
	private HashMap map = new HashMap();
	/**
	 * The list of the last bean element opened; field elements are added here because nesting is
	 * not tracked.
	 */
	private ArrayList currentBean;
	private String currentBeanName;
	
	private static BeanMetaData shared = null;
	
	private static String BEAN_TAG = "bean";
	private static String FIELD_TAG = "field"; 
		
	private BeanMetaData(InputStream source) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Impede a resolução de entidades externas no XML
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is parser-specific; a factory that does not recognise it makes
		// setFeature throw, and construction fails.
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(this);
        xmlReader.setErrorHandler(this);
        InputSource inSource = new InputSource(source);
        xmlReader.parse(inSource);
	}
	
	@Override
	public synchronized void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		// Matches on qName, the raw tag text, so a prefixed tag such as x:bean is not recognised.
		if (qName.equals(BEAN_TAG)) {
			currentBean = new ArrayList();
			map.put(atts.getValue("name"), currentBean);
		}
		else if (qName.equals(FIELD_TAG)) {
			// getValue returns null for an absent attribute, and that null is stored as is.
			FieldInfo field = new FieldInfo(
					atts.getValue("name"), 
					atts.getValue("label"),
					atts.getValue("type"),
					atts.getValue("mask"),
					atts.getValue("formvariable"),
					atts.getValue("attribimg"),
					atts.getValue("attribtd")
					);
			currentBean.add(field);
		}
		
	}

	public Collection getFields(String beanName)	{
		// Returns the live list, or null for a bean name that was never parsed.
		return (Collection)map.get(beanName);
	}

	public static void initShared(InputStream in) throws Exception {
		shared = new BeanMetaData(in);
	}
	
	public static BeanMetaData getSharedInstance() {
		return shared;
	}

	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("falta o nome do arquivo XML");
			return;
		}

		try {
			InputStream in = new FileInputStream(args[0]);
			try {
				BeanMetaData.initShared(in);
			} finally {
				in.close();
			}
			BeanMetaData instance = BeanMetaData.getSharedInstance();
			Collection c = instance.getFields("Parceiro");
			Iterator ite = c.iterator();
			while (ite.hasNext()) {
				FieldInfo field = (FieldInfo) ite.next();
				System.out.println(field);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
