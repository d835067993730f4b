/*
 * Gives each thread its own map of named values, so code can pass objects along a call chain
 * without adding parameters. Keys are the domain and key joined by a colon, so domain jape and key
 * x share the entry jape:x. The map is created on the first set; before that, get returns null and
 * remove does nothing.
 */
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe que controla onde não pode passar objetos através da API
 */

public class ThreadLocalProperty {

	public final static String JAPE_DOMAIN = "jape";

	private static ThreadLocal<Map<String, Object>> propertyByDomainThreadLocal = new ThreadLocal<Map<String, Object>>();

	public static void setProperty(String domain, String key, Object value) {
		if (propertyByDomainThreadLocal.get() == null) {
			propertyByDomainThreadLocal.set(new HashMap<String, Object>());
		}
		propertyByDomainThreadLocal.get().put(buildKey(domain, key), value);
	}

	public static Object getProperty(String domain, String key) {
		if (propertyByDomainThreadLocal.get() != null) {
			return propertyByDomainThreadLocal.get().get(buildKey(domain, key));
		}
		return null;
	}

	public static void removeProperty(String domain, String key) {
		if (propertyByDomainThreadLocal.get() != null) {
			propertyByDomainThreadLocal.get().remove(buildKey(domain, key));
		}
	}

	private static String buildKey(String domain, String key) {
		return domain + ":" + key;
	}
}
