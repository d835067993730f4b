/*
 * Callback for reporting messages by severity type, optionally with the throwable behind them.
 */
package br.com.meldaria.skw.environment.upd;

public interface MsgHandler {
	public enum MsgType {
		INFO,
		ERROR,
		WARN,
		LOG,
		DEBUG
	}
	void showMsg(MsgType type, String msg);
	void showMsg(MsgType type, String msg, Throwable e);
}
