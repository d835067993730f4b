package br.com.meldaria.skw.environment.utils;

import com.meldaria.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Implementação da chave da api usando SHA1.</br>
 * </br>
 * <b>SHA</b>: The Secure Hash Algorithm (SHA) is a family of
 * standardized cryptographic hash functions -- easy to compute one-way
 * mathematical functions used in cryptography.
 *
 */
public class ApiToken {
    private static final String PREFIX = "S4NKHY4_T0K3N";

    /**
     * (PREFIX + appName(String) + salt(String)) hashed in sha1 (hexadecimal)
     */
    public static String build(String appName, String salt) {
        // The order PREFIX, appName, salt is part of the token; changing it changes every token
        // issued.
        StringBuilder token = new StringBuilder();
        token.append(PREFIX);
        // StringBuilder writes a null appName as the text "null", so null and "" give different
        // tokens.
        token.append(appName);
        // A null salt counts as empty, so null and "" give the same token.
        token.append(StringUtils.getNullAsEmpty(salt));
        // Result is the 40-character hex SHA-1 digest.
        return DigestUtils.shaHex(token.toString());
    }
}
