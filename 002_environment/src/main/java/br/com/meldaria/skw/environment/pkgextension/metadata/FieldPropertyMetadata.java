/*
 * Holds one named property value of a table field and converts it between a database row and a
 * prop XML element. The value is the element's CDATA content while table, field and name are
 * attributes; buildElement writes that layout and load(Element) reads it.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

// <prop table="TGFCAB" field="CODPARC" name="min">0</prop>
public class FieldPropertyMetadata {

    private String table;
    private String field;
    private String name;
    private String value;

    public void load(Element source) throws Exception {
        this.table = XMLUtils.getRequiredAttributeAsString(source, "table");
        this.field = XMLUtils.getRequiredAttributeAsString(source, "field");
        this.name = XMLUtils.getRequiredAttributeAsString(source, "name");
        this.value = XMLUtils.getRequiredContentAsString(source);
    }

    /**
     * Reads only the current row; rs stays positioned and open for the caller.
     */
    public void load(ResultSet resultSet) throws Exception {
        this.table = resultSet.getString("NOMETAB");
        this.field = resultSet.getString("NOMECAMPO");
        this.name = resultSet.getString("NOME");
        this.value = resultSet.getString("VALOR");
    }

    public Element buildElement() throws Exception {
        Element result = XMLUtils.buildCDATAElement("prop", this.value);
        XMLUtils.setAttibuteValue(result, "table", this.table);
        XMLUtils.setAttibuteValue(result, "field", this.field);
        XMLUtils.setAttibuteValue(result, "name", this.name);
        return result;
    }

    /**
     * Identifies one property: the min property of TGFCAB.CODPARC gives "TGFCAB.CODPARC.min".
     * getFieldKey drops the name, so every property of that field yields "TGFCAB.CODPARC",
     * matching FieldMetadata.getKey.
     */
    public String getKey() {
        return this.table + "." + this.field + "." + this.name;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

}
