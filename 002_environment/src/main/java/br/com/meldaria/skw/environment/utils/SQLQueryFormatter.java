package br.com.meldaria.skw.environment.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out an SQL text for reading in error messages: each whitespace run outside quoted literals
 * becomes one space, and the main clauses start on a new line.
 */
public class SQLQueryFormatter {

	private static final Pattern TOKENS = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\s+|[^\\s'\"]+|['\"]");

	private static final Pattern NEW_LINE_KEYWORDS = Pattern.compile(
			"(?i)SELECT|FROM|WHERE|AND|OR|ORDER|GROUP|HAVING|UNION|INSERT|UPDATE|SET|VALUES|DELETE|INNER|LEFT|RIGHT|FULL|ON");

	public static String format(String sql) {
		if (sql == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		Matcher m = TOKENS.matcher(sql.trim());
		boolean space = false;
		while (m.find()) {
			String token = m.group();
			if (Character.isWhitespace(token.charAt(0))) {
				space = true;
				continue;
			}
			if (result.length() > 0 && NEW_LINE_KEYWORDS.matcher(token).matches()) {
				result.append("\n");
			} else if (space) {
				result.append(" ");
			}
			result.append(token);
			space = false;
		}
		return result.toString();
	}
}
