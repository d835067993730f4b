/*
 * Loads color swatches from an XML palette, either the bundled DefaultPalette.xml resource or a
 * given element, and stores each color child as a four-string array in the order main, light,
 * dark, text. getNextSwatche and getNextColor share one iterator over that list, so interleaving
 * their calls shifts the point reached in getNextColor's cycle.
 */
package br.com.meldaria.colorpalette;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ColorPalette {
	private Collection<String[]> colors;

	private Iterator<String[]> colorIterator;

	private int toneIndex = 0;

	public ColorPalette() throws Exception {
		SAXBuilder builder = new SAXBuilder();
		Document palettDoc = builder.build(this.getClass()
				.getResourceAsStream("resources/DefaultPalette.xml"));
		loadPalett(palettDoc.getRootElement());
	}

	public ColorPalette(Element paletteElem) throws Exception {
		loadPalett(paletteElem);
	}

	@SuppressWarnings("unchecked")
	private void loadPalett(Element paletteElem) throws Exception {
		colors = new ArrayList<String[]>();
		List colorList = paletteElem.getChildren("color");
		for (Iterator i = colorList.iterator(); i.hasNext();) {
			Element colorElem = (Element) i.next();
			String mainColor = XMLUtils.getRequiredAttributeAsString(colorElem,
					"mainColor");
			String lightColor = XMLUtils.getRequiredAttributeAsString(
					colorElem, "lightColor");
			String darkColor = XMLUtils.getRequiredAttributeAsString(colorElem,
					"darkColor");
			String textColor = XMLUtils.getRequiredAttributeAsString(colorElem,
					"textColor");

			addColor(mainColor, lightColor, darkColor, textColor);

		}
	}

	private void addColor(String main, String light, String dark, String text) {
		colors.add(new String[] { main, light, dark, text });
	}

	public String[] getNextSwatche() {
		// Restarts from the first swatch once the last one has been returned; with no color
		// elements the list is empty and next() throws NoSuchElementException.
		if (colorIterator == null || !colorIterator.hasNext()) {
			colorIterator = colors.iterator();
		}

		return colorIterator.next();
	}

	public String getNextColor() {
		// The tone advances only when a full pass over the swatches has ended, cycling 0, 1, 2, so
		// the text color at index 3 is never returned here. With swatches A and B, successive
		// calls give A[0], B[0], A[1], B[1], A[2], B[2], then A[0] again.
		if (colorIterator != null && !colorIterator.hasNext()) {
			if (toneIndex < 2) {
				toneIndex++;
			} else {
				toneIndex = 0;
			}
		}
		return getNextSwatche()[toneIndex];
	}

}
