package com.meldaria.util;

/**
 * Formatação dos campos impressos no DANFE / DANFE NFC-e.
 */
public class DanfeUtils {

	private static String digits(String s) {
		return s.replaceAll("\\D", "");
	}

	/**
	 * Assinante de 8 dígitos (9 quando o total é ímpar), antes dele o DDD e um eventual código de
	 * país; zeros à esquerda são descartados. Ex.: 03499998888 -> 34-9999-8888.
	 */
	public static String formatTelefone(String telefone) {
		if (telefone == null) {
			return null;
		}
		String num = digits(telefone).replaceFirst("^0+", "");
		if (num.length() < 8) {
			return telefone;
		}
		int assinante = num.length() % 2 == 0 ? 8 : 9;
		String prefixo = num.substring(0, num.length() - assinante);
		String meio = num.substring(prefixo.length(), num.length() - 4);
		return (prefixo.length() > 0 ? prefixo + "-" : "") + meio + "-" + num.substring(num.length() - 4);
	}

	/**
	 * A URL do QR Code da NFC-e, sem o invólucro CDATA em que o XML a guarda.
	 */
	public static String getUrlQrCode(String qrCode) {
		if (qrCode == null) {
			return null;
		}
		String url = qrCode.trim();
		if (url.startsWith("<![CDATA[") && url.endsWith("]]>")) {
			url = url.substring(9, url.length() - 3).trim();
		}
		return url;
	}

	/**
	 * Chave de acesso de 44 dígitos em 11 grupos de 4 separados por espaço.
	 */
	public static String formatChaveNFe(String chave) {
		if (chave == null) {
			return null;
		}
		String num = digits(chave);
		if (num.length() != 44) {
			return chave;
		}
		return num.replaceAll("(\\d{4})(?!$)", "$1 ");
	}

	public static String formatCep(String cep) {
		if (cep == null) {
			return null;
		}
		String num = digits(cep);
		return num.length() == 8 ? num.substring(0, 5) + "-" + num.substring(5) : cep;
	}

	/**
	 * CNPJ (14 dígitos) ou CPF (11 dígitos); outro texto volta como veio.
	 */
	public static String formatCnpj(String cgcCpf) {
		if (cgcCpf == null) {
			return null;
		}
		String num = digits(cgcCpf);
		if (num.length() == 14) {
			return num.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		} else if (num.length() == 11) {
			return num.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		return cgcCpf;
	}

	/**
	 * Descrição do meio de pagamento (tPag) da NFC-e.
	 */
	public static String resolverDescricaoPagamentoNFCe(String codigo) {
		if (codigo == null) {
			return null;
		}
		switch (StringUtils.stringZero(codigo.trim(), 2)) {
		case "01": return "Dinheiro";
		case "02": return "Cheque";
		case "03": return "Cartão de Crédito";
		case "04": return "Cartão de Débito";
		case "05": return "Crédito Loja";
		case "10": return "Vale Alimentação";
		case "11": return "Vale Refeição";
		case "12": return "Vale Presente";
		case "13": return "Vale Combustível";
		case "15": return "Boleto Bancário";
		case "16": return "Depósito Bancário";
		case "17": return "Pagamento Instantâneo (PIX)";
		case "18": return "Transferência bancária, Carteira Digital";
		case "19": return "Programa de fidelidade, Cashback, Crédito Virtual";
		case "90": return "Sem pagamento";
		case "99": return "Outros";
		default: return codigo;
		}
	}
}
