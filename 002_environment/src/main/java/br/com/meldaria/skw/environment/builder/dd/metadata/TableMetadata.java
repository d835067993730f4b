/*
 * Holds one table definition (its name, localized descriptions and sequence settings) and converts
 * it between an XML element, a database row and an output "table" element. compareTo orders tables
 * by name.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import br.com.meldaria.skw.environment.builder.dd.DataDictionary;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.jdom.Element;

public class TableMetadata implements Comparable<TableMetadata> {

    private String name;
    /**
     * Starts as an empty TreeMap so that buildElement works after load(ResultSet), which reads no
     * descriptions. load(Element) replaces it with whatever parseI18nDescription returns.
     */
    private Map<String, String> descriptions = new TreeMap<String, String>();
    private String sequenceType;
    private String sequenceFieldName;

    public void load(Element source) throws Exception {
        this.name = XMLUtils.getAttributeAsString(source, "name", true);
        this.descriptions = DataDictionary.parseI18nDescription(source);
        this.sequenceType = XMLUtils.getAttributeAsString(source, "sequenceType");
        // The XML attribute is named sequenceField while the Java field is sequenceFieldName, and
        // buildElement writes it back under sequenceField.
        this.sequenceFieldName = XMLUtils.getAttributeAsString(source, "sequenceField");
    }


    /**
     * Reads the row the caller's cursor is already on. A null column leaves the matching field
     * null, and name must be non-null before compareTo is used.
     */
    public void load(ResultSet rs) throws Exception {
        this.name = rs.getString("NOMETAB");
        this.sequenceType = rs.getString("TIPONUMERACAO");
        this.sequenceFieldName = rs.getString("CAMPONUMERACAO");
    }

    public Element buildElement() throws Exception {

        Element result = new Element("table");

        XMLUtils.setAttibuteIfNotEmpty(result, "name", this.name);

        // With no descriptions, the descriptions wrapper is left out entirely. Otherwise each
        // entry is added in the map's iteration order, which is key order for a TreeMap.
        if (!this.descriptions.isEmpty()) {
            Element descriptionElem = new Element("descriptions");
            for (Entry<String, String> entry : this.descriptions.entrySet()) {
                XMLUtils.addCDATAContentElement(descriptionElem, entry.getKey(), entry.getValue());
            }
            result.addContent(descriptionElem);
        }

        XMLUtils.setAttibuteIfNotEmpty(result, "sequenceType", this.sequenceType);

        XMLUtils.setAttibuteIfNotEmpty(result, "sequenceField", this.sequenceFieldName);

        return result;

    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(Map<String, String> descriptions) {
        this.descriptions = descriptions;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    public String getSequenceFieldName() {
        return sequenceFieldName;
    }

    public void setSequenceFieldName(String sequenceFieldName) {
        this.sequenceFieldName = sequenceFieldName;
    }

    @Override
    public int compareTo(TableMetadata o) {
        // Uses String ordering on the name. A null name on either side throws
        // NullPointerException.
        return this.getName().compareTo(o.getName());
    }
}
