/*
 * Each constant holds a compiled version regex; parse returns the first match's group, e.g.
 * MAJOR_MINOR on "v1.8.0" gives "1.8", or null.
 */
package br.com.meldaria.skw.environment.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum VersionPattern
{
	MAJOR_MINOR("(\\d+\\.\\d+)"), MAJOR_MINOR_RELEASE("(\\d+\\.\\d+\\.\\d+)"), MAJOR_MINOR_RELEASE_b_BUILD("(\\d+\\.\\d+\\.\\d+b\\d+)");

	Pattern pattern;

	private VersionPattern(String pattern)
	{
		this.pattern = Pattern.compile(pattern);
	}

	public String parse(String rawText)
	{
		Matcher m = pattern.matcher(rawText);
		if (m.find())
		{
			return m.group(1);
		}

		return null;
	}

}
