/*
 * Packs the user and group access levels into one bit mask of the six action flags, and answers
 * whether a given action, or any action at all, is allowed.
 */
package com.meldaria.util;

import java.io.Serializable;

public class MGEAcesso implements Serializable {
	public static final int CONSULTA = 0x01;
	public static final int PROPRIEDADES = 0x02;
	public static final int ESPECIAIS = 0x04;
	public static final int INCLUSAO = 0x08;
	public static final int ALTERACAO = 0x10;
	public static final int EXCLUSAO = 0x20;

	private int bitField;

	public MGEAcesso(int acessoUsuario, int acessoGrupo) {
		int bitUsu = 0, bitGrp = 0;
		String usuStr = StringUtils.stringZero(String.valueOf(acessoUsuario), 2);
		String grpStr = StringUtils.stringZero(String.valueOf(acessoGrupo), 2);

		// For a string such as "13", 1 << 3 gives 8 and adding 3 gives 11, which sets CONSULTA,
		// PROPRIEDADES and INCLUSAO.
		bitUsu = Integer.parseInt(usuStr.substring(0, 1)) << 3;
		bitUsu += Integer.parseInt(usuStr.substring(1));

		bitGrp = Integer.parseInt(grpStr.substring(0, 1)) << 3;
		bitGrp += Integer.parseInt(grpStr.substring(1));
		// OR-ing grants a flag when either the user or the group has it.
		this.bitField = bitUsu | bitGrp;
	}

	public boolean getPermissao( int action ) {
		// A mask of several flags passes if any one of them is set.
		if ((bitField & action) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean temPermissao() {
		if (bitField > 0) {
			return true;
		} else {
			return false;
		}
	}
}
