/*
 * Derives an API token as the hex SHA-1 digest of a fixed prefix, the application name and the
 * salt, concatenated in that order.
 */
package br.com.meldaria.skw.environment.utils;

import com.meldaria.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class ApiToken {
	private static final String PREFIX = "S4NKHY4_T0K3N";
	
	public static String build(String appName, String salt) { 
		StringBuilder token = new StringBuilder();
		token.append(PREFIX);
		token.append(appName);
		token.append(StringUtils.getNullAsEmpty(salt));		
		return new String(DigestUtils.shaHex(token.toString()));
	}
}
