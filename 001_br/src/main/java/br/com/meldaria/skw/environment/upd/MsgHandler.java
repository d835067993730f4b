/*
 * Receives messages tagged with a severity, optionally carrying their causing throwable.
 */
package br.com.meldaria.skw.environment.upd;

public interface MsgHandler {
	public enum MsgType{
		ERROR, INFO, WARN, DEBUG;
	}
	
	public void showMsg(MsgType type, String message);
	
	public void showMsg(MsgType type, String message, Throwable e);
	
}
