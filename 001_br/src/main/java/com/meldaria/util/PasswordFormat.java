/*
 * Holds two reversible password encodings and a one-way digest. The SMTP pair XORs each character
 * with a rolling key and writes the result as hex ending in "FF"; decryption decodes the hex and
 * replays the same key sequence. format maps each of ten characters to a two-digit number through
 * the parallel charSenha/numSenha tables, permutes the 20 digits with baralho, and maps digit
 * pairs back to characters; unformat runs these steps in reverse. getSenhaHexMD5 digests the user
 * name plus the password with MessageDigest and returns hex.
 */
package com.meldaria.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

public class PasswordFormat {
	/**
	 * charSenha and numSenha are parallel tables, where a character and its number share an index
	 * apart from the one-slot shift applied by procuraNumSenha and procuraSenhaNum.
	 */
	private final static char charSenha[] = {
	};
	private final static int numSenha[] = {
			
	};
	/**
	 * A 1-based permutation of the 20 digit positions: output digit i of format is read from
	 * position baralho[i]-1, and desembaralhar writes it back there.
	 */
	private final static int baralho[] = {
	};
	
	private static final int START_KEY = 981;
	private static final int MULT_KEY = 12674;
	private static final int ADD_KEY = 3891;
	
	public static String cryptSmtpPassword(String s) {
		return cryptSmtpPassword(s, true);
	}
	
