package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class XMLUtilsTest {

	@Test
	public void escreveELeDeVoltaODocumento() throws Exception {
		Timestamp dh = TimeUtils.buildTimestamp("13/04/2012 13:57:08");
		Element root = new Element("NOTA");
		XMLUtils.addAttributeElement(root, "VLRNOTA", new BigDecimal("10.50"));
		XMLUtils.addAttributeElement(root, "OBS", (Object) null);
		XMLUtils.addFormatedContentElement(root, "DTNEG", dh, false);
		XMLUtils.addCDATAContentElement(root, "DESCR", "Ação <especial> & cia");

		String xml = XMLUtils.documentToString(new Document(root));
		Element lido = XMLUtils.buildDocumentFromString(xml).getRootElement();

		assertEquals(new BigDecimal("10.50"), XMLUtils.getAttributeAsBigDecimal(lido, "VLRNOTA"));
		assertNull(XMLUtils.getAttributeAsString(lido, "OBS"));
		assertEquals(dh, XMLUtils.getContentChildAsTimeStamp(lido, "DTNEG"));
		assertEquals("Ação <especial> & cia", XMLUtils.getContentChildAsString(lido, "DESCR"));
		assertEquals(BigDecimal.ZERO, XMLUtils.getAttributeAsBigDecimalOrZero(lido, "NAOEXISTE"));
	}

	@Test
	public void dataSemHoraENumeroInvalido() throws Exception {
		Element e = XMLUtils.buildDocumentFromString("<A DT=\"01/02/2013\" N=\"1,5x\"><DH>01/02/2013 10:20</DH></A>").getRootElement();
		assertEquals(TimeUtils.buildData(1, 1, 2013), XMLUtils.getAttributeAsTimestamp(e, "DT"));
		assertEquals(TimeUtils.buildTimestamp("01/02/2013 10:20:00"), XMLUtils.getContentChildAsTimeStamp(e, "DH"));
		try {
			XMLUtils.getAttributeAsBigDecimal(e, "N");
			org.junit.Assert.fail();
		} catch (IllegalArgumentException ok) {
			assertEquals("Atributo 'N' não é um número válido!", ok.getMessage());
		}
	}
}
