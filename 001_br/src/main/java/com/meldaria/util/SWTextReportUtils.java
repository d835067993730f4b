package com.meldaria.util;

/**
 * Classe utilizada para encapsular regras complexas de formatação de valores dentro de relatórios de texto
 *
 */
public class SWTextReportUtils {
	
	/**
	 * Monta os comandos ESC / POS para o comando do QRCODE Daruma
	 */
	public String qrCodeDaruma(String qrCode) {
		String urlQrCode = DanfeUtils.getUrlQrCode(qrCode);
		int newLength = urlQrCode.length() + 2;
		StringBuffer command = new StringBuffer();
		
		command.append((char)0x1B); command.append((char)0x6A);	command.append((char)0x31);

		command.append((char)0x1B);	command.append((char)0x81);	command.append((char)(newLength & 0xFF)); command.append((char)(newLength >> 8)); command.append((char)0x03); command.append('M');
		command.append(urlQrCode);	// URL QRCODE = DADOS DO QRCODE
		
		return command.toString();
	}
	
	public String guilhotinaDaruma() {
		StringBuffer command = new StringBuffer();
		command.append((char)0x19); command.append((char)0x0D); command.append((char)0x0A);	command.append((char)0x1B); command.append((char)0x6D);

		return command.toString();
	}
	
	public String formatarChaveNFe(String chaveNFe) {
		return DanfeUtils.formatChaveNFe(chaveNFe);
	}
	
	public String formatarCep(String cep) {
		return DanfeUtils.formatCep(cep);
	}
	
	public String formatarCgcCpf(String cgccpf) {
		return DanfeUtils.formatCnpj(cgccpf);
	}
	
	public String getUrlQrCode(String qrcode) {
		return DanfeUtils.getUrlQrCode(qrcode);
	}
	
	public String resolverDescricaoPagamentoNFCe(String ipgto) {
		return DanfeUtils.resolverDescricaoPagamentoNFCe(ipgto);
	}

}
