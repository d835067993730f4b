/*
 * Reads a browser user-agent string in two independent ways. isMobile looks for device words,
 * while getBrowserInfo picks a browser name and version text and sets a supported flag from a
 * minimum version for each browser. getBrowserInfo always returns a BrowserInfo, and falls back to
 * an unsupported Desconhecido entry when no pattern matches.
 */
package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Possui métodos utilitários que permitem verificar propriedades a respeito do navegador utilizado para acessar o ambiente do SW.
 *
 */
public class UserAgentUtils {
	
	/**
	 * Keeps the leading number and at most one decimal part, so a version such as 120.0.6099.109
	 * becomes 120.0, which Double.parseDouble accepts.
	 */
	private static Pattern regexNroVersion = Pattern.compile("[0-9]+(\\.[0-9]+)?");
	private static Pattern regexChrome = Pattern.compile("Chrome\\/([0-9\\.]*)");
	private static Pattern regexFirefox = Pattern.compile("Firefox.([0-9\\.]*)");
	private static Pattern regexSafari = Pattern.compile("Safari\\/([0-9\\.]*)");
	private static Pattern regexIE = Pattern.compile("MSIE.([0-9\\.]*)");
	private static Pattern regexOpera = Pattern.compile("Opera.([0-9\\.]*)");
	private static Pattern regexMozilla = Pattern.compile("Mozilla\\/([0-9\\.]*)");
	
	/**
	 * Verifica se o agente que acessou o sistema é um dispositivo mobile
	 */
	public static boolean isMobile(String userAgent) {
		// Lowercasing makes the word checks case-insensitive, and a null argument throws
		// NullPointerException here. The word mobile anywhere in the string is enough for true.
		userAgent = userAgent.toLowerCase();
		if (userAgent.indexOf("iphone") != -1 || userAgent.indexOf("ipod") != -1) {
			return true;
		} else if (userAgent.indexOf("ipad") != -1) {
			return true;
		} else if (userAgent.indexOf("android") != -1 || userAgent.indexOf("mobile") != -1 ) {
			return true;
		}
		return false;
	}
	
	
	public static BrowserInfo getBrowserInfo(String userAgent) {
		BrowserInfo browser = null;
		Matcher matVersao = null;
		Matcher matNroVersao = null;
		
		// The first match wins, so the order of checks decides the result: a Chrome string also
		// contains Safari/ and Mozilla/, so Chrome is tested before those. Example: Mozilla/5.0
		// ... Chrome/120.0.6099.109 Safari/537.36 gives Chrome with version 120.0.6099.109, parsed
		// as 120.0, and it is supported since 120 >= 18.
		if (regexChrome.matcher(userAgent).find()) {
			// The matcher tested in the condition is not kept, so a new one is run to make
			// group(1) readable.
			matVersao = regexChrome.matcher(userAgent);
			matVersao.find();
			
			browser = new BrowserInfo();
			browser.name = "Chrome";
			browser.version = matVersao.group(1); 
			matNroVersao = regexNroVersion.matcher(browser.version);
			// If the captured version has no digits, find fails and group(0) throws
			// IllegalStateException.
			matNroVersao.find();
			double version = Double.parseDouble(matNroVersao.group(0));
			browser.supported = version>=18;
		} else if (regexFirefox.matcher(userAgent).find()) {
			// The dot after Firefox matches any single character, so both Firefox/ and Firefox
			// followed by a space are accepted.
			matVersao = regexFirefox.matcher(userAgent);
			matVersao.find();
			
			browser = new BrowserInfo();
			browser.name = "Firefox";
			browser.version = matVersao.group(1); 
			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();
			double version = Double.parseDouble(matNroVersao.group(0));
			browser.supported = version>=11;
		} else if (regexSafari.matcher(userAgent).find()) {
			matVersao = regexSafari.matcher(userAgent);
			matVersao.find();
			
			browser = new BrowserInfo();
			browser.name = "Safari";
			browser.version = matVersao.group(1); 
			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();
			double version = Double.parseDouble(matNroVersao.group(0));
			browser.supported = version>=5;
		} else if (regexIE.matcher(userAgent).find()) {
			matVersao = regexIE.matcher(userAgent);
			matVersao.find();
			
			browser = new BrowserInfo();
			browser.name = "Internet Explorer";
			browser.version = matVersao.group(1); 
			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();
			double version = Double.parseDouble(matNroVersao.group(0));
			// For example, MSIE 9.0; captures 9.0, which meets the minimum of 9.
			browser.supported = version>=9 ;
		} else if (regexOpera.matcher(userAgent).find()) {
			matVersao = regexOpera.matcher(userAgent);
			matVersao.find();
			
			browser = new BrowserInfo();
			browser.name = "Opera";
			browser.version = matVersao.group(1); 
			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();
			double version = Double.parseDouble(matNroVersao.group(0));
			browser.supported = version>=11;
		} else if (regexMozilla.matcher(userAgent).find()) {
			matVersao = regexMozilla.matcher(userAgent);
			matVersao.find();
			
			browser = new BrowserInfo();
			browser.name = "Mozilla";
			browser.version = matVersao.group(1); 
			matNroVersao = regexNroVersion.matcher(browser.version);
			matNroVersao.find();
			double version = Double.parseDouble(matNroVersao.group(0));
			browser.supported = version>=5;
		} else {
			browser = new BrowserInfo();
			browser.name = "Desconhecido";
			// The version here is the literal text 0, not a parsed value, and this entry is never
			// supported.
			browser.version = "0"; 
			browser.supported = false;
		}
		return browser;
	}
	
	/**
	 * Result holder whose fields are package-private, so getBrowserInfo sets them directly while
	 * other code goes through the accessors.
	 */
	public static class BrowserInfo {
		String name, version;
		boolean supported;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public boolean isSupported() {
			return supported;
		}
		public void setSupported(boolean supported) {
			this.supported = supported;
		}
	}
}
