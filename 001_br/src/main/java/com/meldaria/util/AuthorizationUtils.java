package com.meldaria.util;

import java.math.BigInteger;

public class AuthorizationUtils {

	/**
	 * Reposiciona os domínios de um mapa de bits de acesso: os primeiros domainCount domínios, cada
	 * um com oldDomainSize bits, passam a ocupar newDomainSize bits cada (os bits do domínio ficam
	 * no início do novo espaço). Os bits acima desses domínios sobem junto, sem perda. Ex.: (bits
	 * 3 em 3 -> 4 em 4) o acesso octal 25 (CONSULTA, ESPECIAIS, ALTERACAO) vira 0x25.
	 */
	public static BigInteger shiftBitMapDomains(BigInteger bitMap, int oldDomainSize, int newDomainSize, int domainCount) {
		BigInteger oldMask = BigInteger.ONE.shiftLeft(oldDomainSize).subtract(BigInteger.ONE);
		BigInteger result = bitMap.shiftRight(oldDomainSize * domainCount).shiftLeft(newDomainSize * domainCount);
		for (int i = 0; i < domainCount; i++) {
			BigInteger domain = bitMap.shiftRight(oldDomainSize * i).and(oldMask);
			result = result.or(domain.shiftLeft(newDomainSize * i));
		}
		return result;
	}
}
