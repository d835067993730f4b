package com.meldaria.util;

import java.util.UUID;

/**
 * Identificadores únicos, próprios para nomes de arquivo.
 */
public class UIDGenerator {

	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
