/*
 * Describes one field of a table: its name, table, description, expression, data type,
 * presentation type, five yes/no flags, size and order. It converts between a database row and a
 * field XML element in both directions. Both load methods map the same values and read a flag as
 * true only for the exact string "S". buildElement writes the element that load(Element) parses,
 * with identifying values as attributes and description and expression as CDATA children. getKey
 * combines table and name into the same identifier that getFieldKey produces in
 * FieldOptionsMetadata and FieldPropertyMetadata.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class FieldMetadata {

    private String  name;
    private String  table;
    private String  description;
    private String  expression;
    private String  dataType;
    private String  presentationType;
    /**
     * The five flags default to false and hold the "S"/"N" values of both sources as booleans.
     */
    private boolean calculated;
    private boolean allowSearch;
    private boolean allowDefault;
    private boolean visibleOnSearch;
    private boolean isPresentation;
    private BigDecimal size;
    private BigDecimal order;

    public void load(Element source) throws Exception {
        this.name = XMLUtils.getRequiredAttributeAsString(source, "name");
        this.table = XMLUtils.getRequiredAttributeAsString(source, "table");
        this.dataType = XMLUtils.getRequiredAttributeAsString(source, "dataType");
        this.presentationType = XMLUtils.getRequiredAttributeAsString(source, "presentationType");
        // Only the exact value "S" sets a flag; "N", "s", an absent attribute or any other text
        // all give false.
        this.calculated = "S".equals(XMLUtils.getAttributeAsString(source, "calculated"));
        this.allowSearch = "S".equals(XMLUtils.getAttributeAsString(source, "allowSearch"));
        this.allowDefault = "S".equals(XMLUtils.getAttributeAsString(source, "allowDefault"));
        this.visibleOnSearch = "S".equals(XMLUtils.getAttributeAsString(source, "visibleOnSearch"));
        this.isPresentation = "S".equals(XMLUtils.getAttributeAsString(source, "isPresentation"));
        this.size = XMLUtils.getAttributeAsBigDecimal(source, "size");
        this.order = XMLUtils.getAttributeAsBigDecimal(source, "order");

        // description and expression are read as child elements, not attributes, matching the
        // CDATA children written by buildElement.
        this.description = XMLUtils.getRequiredContentChildAsString(source, "description");
        this.expression = XMLUtils.getRequiredContentChildAsString(source, "expression");
    }

    /**
     * Reads only the current row; rs is neither advanced nor closed here.
     */
    public void load(ResultSet resultSet) throws Exception {
        this.name = resultSet.getString("NOMECAMPO");
        this.table = resultSet.getString("NOMETAB");
        this.description = resultSet.getString("DESCRCAMPO");
        this.expression = resultSet.getString("EXPRESSAO");
        this.dataType = resultSet.getString("TIPCAMPO");
        this.presentationType = resultSet.getString("TIPOAPRESENTACAO");
        // Same rule as the XML path: a NULL column, or anything other than "S", gives false.
        this.calculated = "S".equals(resultSet.getString("CALCULADO"));
        this.allowSearch = "S".equals(resultSet.getString("PERMITEPESQUISA"));
        this.allowDefault = "S".equals(resultSet.getString("PERMITEPADRAO"));
        this.visibleOnSearch = "S".equals(resultSet.getString("VISIVELGRIDPESQUISA"));
        this.isPresentation = "S".equals(resultSet.getString("APRESENTACAO"));
        this.size = resultSet.getBigDecimal("TAMANHO");
        this.order = resultSet.getBigDecimal("ORDEM");
    }

    public Element buildElement() throws Exception {
        Element result = new Element("field");
        XMLUtils.setAttibuteIfNotEmpty(result, "name", this.name);
        XMLUtils.setAttibuteIfNotEmpty(result, "table", this.table);
        XMLUtils.setAttibuteIfNotEmpty(result, "dataType", this.dataType);
        XMLUtils.setAttibuteIfNotEmpty(result, "presentationType", this.presentationType);
        // Flags are always written, as "S" or "N", so a flag that was absent or had any other text
        // on input comes out as "N".
        XMLUtils.setAttibuteValue(result, "calculated", this.calculated ? "S" : "N");
        XMLUtils.setAttibuteValue(result, "allowSearch", this.allowSearch ? "S" : "N");
        XMLUtils.setAttibuteValue(result, "allowDefault", this.allowDefault ? "S" : "N");
        XMLUtils.setAttibuteValue(result, "visibleOnSearch", this.visibleOnSearch ? "S" : "N");
        XMLUtils.setAttibuteValue(result, "isPresentation", this.isPresentation ? "S" : "N");

        // A null size or order is skipped rather than written, so the attribute is left off the
        // element.
        if (null != this.size) {
            XMLUtils.setAttibuteValue(result, "size", this.size);
        }
        if (null != this.order) {
            XMLUtils.setAttibuteValue(result, "order", this.order);
        }

        // CDATA lets text containing characters such as < and & be stored without entity escaping.
        // Each child is left out when getEmptyAsNull yields null for it.
        if (StringUtils.getEmptyAsNull(this.description) != null) {
            XMLUtils.addCDATAContentElement(result, "description", this.description);
        }

        if (StringUtils.getEmptyAsNull(this.expression) != null) {
            XMLUtils.addCDATAContentElement(result, "expression", this.expression);
        }

        return result;

    }

    /**
     * Builds the table-qualified name: table "TGFCAB" and name "CODPARC" give "TGFCAB.CODPARC",
     * and a null table or name is concatenated as the text "null". It has the same form as
     * getFieldKey in the option and property classes, so their entries can be matched to this
     * field.
     */
    public String getKey() {
        return this.table + "." + this.name;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getPresentationType() {
        return presentationType;
    }

    public void setPresentationType(String presentationType) {
        this.presentationType = presentationType;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public void setCalculated(boolean calculated) {
        this.calculated = calculated;
    }

    public boolean isAllowSearch() {
        return allowSearch;
    }

    public void setAllowSearch(boolean allowSearch) {
        this.allowSearch = allowSearch;
    }

    public boolean isAllowDefault() {
        return allowDefault;
    }

    public void setAllowDefault(boolean allowDefault) {
        this.allowDefault = allowDefault;
    }

    public boolean isVisibleOnSearch() {
        return visibleOnSearch;
    }

    public void setVisibleOnSearch(boolean visibleOnSearch) {
        this.visibleOnSearch = visibleOnSearch;
    }

    public BigDecimal getSize() {
        return size;
    }

    public void setSize(BigDecimal size) {
        this.size = size;
    }

    public boolean isPresentation() {
        return isPresentation;
    }

    public void setPresentation(boolean isPresentation) {
        this.isPresentation = isPresentation;
    }

    public BigDecimal getOrder() {
        return order;
    }

    public void setOrder(BigDecimal order) {
        this.order = order;
    }

    public void setTable(String table) {
        this.table = table;
    }

}
