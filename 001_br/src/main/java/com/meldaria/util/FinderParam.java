package com.meldaria.util;

import java.io.Serializable;

/**
 * Parâmetro de um {@link Finder}: tipo ("String", "BigDecimal" ou "Date"), nome e se o texto vai
 * em maiúsculas.
 */
public class FinderParam implements Serializable {

	private String type;
	private String name;
	private boolean upper;

	public FinderParam(String type, String name, boolean upper) {
		this.type = type;
		this.name = name;
		this.upper = upper;
	}

	public String getType() {
		return type;
	}

	public boolean isUpper() {
		return upper;
	}
}
