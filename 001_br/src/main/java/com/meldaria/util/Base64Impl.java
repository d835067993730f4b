/*
 * Turns a byte array into one line of standard padded Base64 text.
 */
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
