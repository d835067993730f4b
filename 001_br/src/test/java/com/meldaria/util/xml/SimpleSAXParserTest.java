package com.meldaria.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimpleSAXParserTest {

	public static class Menu extends AbstractXMLElement {
		String id;

		public String getIdentifier() {
			return id;
		}

		public boolean isUnique() {
			return true;
		}

		public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
			XMLAttributeValidator.validate(atts, "menu", "id");
			id = atts.getValue("id");
		}
	}

	private SimpleSAXParser parse(String xml) throws Exception {
		SimpleSAXParser parser = new SimpleSAXParser();
		parser.registryXMLElementClass("menu", Menu.class, true);
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return parser;
	}

	@Test
	public void montaAArvore() throws Exception {
		AbstractXMLElement root = parse("<menu id=\"raiz\"><menu id=\"cad\"><property name=\"ordem\" value=\"1\"/>"
				+ "<menu id=\"par\">\n  Parceiros \n</menu></menu></menu>").getRoot();
		AbstractXMLElement par = root.searchByElement("menu", "cad.par");
		assertEquals("Parceiros", par.getContent());
		assertEquals("1", par.getParent().getProperty("ordem"));
	}

	@Test
	public void rejeitaIdRepetidoFaltaDeIdEElementoDesconhecido() throws Exception {
		String[] invalidos = { "<menu id=\"r\"><menu id=\"a\"/><menu id=\"a\"/></menu>", "<menu id=\"r\"><item/></menu>",
				"<menu/>" };
		for (String xml : invalidos) {
			try {
				parse(xml);
				fail(xml);
			} catch (SAXException e) {
				assertTrue(e.getMessage(), e.getMessage().length() > 0);
			}
		}
	}
}
