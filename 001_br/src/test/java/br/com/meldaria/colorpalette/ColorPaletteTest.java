/*
 * Checks the order in which ColorPalette hands out colours, both for its built-in palette and for
 * one read from palette XML.
 */
package br.com.meldaria.colorpalette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

public class ColorPaletteTest {

	@Test
	public void percorreAsCoresEDepoisOsTons() throws Exception {
		ColorPalette padrao = new ColorPalette();
		String primeira = padrao.getNextColor();
		for (int i = 0; i < 5; i++) {
			padrao.getNextColor();
		}
		// After six getNextColor calls, the test expects the next swatch to begin again with the
		// first colour.
		assertEquals(primeira, padrao.getNextSwatche()[0]);

		Element palette = new Element("palette");
		for (String c : new String[] { "A", "B" }) {
			palette.addContent(new Element("color").setAttribute("mainColor", c + "1").setAttribute("lightColor", c + "2")
					.setAttribute("darkColor", c + "3").setAttribute("textColor", c + "4"));
		}
		ColorPalette p = new ColorPalette(palette);
		StringBuilder seq = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			seq.append(p.getNextColor()).append(' ');
		}
		// The main colours of every entry come first, then the light ones, then the dark ones, and
		// the seventh call wraps to A1; textColor never appears in the sequence.
		assertEquals("A1 B1 A2 B2 A3 B3 A1 ", seq.toString());
		// After these calls, the next swatch is B's four values, in the order main, light, dark,
		// text.
		assertArrayEquals(new String[] { "B1", "B2", "B3", "B4" }, p.getNextSwatche());
	}
}
