package com.meldaria.util;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Iterator;

/**
 * Rotinas de texto usadas pelas duas partes do projeto.
 */
public class StringUtils {

	private String text;

	public StringUtils(String text) {
		this.text = text;
	}

	/**
	 * Remove do texto todas as ocorrências do caractere informado.
	 */
	public StringUtils deleteChars(char c) {
		StringBuilder buf = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != c) {
				buf.append(text.charAt(i));
			}
		}
		text = buf.toString();
		return this;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * null, "" ou só espaços viram null; qualquer outro texto volta sem alteração.
	 */
	public static String getEmptyAsNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String getNullAsEmpty(Object o) {
		return o == null ? "" : o.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Falso para null ou para um objeto cujo toString() é vazio.
	 */
	public static boolean isNotEmpty(Object o) {
		return o != null && o.toString().length() > 0;
	}

	public static String getListCommaSeparated(Collection<?> col) {
		return join(col, ", ");
	}

	public static String getCollectionCommaSeparated(Collection<?> col) {
		return join(col, ",");
	}

	private static String join(Collection<?> col, String separator) {
		StringBuilder buf = new StringBuilder();
		for (Iterator<?> ite = col.iterator(); ite.hasNext();) {
			buf.append(ite.next());
			if (ite.hasNext()) {
				buf.append(separator);
			}
		}
		return buf.toString();
	}

	/**
	 * Completa com zeros à esquerda até o tamanho informado.
	 */
	public static String stringZero(String s, int len) {
		StringBuilder buf = new StringBuilder();
		for (int i = s.length(); i < len; i++) {
			buf.append('0');
		}
		return buf.append(s).toString();
	}

	/**
	 * Cada par de dígitos hexadecimais vira um caractere.
	 */
	public static String hexStr2decStr(String hex) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			buf.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return buf.toString();
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		for (byte b : bytes) {
			buf.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return buf.toString();
	}

	/**
	 * @throws NumberFormatException se o texto não for um número
	 */
	public static BigDecimal convertToBigDecimal(String s) {
		return new BigDecimal(s.trim());
	}

	public static String replaceAccentuatedChars(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String replaceString(String text, String search, String repl) {
		return text.replace(search, repl);
	}

	/**
	 * Substitui no próprio buffer: todas as ocorrências, ou só a primeira se all for falso.
	 */
	public static void replaceString(String search, String repl, StringBuffer target, boolean all) {
		int pos = target.indexOf(search);
		while (pos >= 0) {
			target.replace(pos, pos + search.length(), repl);
			if (!all) {
				break;
			}
			pos = target.indexOf(search, pos + repl.length());
		}
	}
}
