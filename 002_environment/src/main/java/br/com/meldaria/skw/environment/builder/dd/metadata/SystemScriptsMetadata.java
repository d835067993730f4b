package br.com.meldaria.skw.environment.builder.dd.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

/**
 * One system script (TRDSCP), moved between a database row and the "script" XML element.
 * Scripts sort by name, then by type.
 */
public class SystemScriptsMetadata implements Comparable<SystemScriptsMetadata> {

	private String name;
	private String type;
	private String content;

	public Element buildElement() {
		Element elem = new Element("script");
		XMLUtils.addContentElement(elem, "name", this.name);
		XMLUtils.addContentElement(elem, "type", this.type);
		XMLUtils.addCDATAContentElement(elem, "content", this.content);
		return elem;
	}

	public void load(ResultSet rs) throws Exception {
		this.name = rs.getString("NOME");
		this.type = rs.getString("TIPO");
		this.content = rs.getString("CONTEUDO");
	}

	public void load(Element elem) {
		this.name = XMLUtils.getContentChildAsString(elem, "name");
		this.type = XMLUtils.getContentChildAsString(elem, "type");
		this.content = XMLUtils.getContentChildAsString(elem, "content");
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	@Override
	public int compareTo(SystemScriptsMetadata o) {
		int result = this.name.compareTo(o.getName());
		if (result != 0) {
			return result;
		}
		return this.type.compareTo(o.getType());
	}
}
