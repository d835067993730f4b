/*
 * Carries one control's name, description, type, children type, URL and a name-to-value property
 * map. It is loaded either from a database row plus a second query for its properties, or from a
 * control XML element, and buildElement writes it back out. Scalar values become attributes or
 * CDATA child elements. The properties go under a properties child, one element per entry, with
 * the property name as the tag and its value as the content, which is the shape load(Element)
 * reads back.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

// <control type="section" name="MY_INSTANCIA" childrenType='field'>

public class ControlMetada {

    private String name;

    private String description;

    private String type;

    private String childrenType;

    private String url;

    public static void main(String[] args) throws Exception {

    }

    /**
     * Keyed by property name; each load replaces the whole map rather than merging into it.
     */
    private Map<String, String> properties = new HashMap<>();

    public void load(ResultSet rs, QueryManager qm) throws Exception {
        this.name = rs.getString("NOME");
        this.description = rs.getString("DESCRCONTROLE");
        this.type = rs.getString("TIPOCONTROLE");
        this.childrenType = rs.getString("TIPOFILHOS");
        this.url = rs.getString("URL");
        this.properties = new HashMap<>();
        // Fetches the properties by the row's NUCONTROLE; the outer rs is only read at its current
        // row and stays open for the caller.
        ResultSet rsProp = qm.getControlsProperties(rs.getBigDecimal("NUCONTROLE"));

        try {
            while (rsProp.next()) {
                // A repeated property name overwrites the earlier value, so the last row wins.
                this.properties.put(rsProp.getString("NOME"), rsProp.getString("VALOR"));
            }
        } finally {
            rsProp.close();
        }
    }

    public void load(Element elem) throws Exception {
        this.name = XMLUtils.getRequiredAttributeAsString(elem, "name");
        this.description = XMLUtils.getRequiredContentChildAsString(elem, "description");
        this.type = XMLUtils.getRequiredAttributeAsString(elem, "type");
        this.childrenType = XMLUtils.getAttributeAsString(elem, "childrenType");
        this.url = XMLUtils.getContentChildAsString(elem, "url");
        this.properties = new HashMap<>();
        // The element must have a properties child, since getChild returns null otherwise and the
        // loop cannot start; an empty properties element yields an empty map.
        for (Object propObj : elem.getChild("properties").getChildren()) {
            Element propElem = (Element) propObj;
            this.properties.put(propElem.getName(), XMLUtils.getContentAsString(propElem));
        }
    }
    
    public Element buildElement() throws Exception {

        Element elem = new Element("control");

        XMLUtils.addAttributeElement(elem, "name", this.name);
        XMLUtils.addAttributeElement(elem, "type", this.type);
        XMLUtils.addAttributeElement(elem, "childrenType", this.childrenType);
        XMLUtils.addCDATAContentElement(elem, "description", this.description);
        XMLUtils.addCDATAContentElement(elem, "url", this.url);

        Element propElem = new Element("properties");
        // Entries come out in HashMap order, not load order, and each key is used as an element
        // name, so it must be a legal XML name for JDOM to accept it.
        for (Map.Entry<String, String> prop : this.properties.entrySet()) {
            XMLUtils.addCDATAContentElement(propElem, prop.getKey(), prop.getValue());
        }
        elem.addContent(propElem);

        return elem;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

}
