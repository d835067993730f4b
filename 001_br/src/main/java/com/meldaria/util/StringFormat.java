package com.meldaria.util;

import java.text.ParseException;

import javax.swing.text.MaskFormatter;

/**
 * Aplica uma máscara a um texto ('#' dígito, 'U' letra maiúscula, 'A' letra ou dígito, '*'
 * qualquer caractere; os demais são literais), como em FieldInfo.
 */
public class StringFormat {

	private final MaskFormatter formatter = new MaskFormatter();

	public StringFormat() {
		formatter.setValueContainsLiteralCharacters(false);
	}

	public void setPattern(String mask) throws ParseException {
		formatter.setMask(mask);
	}

	/**
	 * @throws ParseException se o texto não couber na máscara
	 */
	public String format(String value) throws ParseException {
		return formatter.valueToString(value);
	}
}
