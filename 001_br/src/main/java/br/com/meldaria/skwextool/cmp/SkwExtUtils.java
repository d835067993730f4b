/*
 * Static helpers that read trimmed JDOM child text, check that a path names an existing directory,
 * and treat blank strings as null.
 */
package br.com.meldaria.skwextool.cmp;

import com.meldaria.util.StringUtils;

import java.io.File;

import org.jdom.Element;

public class SkwExtUtils {

	/**
	 * Returns an empty string when the source, the named child or its text is missing.
	 */
	public static String getChildContentTrim(Element source, String elementName) {
		if (source != null) {
			Element elementChild = source.getChild(elementName);
			if (elementChild != null) {
				String value = elementChild.getText();
				if (value != null) {
					return value.trim();
				}
			}
		}

		return "";
	}

	/**
	 * Checks in order that the path is not empty, that it exists and that it is a directory, then
	 * returns its absolute path.
	 */
	public static String validatePath(String path) throws Exception {
		if (StringUtils.getEmptyAsNull(path) == null)
			throw new IllegalArgumentException("O caminho do diretório é inválido!");

		File f = new File(path);
		if (!f.exists()) {
			throw new IllegalArgumentException("Diretório não existe!");
		} else if (!f.isDirectory()) {
			throw new IllegalArgumentException("O arquivo existe mas não é um diretório!");
		}

		return f.getAbsolutePath();
	}

	/**
	 * Whitespace-only input also gives null. Any other string is returned unchanged and untrimmed,
	 * so "  a " stays "  a ".
	 */
	public static String emptyAsNull(String string) {
		if (string == null)
			return null;

		if (string.trim().equals(""))
			return null;

		return string;
	}
}
