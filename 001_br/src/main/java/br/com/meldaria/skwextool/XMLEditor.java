/*
 * Adds syntax colouring to a styled text widget by recolouring the whole text after every change.
 * Each modification resets everything to black, then applies regex matches in a fixed order: tags
 * in blue, unclosed tags in red, `${x.y}` variables in bold green, and CDATA markers in magenta.
 * Later ranges override earlier ones where they overlap.
 */
package br.com.meldaria.skwextool;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class XMLEditor extends StyledText {

	/**
	 * Selector values for `setStyleText`, not colours themselves.
	 */
	private static final int STYLE_TAG = 0;
	private static final int STYLE_TAG_MISS = 7;
	private static final int STYLE_CDATA = 1;
	private static final int STYLE_ATTVALUEE = 3;
	private static final int STYLE_VARIABLE = 4;
	private static final int STYLE_ITERATOR = 5;
	
	
	
	private static final int STYLE_DEFAULT = 6; 
	
	/**
	 * Only tag names starting with a lowercase letter match, e.g. `<item id='1'>` or `</item>`;
	 * `<Item>` stays uncoloured.
	 */
	private static final String PATTERN_TAG = "</?[a-z][a-z0-9]*[^<>]*>";
	/**
	 * `%TAG%` is replaced per name. The pattern matches a non-self-closing opening tag up to the
	 * next same-name opening tag or the end of text, and succeeds only if no `</TAG>` follows. The
	 * atomic group stops the lazy part from backtracking past that point. In `<a><b></a>`, tag `b`
	 * runs to the end without a `</b>` and is marked red, while tag `a` stops at `</a>` and is not
	 * marked.
	 */
	private static final String PATTERN_TAG_MISS = "(?><%TAG%(?![^<>]*/>).*?(?=<%TAG%|</%TAG%>|\\z))(?!</%TAG%>)";
	/**
	 * Matches exactly two word parts, e.g. `${a.b}`; `${a}` and `${a.b.c}` do not match.
	 */
	private static final String PATTERN_VARIABLE = "\\$\\{\\w+\\.\\w+\\}";
	/**
	 * Colours only the opening and closing CDATA markers, not the content between them.
	 */
	private static final String PATTERN_CDATA = "<\\!\\[CDATA\\[|\\]\\]>";
		
	
	public XMLEditor(Composite parent, int style) {
		super(parent, style);
		addModifyListener(new TextEditorModifyListener());
	}

	/**
	 * An unknown style type still applies the range, with no colour set.
	 */
	private void setStyleText(int start, int length, int styleType){
		StyleRange style = new StyleRange();
		
		Display display = getShell().getDisplay();
		
		switch (styleType) {
		case STYLE_TAG:
			style.foreground = display.getSystemColor(SWT.COLOR_BLUE);
			break;
			
		case STYLE_TAG_MISS:
			style.foreground = display.getSystemColor(SWT.COLOR_RED);
			break;
			
		case STYLE_ATTVALUEE:
			style.foreground = display.getSystemColor(SWT.COLOR_CYAN);
			break;
			
		case STYLE_CDATA:
			style.foreground = display.getSystemColor(SWT.COLOR_MAGENTA);
			break;
			
		case STYLE_VARIABLE:
			style.foreground = display.getSystemColor(SWT.COLOR_DARK_GREEN);
			style.fontStyle  = SWT.BOLD;
			break;
			
		case STYLE_ITERATOR:
			style.foreground = display.getSystemColor(SWT.COLOR_RED);
			style.fontStyle  = SWT.BOLD;
			break;
			
		case STYLE_DEFAULT:
			style.foreground = display.getSystemColor(SWT.COLOR_BLACK);
			break;

		default:
			break;
		}
		style.start = start;
		style.length = length;
		setStyleRange(style);
		
	}
	
	private void decorateText(){
		
		String text = getText();
		Matcher m = Pattern.compile(PATTERN_TAG).matcher(text);
		
		String found = null;
		int start = -1;
		while(m.find()){
			found = m.group();
			start = m.start();
			
			setStyleText(start, found.length(), STYLE_TAG);
		}
		
		// Collects each distinct opening-tag name; the `names` set ensures a per-name pattern is
		// compiled only once.
		Matcher tags = Pattern.compile("<([a-z][a-z0-9]*)").matcher(text);
		Set<String> names = new HashSet<String>();
		while(tags.find()){
			if(!names.add(tags.group(1))){
				continue;
			}
			// Quoting plus a word boundary keeps `<a` from matching `<abc`.
			String tag = Pattern.quote(tags.group(1)) + "\\b";
			m = Pattern.compile(PATTERN_TAG_MISS.replace("%TAG%", tag), Pattern.DOTALL).matcher(text);
			while(m.find()){
				found = m.group();
				start = m.start();
				
				setStyleText(start, found.length(), STYLE_TAG_MISS);
			}
		}
		
		m = Pattern.compile(PATTERN_VARIABLE).matcher(text);
		while(m.find()){
			found = m.group();
			start = m.start();
			
			setStyleText(start, found.length(), STYLE_VARIABLE);
		}
		
		m = Pattern.compile(PATTERN_CDATA, Pattern.MULTILINE | Pattern.DOTALL).matcher(text);
		while(m.find()){
			found = m.group();
			start = m.start();
			
			setStyleText(start, found.length(), STYLE_CDATA);
		}
	}
	
	
	private class TextEditorModifyListener implements ModifyListener{

		@Override
		public void modifyText(ModifyEvent e) {
			// Resetting the whole text to black first clears colours left on text whose markup was
			// edited away.
			setStyleText(0, getText().length(), STYLE_DEFAULT);
			decorateText();
		}
	}

}
