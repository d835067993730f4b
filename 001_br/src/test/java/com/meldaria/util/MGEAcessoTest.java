package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class MGEAcessoTest {

	@Test
	public void permissoesDoUsuarioOuDoGrupo() {
		// usuário "25": 2 << 3 + 5 = CONSULTA, ESPECIAIS e ALTERACAO; grupo "1": CONSULTA
		MGEAcesso acesso = new MGEAcesso(25, 1);
		assertTrue(acesso.getPermissao(MGEAcesso.CONSULTA));
		assertTrue(acesso.getPermissao(MGEAcesso.ESPECIAIS));
		assertTrue(acesso.getPermissao(MGEAcesso.ALTERACAO));
		assertFalse(acesso.getPermissao(MGEAcesso.INCLUSAO));
		assertFalse(acesso.getPermissao(MGEAcesso.EXCLUSAO | MGEAcesso.PROPRIEDADES));
		assertTrue(new MGEAcesso(0, 40).getPermissao(MGEAcesso.EXCLUSAO));
		assertFalse(new MGEAcesso(0, 0).temPermissao());
	}

	@Test
	public void migracaoDoMapaDeBitsParaDominiosDeQuatroBits() {
		// TDDPER.ACESSO da versão 1 (domínios de 3 bits) para a versão 2 (um dígito hexa por domínio)
		BigInteger v1 = new BigInteger("25", 8).or(new BigInteger("7", 8).shiftLeft(15));
		assertEquals("700025", AuthorizationUtils.shiftBitMapDomains(v1, 3, 4, 6).toString(16));
		assertEquals("1700025", AuthorizationUtils.shiftBitMapDomains(v1.setBit(18), 3, 4, 6).toString(16));
	}
}
