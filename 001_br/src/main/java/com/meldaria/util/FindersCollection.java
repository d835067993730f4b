/*
 * Parses an XML description of finders with SAX and keeps the result as a map from bean name to
 * FinderMap. The object is its own content and error handler: the private constructor runs the
 * whole parse, and startElement builds the map as elements arrive, holding the bean and finder
 * opened last so that nested elements attach to them. initShared parses once and stores the
 * instance in a static field. getSharedInstance returns that field, so it is null until initShared
 * has run.
 */
package com.meldaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FindersCollection extends DefaultHandler {
	/**
	 * Keyed by the bean's name attribute; a later bean with the same name replaces the earlier
	 * entry.
	 */
	private HashMap map = new HashMap();

	private FinderMap currentBean;

	private Finder currentFinder;

	private String currentBeanName;

	private static FindersCollection shared = null;

	private static String BEAN_TAG = "bean";
	private static String FINDER_TAG = "finder";
	private static String PARAM_TAG = "param";


	private FindersCollection(InputStream is) throws Exception {
		System.out.println(String.valueOf(is == null));
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// entidades externas nao sao resolvidas
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setErrorHandler(this);
		InputSource inSource = new InputSource(is);
		xmlReader.parse(inSource);
	}

	/**
	 * Only opening tags are handled, so nesting follows from order: a finder goes into the bean
	 * opened last and a param into the finder created last. Each finder must therefore come after
	 * a bean, and each param after a finder.
	 */
	public synchronized void startElement( String namespaceURI, String localName, String qName,
			Attributes atts ) throws SAXException {
		if (qName.equals(BEAN_TAG)) {
			currentBeanName = atts.getValue("name");
			currentBean = new FinderMap(currentBeanName,atts.getValue("title"));
			map.put(currentBeanName, currentBean);
		}else if(qName.equals(FINDER_TAG)){
		    Finder finder = new Finder(atts.getValue("column"),atts.getValue("description"),atts.getValue("where"));
			finder.setBeanName(currentBeanName);
			String isDefault = atts.getValue("default");
			// Only the value true, in any letter case, marks a finder as default; a missing
			// attribute leaves it non-default.
			if(isDefault!=null && isDefault.compareToIgnoreCase("true")==0){
			    finder.makeDefault();
			}
			currentBean.put(finder.getColumnName(),finder);
			currentFinder=finder;
		}else if(qName.equals(PARAM_TAG)){
	        // A missing upper attribute gives Boolean.valueOf(null), which is false.
	        FinderParam param = new FinderParam(atts.getValue("type"),atts.getValue("name"),Boolean.valueOf(atts.getValue("upper")));
        	currentFinder.addParameter(param);
	    }
	}

	public FinderMap getFinders(String name) {
		return (FinderMap)map.get(name);
	}
	
	// static methods
	public static void initShared(InputStream is) throws Exception {
		shared = new FindersCollection(is);
	}

	public static FindersCollection getSharedInstance() {
		return shared;
	}




	/**
	 * Expects the XML file path as the first argument and prints the finders of bean Parceiro,
	 * preparing the CODPARC finder with the value 123 to show the type it produces.
	 */
	public static void main( String[] args ) {
		if (args == null || args.length == 0) {
			System.out.println("falta o nome do arquivo XML");
			return;
		}
		try (InputStream is = new FileInputStream(args[0])) {
			FindersCollection.initShared(is);
			FindersCollection finders = FindersCollection.getSharedInstance();
			FinderMap c = finders.getFinders("Parceiro");
			System.out.println(c.getTitle());
			Iterator ite = c.keySet().iterator();
			while (ite.hasNext()) {
				Finder finder = c.get(ite.next());
				if(finder.getColumnName().equals("CODPARC")){
					Object[] ret = finder.prepareParameters(new String[]{"123"});
					System.out.println(ret[0].getClass().getName());
					System.out.println(ret[0]);
				}
				System.out.println(finder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
