/*
 * Holds one allowed value of a field, with its display label, identified by table, field and
 * value. It converts between a database row and an option XML element. buildElement puts the label
 * in CDATA content and table, field and value in attributes, which is the layout load(Element)
 * reads.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class FieldOptionsMetadata {

    private String table;
    private String field;
    private String value;
    private String label;

    public void load(Element source) throws Exception {
        this.table = XMLUtils.getRequiredAttributeAsString(source, "table");
        this.field = XMLUtils.getRequiredAttributeAsString(source, "field");
        this.value = XMLUtils.getRequiredAttributeAsString(source, "value");
        // The label is the element's own text content, not a child element or an attribute.
        this.label = XMLUtils.getRequiredContentAsString(source);
    }

    public void load(ResultSet resultSet) throws Exception {
        this.table = resultSet.getString("NOMETAB");
        this.field = resultSet.getString("NOMECAMPO");
        this.value = resultSet.getString("VALOR");
        this.label = resultSet.getString("OPCAO");
    }

    public Element buildElement() throws Exception {
        Element result = XMLUtils.buildCDATAElement("option", this.label);
        XMLUtils.setAttibuteValue(result, "table", this.table);
        XMLUtils.setAttibuteValue(result, "field", this.field);
        XMLUtils.setAttibuteValue(result, "value", this.value);
        return result;
    }

    /**
     * Identifies one option: table "TGFCAB", field "STATUS" and value "A" give "TGFCAB.STATUS.A".
     * getFieldKey drops the value, so all options of that field share "TGFCAB.STATUS", the same
     * form as FieldMetadata.getKey.
     */
    public String getKey() {
        return this.table + "." + this.field + "." + this.value;
    }

    public String getFieldKey() {
        return this.table + "." + this.field;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