	public static String cryptSmtpPassword(String s, boolean limitedSize) {
		int currentStartKey = START_KEY;
		StringBuffer buf = new StringBuffer();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Uses bits 8-15 of the key. For the first character the key is 981, which gives
				// 3, so 'A' (65) becomes 66 ('B').
				char newC = (char) ((c ^ ((currentStartKey >> 8) & 0xff)));
				buf.append(newC);
				// The key advances from the encrypted character, which decryption also has, so
				// both sides produce the same key sequence, and int overflow just wraps. After 'B'
				// the key is (66 + 981) * 12674 + 3891 = 13273569.
				currentStartKey = (newC + currentStartKey) * MULT_KEY
						+ ADD_KEY;
			}
		}
		return convertStrToHex(buf.toString(), limitedSize);
	}
	
	
	public static String createSkwAuth(String senhaSup) {
	    StringBuilder stb = new StringBuilder();
	    stb.append(senhaSup);
	    // Appends the current time, formatted by SimpleDateFormat, to the password before
	    // encoding, so the token changes with the clock; getBytes uses the platform default
	    // charset.
	    stb.append(new SimpleDateFormat("").format(System
	            .currentTimeMillis()));
	    String auth = Base64Impl.encode(stb.toString().getBytes());
	    auth = auth.trim();
	    // Padding '=' and line breaks from the encoder are stripped, so the token is one unpadded
	    // line.
	    auth = auth.replaceAll("=", "");
	    auth = auth.replace("\n", "");
	    return auth;
	}

	private static String convertStrToHex(String str, boolean limitedSize) {
		String newStr = "";
		for (int i = 0; i < str.length(); i++) {
			// Each character becomes at least two hex digits, and one below 0x10 gets a leading
			// zero.
			String s = Integer.toHexString(str.charAt(i));
			if (s.length() < 2) {
				s = '0' + s;
			}
			newStr += s;
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(newStr);
		if (limitedSize) {
			// With limitedSize the hex is padded with spaces to 30 characters, so with "FF" the
			// result is 32 characters for input of up to 15 characters; longer hex gets no
			// padding.
			int spaces = 30 - newStr.length();
			for (int i = 0; i < spaces; i++)
				buf.append(' ');
		}
		buf.append("FF");
		return buf.toString();
	}

	public static String decryptSmtpPassword(String s) {
		return decryptSmtpPassword(s, true);
	}
	
	public static String decryptSmtpPassword(String s, boolean limitedSize) {
		if (limitedSize) {
			// Limited-size input must be exactly the 32 characters cryptSmtpPassword produces, or
			// IllegalArgumentException is thrown.
			if (s.length() != 32)
				throw new IllegalArgumentException("Formato de senha inválido.");
			if (!"".equals(s.substring(30, 32).toUpperCase())) {
				throw new IllegalArgumentException("Formato de senha inválido.");
			}
		} else {
			if (!"".equals(s.substring(s.length() - 2, s.length()).toUpperCase())) {
				throw new IllegalArgumentException("Formato de senha inválido.");
			}
		}
		
		int currentStartKey = START_KEY;
		StringBuffer buf = new StringBuffer();
		
		String decStr = null;
		// The space padding is trimmed off before hex decoding.
		if (limitedSize)
			decStr = StringUtils.hexStr2decStr(s.substring(0, 30).trim());
		else
			decStr = StringUtils.hexStr2decStr(s.substring(0, s.length() - 2).trim());
		
		for (int i = 0; i < decStr.length(); i++) {
			int c = decStr.charAt(i);
				buf.append((char) ((c ^ ((currentStartKey >> 8) & 0xff))));
				// The key is updated from the encrypted value c, not the decrypted one, matching
				// cryptSmtpPassword.
				currentStartKey = (c + currentStartKey) * MULT_KEY + ADD_KEY;
		}
		return buf.toString();
	}

	public static String format(String pass) {
		if (pass == null)
			pass = "";
		StringBuffer newPass = new StringBuffer();
		StringBuffer finalPass = new StringBuffer();
		StringUtils buf = new StringUtils(pass);
		pass = buf.deleteChars('0').toString().toUpperCase();
		buf = null;
		// Pads to ten characters with spaces; only the first ten are encoded, so longer input is
		// cut.
		while (pass.length() < 10) {
			pass += " ";
		}
		for (int i = 0; i < 10; i++) {
			// Each character becomes numSenha at the index after its charSenha match, or 99 when
			// it is missing; every value must have two digits, because the shuffle and
			// numerosToSenha read 20 digits in pairs.
			newPass.append(procuraNumSenha(pass.charAt(i)));
		}
		for (int i = 0; i < 20; i++) {
			finalPass.append(newPass.charAt((int) baralho[i] - 1));
		}
		return numerosToSenha(finalPass.toString());
	}

	public static void main(String[] args) throws Exception {
		System.out.println("senha: ");
		System.out.println(montaSenhaOriginal(senhaToNumeros("")));
	}

	public static String unformat(String pass) {
		// Characters become numbers through the unshifted lookup, the shuffle is undone, and the
		// numbers become characters through the shifted lookup; trailing padding spaces are
		// trimmed.
		String numeros = senhaToNumeros(pass);
		String newPass = desembaralhar(numeros);
		return montaSenhaOriginal(newPass);
	}

	private static String desembaralhar(String pass) {
		StringBuffer buf = new StringBuffer();
		char[] chars = new char[20];

		for (int i = 0; i < 20; i++) {
			chars[(int) baralho[i] - 1] = pass.charAt(i);
		}
		return new String(chars);
	}

	private static String montaSenhaOriginal(String pass) {
		StringBuffer buf = new StringBuffer();
		int numero = 0;

		for (int i = 0; i < 20; i = i + 2) {
			numero = Integer.parseInt(pass.substring(i, i + 2));
			buf.append(procuraSenhaNum(numero));
		}
		return buf.toString().trim();
	}

	private static String numerosToSenha(String senha) {
		StringBuffer novaSenha = new StringBuffer();
		int value;
		for (int i = 0; i < 20; i = i + 2) {
			value = Integer.parseInt(senha.substring(i, i + 2));
			novaSenha.append(procuraCharSenha(value));
		}
		return novaSenha.toString();
	}

	private static char procuraCharSenha(int numero) {
		// Returns '-' when the number is not in numSenha or has no character at that index.
		char result = '-';
		int index = -1;
		int size = PasswordFormat.numSenha.length;
		for (int i = 0; i < size; i++) {
			if (PasswordFormat.numSenha[i] == numero) {
				index = i;
				break;
			}
		}
		if ((index > -1) && (index < PasswordFormat.charSenha.length))
			result = PasswordFormat.charSenha[index];
		return result;
	}

	private static int procuraNumSenha(int c) {
		int retval = 99;
		int index = -1;
		int size = PasswordFormat.charSenha.length;
		for (int i = 0; i < size; i++) {
			if (PasswordFormat.charSenha[i] == (char) c) {
				index = i;
				break;
			}
		}
		if (index != -1)
			retval = PasswordFormat.numSenha[index + 1];
		return retval;
	}
	
	private static int procuraSenhaChar(char passChar) {
		// 99 marks a character missing from charSenha.
		int result = 99;
		int index = -1;
		int size = PasswordFormat.charSenha.length;
		for (int i = 0; i < size; i++) {
			if (PasswordFormat.charSenha[i] == passChar) {
				index = i;
				break;
			}
		}
		if ((index > -1) && (index < PasswordFormat.numSenha.length))
			result = PasswordFormat.numSenha[index];
		return result;
	}

	private static char procuraSenhaNum(int numero) {
		char retval = ' ';
		int index = -1;
		int size = PasswordFormat.numSenha.length;
		for (int i = 0; i < size; i++) {
			if (PasswordFormat.numSenha[i] == numero) {
				// Steps one slot back from the matched number, with index 0 wrapping to the last
				// character, which undoes the one-slot-forward read in procuraNumSenha.
				index = (i == 0 ? PasswordFormat.charSenha.length - 1 : i - 1);
				break;
			}
		}
		if (index != -1)
			retval = PasswordFormat.charSenha[index];
		return retval;
	}

	private static String senhaToNumeros(String senha) {
		StringBuffer numeros = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			// Expects at least ten characters; a shorter string throws
			// StringIndexOutOfBoundsException.
			numeros.append(procuraSenhaChar(senha.charAt(i)));
		}
		return numeros.toString();
	}
	
	public static String getSenhaHexMD5(String nomeusu, String senha) throws Exception 
	{ 
		// The trimmed user name and password are concatenated, and a null password adds nothing; a
		// null user name throws NullPointerException.
		String nomeSenha = nomeusu.trim() + (senha != null ? senha.trim() : ""); 
		MessageDigest md = MessageDigest.getInstance(""); 
		byte[] senhaMD5 = md.digest(nomeSenha.getBytes("ISO-8859-1")); 
		return StringUtils.toHexString(senhaMD5); 
	} 
}
