package com.meldaria.util;

/**
 * Mensagens ao longo da cadeia de causas, percorrida por {@link ExceptionIterator}.
 */
public class ExceptionNavigator {

	/**
	 * Mensagem não vazia mais externa da cadeia; null se nenhuma tiver mensagem.
	 */
	public static String getFirstNotEmptyMessage(Throwable e) {
		final String[] found = new String[1];
		ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
			public boolean onNextCause(Throwable cause) {
				if (StringUtils.getEmptyAsNull(cause.getMessage()) != null) {
					found[0] = cause.getMessage();
				}
				return false;
			}
		});
		return found[0];
	}

	/**
	 * Mensagem não vazia mais interna da cadeia; null se nenhuma tiver mensagem.
	 */
	public static String getLastNotEmptyMessage(Throwable e) {
		Throwable cause = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
			public boolean onNextCause(Throwable t) {
				return StringUtils.getEmptyAsNull(t.getMessage()) != null;
			}
		});
		return StringUtils.getEmptyAsNull(cause.getMessage()) == null ? null : cause.getMessage();
	}
}
