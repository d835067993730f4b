package com.meldaria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SWTextReportUtilsTest {

	private final SWTextReportUtils utils = new SWTextReportUtils();

	@Test
	public void formataOsCamposDoDanfe() {
		assertEquals("3512 0412 3456 7800 0195 6500 1000 0001 2310 0000 1234",
				utils.formatarChaveNFe("35120412345678000195650010000001231000001234"));
		assertEquals("38400-100", utils.formatarCep("38400100"));
		assertEquals("12.345.678/0001-95", utils.formatarCgcCpf("12345678000195"));
		assertEquals("123.456.789-09", utils.formatarCgcCpf("12345678909"));
		assertEquals("Cartão de Crédito", utils.resolverDescricaoPagamentoNFCe("03"));
		assertEquals("Dinheiro", utils.resolverDescricaoPagamentoNFCe("1"));
	}

	@Test
	public void comandoQrCodeDaruma() {
		String url = "https://nfce.example/qrcode?p=3512";
		String cmd = utils.qrCodeDaruma("<![CDATA[" + url + "]]>");
		assertEquals(url, utils.getUrlQrCode(" <![CDATA[" + url + "]]> "));
		// ESC j 1, ESC 0x81, tamanho (dados + 2) em dois bytes, 0x03, 'M', dados
		assertEquals("\u001Bj1\u001B\u0081" + (char) (url.length() + 2) + "\u0000\u0003M" + url, cmd);
	}
}
