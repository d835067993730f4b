package com.meldaria.util;

import java.util.regex.Pattern;

public class ValidadorEmail {

	private static final Pattern EMAIL = Pattern.compile("[\\w&+.-]+@[\\w-]+(\\.[\\w-]+)+");

	/**
	 * @throws NullPointerException se o e-mail for nulo
	 */
	public static boolean isValid(String email) {
		return EMAIL.matcher(email).matches();
	}
}
