/*
 * Checked exception that carries a message and, optionally, the underlying exception as its cause.
 */
package br.com.meldaria.skw.environment.exception;

public class EnvironmentException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(String msg, Exception e)
	{
		super(msg, e);
	}
	
	public EnvironmentException(String msg)
	{
		super(msg);
	}

}
