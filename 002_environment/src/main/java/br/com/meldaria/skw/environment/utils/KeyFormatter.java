package br.com.meldaria.skw.environment.utils;

/**
 * Decodes the hidden content that SkwExtBlackList reads from the EAR (META-INF/S3xtB.dat). Its
 * format is hidden on purpose and no decoder is provided here: decode always refuses, so an EAR
 * that carries a blacklist stops the extension install instead of being read as an empty list.
 */
public class KeyFormatter {

	public static String decode(String content) {
		throw new UnsupportedOperationException("Conteúdo codificado não suportado.");
	}
}
