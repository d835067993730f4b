/*
 * Each constant holds a compiled regex whose single group captures one dotted version shape. parse
 * returns the first match found anywhere in the text, or null when there is none.
 */
package br.com.meldaria.skw.environment.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum VersionPattern {
	MAJOR_MINOR("(\\d+\\.\\d+)"),
	MAJOR_MINOR_RELEASE("(\\d+\\.\\d+\\.\\d+)"),
	
	MAJOR_MINOR_b_BUILD("(\\d+\\.\\d+b\\d+)"),
	MAJOR_MINOR_RELEASE_b_BUILD("(\\d+\\.\\d+\\.\\d+b\\d+)");
	
	
	Pattern pattern;
	
	VersionPattern(String pattern){
		this.pattern = Pattern.compile(pattern);
	}
	
	 public String parse(String rawText) {
		 Matcher m = pattern.matcher(rawText);
		 // find is unanchored, so MAJOR_MINOR applied to "3.10.1" returns "3.10".
		 if(m.find())
	       return m.group(1);
		 return null;
	 }
	 
	 public String getPattern() {
		 return pattern.toString();
	 }
}
