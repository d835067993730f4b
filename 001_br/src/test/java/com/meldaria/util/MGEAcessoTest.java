/*
 * Checks permission flags built from a user value and a group value, each passed as an int.
 */
package com.meldaria.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		// Asking for two flags combined is false when neither of them is granted.
		assertFalse(acesso.getPermissao(MGEAcesso.EXCLUSAO | MGEAcesso.PROPRIEDADES));
		// The group value alone can grant a permission when the user value is zero.
		assertTrue(new MGEAcesso(0, 40).getPermissao(MGEAcesso.EXCLUSAO));
		// With both values zero, temPermissao reports no permission at all.
		assertFalse(new MGEAcesso(0, 0).temPermissao());
	}
}
