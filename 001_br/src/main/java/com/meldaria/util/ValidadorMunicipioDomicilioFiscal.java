package com.meldaria.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Properties;

public class ValidadorMunicipioDomicilioFiscal {

	public ValidadorMunicipioDomicilioFiscal() {

	}

	/**
	 * Valida um código de domicilio fiscal Válido se tiver no formato DDCCCCI, onde
	 * DD == código do estado CCCC == ao código do município I == ao dígito
	 * verificador
	 *
	 * @param codMunFisc
	 */
	public static boolean isValid(BigDecimal codMunFisc) {
		String strCod = null;
		String strCod6 = "";
		int resto = 0;

		// Codes longer than seven digits are rejected before padding. Shorter ones are left-padded
		// with zeros to seven digits below.
		if (codMunFisc.toString().length() > 7)
			return false;

		// These three values are accepted as they are, with no check-digit test.
		if (codMunFisc.intValue() == 0 || codMunFisc.intValue() == 9999999 || codMunFisc.intValue() == 99999) {
			return true;
		} else {

			/*
			 * transformando em string e fazendo com que a sequência sempre tenha 7 dígitos
			 */
			strCod = strZero(codMunFisc.toString());
			// strCod6 keeps the first six digits. The seventh digit (index 6) is the check digit.
			for (int i = 0; i < strCod.length() - 1; i++) {
				strCod6 += strCod.charAt(i);
			}

			/*
			 * TRATANDO OS MUNICÍPIOS QUE SÃO EXCEÇÃO. PARA ADICIONAR UM NOVO BASTA
			 * INFORMAR AQUI OS SEUS 6 PRIMEIROS NÚMEROS E O DÍGITO VERIFICADOR
			 */
			if (!("430587".equals(strCod6)) && !("220191".equals(strCod6)) && !("220225".equals(strCod6))
					&& !("220198".equals(strCod6)) && !("261153".equals(strCod6)) && !("311783".equals(strCod6))
					&& !("315213".equals(strCod6)) && !("520393".equals(strCod6)) && !("520396".equals(strCod6))) {

				// A state part of "00" or a municipality part of "0000" is rejected before the
				// digit is computed.
				if (strCod.charAt(0) == '0' && strCod.charAt(1) == '0') {
					return false;
				} else if (strCod.charAt(2) == '0' && strCod.charAt(3) == '0' && strCod.charAt(4) == '0'
						&& strCod.charAt(5) == '0') {
					return false;
				}

				/*
				 * Fazendo a soma dos caracteres alternados vezes 1 e 2
				 */
				resto = (strCod.charAt(0) - 48 + somaAlgarismos((strCod.charAt(1) - 48) * 2) + strCod.charAt(2)
						- 48 + somaAlgarismos((strCod.charAt(3) - 48) * 2) + strCod.charAt(4) - 48
						+ somaAlgarismos((strCod.charAt(5) - 48) * 2)) % 10;

				// Digits 1, 3 and 5 count once; digits 2, 4 and 6 are doubled and their digits
				// summed. Example 1600105: 1+3+0+0+1+0 = 5, so the expected digit is 10-5 = 5,
				// which matches the last digit. A sum ending in 0 expects 0.
				if (resto != 0)
					resto = 10 - resto;

				/*
				 * o return será verdadeiro se o último caractere for igual ao dígito calculado
				 */
				if (resto == strCod.charAt(6) - 48) {
					return true;
				} else {

					return false;
				}
			} else {
				// Listed codes skip the computed rule; their last digit must equal the fixed digit
				// paired with them in the condition below.
				String lastCharCod = new StringBuilder().append(strCod.charAt(6)).toString();

				if ("430587".equals(strCod6) && !("1".equals(lastCharCod))
						|| "220191".equals(strCod6) && !("9".equals(lastCharCod))
						|| "220225".equals(strCod6) && !("1".equals(lastCharCod))
						|| "220198".equals(strCod6) && !("8".equals(lastCharCod))
						|| "261153".equals(strCod6) && !("3".equals(lastCharCod))
						|| "311783".equals(strCod6) && !("6".equals(lastCharCod))
						|| "315213".equals(strCod6) && !("1".equals(lastCharCod))
						|| "520393".equals(strCod6) && !("9".equals(lastCharCod))
						|| "520396".equals(strCod6) && !("2".equals(lastCharCod))) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * valor is at most 9*2 = 18, so it has at most two digits. Example: 14 gives 1+4 = 5.
	 */
	private static int somaAlgarismos(int valor) {
		int result = 0;
		String strValue = null;

		if (valor < 10) {
			result = valor;
		} else {
			strValue = new StringBuilder().append(valor).toString();
			result = (strValue.charAt(0) - 48) + (strValue.charAt(1) - 48);
		}

		return result;
	}

	/**
	 * Pads with leading zeros to seven characters, e.g. "12345" becomes "0012345". Longer input is
	 * returned unchanged.
	 */
	private static String strZero(String number) {
		String numberFormated = "";

		while ((number.length() + numberFormated.length()) < 7) {
			numberFormated += "0";
		}

		/*
		 * retornando a sequencia de 7 caracteres, completada com zeros a esquerda
		 */
		return numberFormated + number;
	}

	/**
	 * The table is loaded from the class's package on every call. If the resource is absent,
	 * getResourceAsStream returns null and load fails.
	 */
	private static Properties getProperties() throws Exception {
		String arquivoTabelaMunicipios = "tabela_municipios_ibge.properties";

		InputStream inputStream = ValidadorMunicipioDomicilioFiscal.class
				.getResourceAsStream(arquivoTabelaMunicipios);
		Properties cidadesIBGE = new Properties();
		cidadesIBGE.load(inputStream);
		inputStream.close();

		return cidadesIBGE;
	}

	public static boolean isValidForTable(BigDecimal codMunFisc) throws Exception {
		return isValidForTable(codMunFisc.toString());
	}

	public static boolean isValidForTable(String codMunFisc) throws Exception {
		// Lookup uses the exact string form, so a BigDecimal with a scale (e.g. "1600105.0") will
		// not match a key.
		return getProperties().containsKey(codMunFisc);
	}

	public static String getMunicipioIBGE(BigDecimal codMunFisc) throws Exception {
		return getMunicipioIBGE(codMunFisc.toString());
	}

	public static String getMunicipioIBGE(String codMunFisc) throws Exception {
		return getProperties().getProperty(codMunFisc);
	}

	public static void main(String[] args) {
		// 99999 is one of the values accepted without a check digit, so this prints "certo".
		if (ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(99999))) {
			System.out.println("certo");
		} else {

			System.out.println("erro");
		}
	}

}
