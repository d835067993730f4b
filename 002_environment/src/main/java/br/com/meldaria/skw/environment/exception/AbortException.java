package br.com.meldaria.skw.environment.exception;

/**
 * Excessao para abortar a execucao sem que seja necessariamente um erro
 *
 */
public class AbortException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only state kept; unlike EnvironmentException there is no constructor that
	 * takes a cause.
	 */
	public AbortException(String msg)
	{
		super(msg);
	}
}
