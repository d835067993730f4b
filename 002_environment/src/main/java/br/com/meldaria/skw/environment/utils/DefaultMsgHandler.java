/*
 * Prints messages to standard output as "[TYPE] text", skipping null or blank messages.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.upd.MsgHandler;

public class DefaultMsgHandler implements MsgHandler {

	@Override
	public void showMsg(MsgType type, String msg) {
		if(msg == null || msg.trim().equals("")){
			return;
		}
		StringBuilder stb = new StringBuilder();
		stb.append("[");
		stb.append(type);
		stb.append("] ");
		stb.append(msg);
		System.out.println(stb.toString());
	}

	@Override
	public void showMsg(MsgType type, String msg, Throwable e) {
		// The stack trace goes to standard error and is printed even when the message was skipped
		// as blank.
		showMsg(type, msg);
		e.printStackTrace();
	}

}
