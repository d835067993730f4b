package br.com.meldaria.skw.environment.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Label/value pairs shown as a simple form, one "label: value" line each, in the order they were
 * put. A null value is shown empty.
 */
public class StringForm {

	private List<String[]> fields = new ArrayList<String[]>();

	public void put(String label, String value) {
		fields.add(new String[] { label, value });
	}

	public String asString() {
		StringBuilder stb = new StringBuilder();
		for (String[] field : fields) {
			stb.append(field[0]).append(": ").append(field[1] == null ? "" : field[1]).append("\n");
		}
		return stb.toString();
	}
}
