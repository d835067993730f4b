/*
 * Static entry point that starts a new Query from its select fields.
 */
package com.meldaria.util.sql;

public class QueryBuilder {

	public static Query select(Object... fields) {
		return new Query().select(fields);
	}
}
