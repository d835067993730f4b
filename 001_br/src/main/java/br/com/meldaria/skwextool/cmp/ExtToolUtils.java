package br.com.meldaria.skwextool.cmp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ExtToolUtils {

	/**
	 * Lets only digits into the field, whether typed, pasted or set by code; deletions pass.
	 */
	public static void addNumberVerifiyListener(Text text) {
		text.addListener(SWT.Verify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				e.doit = e.text.chars().allMatch(Character::isDigit);
			}
		});
	}
}
