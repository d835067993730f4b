package com.meldaria.util;

import java.util.LinkedHashMap;

/**
 * Os finders de um bean, por coluna, na ordem do arquivo.
 */
public class FinderMap extends LinkedHashMap<String, Finder> {

	private String beanName;
	private String title;

	public FinderMap(String beanName, String title) {
		this.beanName = beanName;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
