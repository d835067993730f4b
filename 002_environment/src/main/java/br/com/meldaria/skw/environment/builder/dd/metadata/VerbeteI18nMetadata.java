package br.com.meldaria.skw.environment.builder.dd.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

/**
 * One i18n term (TDDI18N), moved between a database row and the "itemI18n" XML element.
 * Terms sort by key, then by locale.
 */
public class VerbeteI18nMetadata implements Comparable<VerbeteI18nMetadata> {

	private String key;
	private String locale;
	private String text;

	public Element buildElement() {
		Element elem = new Element("itemI18n");
		XMLUtils.addContentElement(elem, "key", this.key);
		XMLUtils.addContentElement(elem, "locale", this.locale);
		XMLUtils.addCDATAContentElement(elem, "text", this.text);
		return elem;
	}

	public void load(ResultSet rs) throws Exception {
		this.key = rs.getString("CHAVE");
		this.locale = rs.getString("LOCALE");
		this.text = rs.getString("TEXTO");
	}

	public void load(Element elem) {
		this.key = XMLUtils.getContentChildAsString(elem, "key");
		this.locale = XMLUtils.getContentChildAsString(elem, "locale");
		this.text = XMLUtils.getContentChildAsString(elem, "text");
	}

	public String getKey() {
		return key;
	}

	public String getLocale() {
		return locale;
	}

	public String getText() {
		return text;
	}

	@Override
	public int compareTo(VerbeteI18nMetadata o) {
		int result = this.key.compareTo(o.getKey());
		if (result != 0) {
			return result;
		}
		return this.locale.compareTo(o.getLocale());
	}
}
