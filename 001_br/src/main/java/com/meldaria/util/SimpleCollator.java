package com.meldaria.util;

import java.io.Serializable;

/**
 * Compara textos sem levar em conta os acentos: "SANTÀ" e "SANTA" são iguais, e o espaço vem
 * antes das letras ("SANTA TEREZINHA" antes de "SANTANA").
 */
public class SimpleCollator implements Serializable {

	public int compare(String a, String b) {
		return StringUtils.replaceAccentuatedChars(a).compareTo(StringUtils.replaceAccentuatedChars(b));
	}
}
