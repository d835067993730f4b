/*
 * Describes a UI control: its name, type, children type, URL, localized descriptions and a sorted
 * key/value property map. load(ResultSet, PreparedStatement) reads the control row, then runs the
 * supplied property query, keyed by the row's NUCONTROLE, to fill the properties. load(Element)
 * reads the same data from a "control" XML element, including its optional "properties" block, and
 * buildElement writes that shape back. Controls are ordered by name alone.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import br.com.meldaria.skw.environment.builder.dd.DataDictionary;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.XMLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.jdom.Element;

public class ControlMetada implements Comparable<ControlMetada> {

	private String name;
	/**
	 * Maps a language key to its text, as returned by DataDictionary.parseI18nDescription; only
	 * load(Element) and setDescriptions assign it, and buildElement reads it.
	 */
	private Map<String,String> descriptions;
	private String type;
	private String childrenType;
	private String url;
	/**
	 * A TreeMap keeps properties sorted by key, so the "property" elements come out in key order
	 * whatever order they were loaded in.
	 */
	private Map<String, String> properties = new TreeMap<String, String>();

	public ControlMetada() { }

	/**
	 * psControlProperties must take the control number as its first parameter and return NOME and
	 * VALOR columns; the caller keeps it open and owns it, and only the result set opened here is
	 * closed.
	 */
	public void load(ResultSet rs, PreparedStatement psControlProperties) throws Exception {
		this.name = rs.getString("NOME");
		this.type = rs.getString("TIPOCONTROLE");
		this.childrenType = rs.getString("TIPOFILHOS");
		this.url = rs.getString("URL");
		// Replacing the map drops any properties left over from an earlier load of this instance.
		this.properties = new TreeMap<String, String>();		
		ResultSet rsProp = null;
		try {
			psControlProperties.setBigDecimal(1, rs.getBigDecimal("NUCONTROLE"));
			rsProp = psControlProperties.executeQuery();
			while (rsProp.next()) {
				// A repeated NOME overwrites the earlier value, so the last row wins.
				this.properties.put(rsProp.getString("NOME"), rsProp.getString("VALOR"));
			}
		} finally {
			// Closing in finally releases the result set even when the query or a read throws.
			EnvironmentUtil.close(rsProp);	
		}		
	}

	public void load(Element elem) throws Exception {
		this.name = XMLUtils.getRequiredAttributeAsString(elem, "name");
		this.descriptions = DataDictionary.parseI18nDescription(elem);
		this.type = XMLUtils.getRequiredAttributeAsString(elem, "type");
		this.childrenType = XMLUtils.getAttributeAsString(elem, "childrenType");
		this.url = XMLUtils.getContentChildAsString(elem, "url");
		// Without a "properties" child the method returns early; this overload does not reset the
		// map, so entries from an earlier load stay.
		Element propRootElem = elem.getChild("properties");
		if (propRootElem == null) {
			return;
		}
		for (Element propElem : (List<Element>) propRootElem.getChildren("property")){
			// Each "property" child supplies its key and value child texts; a duplicate key keeps
			// the last value.
			this.properties.put(XMLUtils.getContentChildAsString(propElem, "key"), XMLUtils.getContentChildAsString(propElem, "value"));
		}
	}

	public Element buildElement() throws Exception {
		Element result = new Element("control");

		XMLUtils.addAttributeElement(result, "name", this.name);
		XMLUtils.addAttributeElement(result, "type", this.type);
		XMLUtils.addAttributeElement(result, "childrenType", this.childrenType);

		// The descriptions block is added only when at least one language entry exists, and each
		// entry becomes a child element named after its language key.
		if (!this.descriptions.isEmpty()) {
			Element descriptionElem = new Element("descriptions");
			for (Entry<String, String> entry : this.descriptions.entrySet()) {
				XMLUtils.addCDATAContentElement(descriptionElem, entry.getKey(), entry.getValue());
			}
			result.addContent(descriptionElem);
		}

		XMLUtils.addCDATAContentElement(result, "url", this.url);

		// The properties element is written even when the map is empty.
		Element propertiesElem = new Element("properties");
		for (Entry<String, String> prop : this.properties.entrySet()) {
			Element propElem = new Element("property");
			propertiesElem.addContent(propElem);

			XMLUtils.addCDATAContentElement(propElem, "key", prop.getKey());
			XMLUtils.addCDATAContentElement(propElem, "value", prop.getValue());
		}
		result.addContent(propertiesElem);

		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChildrenType() {
		return childrenType;
	}

	public void setChildrenType(String childrenType) {
		this.childrenType = childrenType;
	}

	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public int compareTo(ControlMetada o) {
		// Only the name is compared, so two controls with the same name compare as equal.
		return this.name.compareTo(o.getName());
	}

}
