/*
 * Describes one instance: its name, the table it is based on, an expression, a parent instance, a
 * resource id and a description. It is read from a database row or an instance XML element and
 * written back by buildElement. buildElement places name, tableName, parentInstance and resourceId
 * in attributes and description and expression in CDATA children, and skips empty values.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class InstanceMetadata {

    private String name;
    private String description;
    private String tableName;
    private String expression;
    private String parentInstance;
    private String resourceId;

    public void load(Element source) throws Exception {
        // description and expression are child elements while the other four values are
        // attributes, mirroring the layout buildElement writes.
        this.name = XMLUtils.getRequiredAttributeAsString(source, "name");
        this.description = XMLUtils.getRequiredContentChildAsString(source, "description");
        this.tableName = XMLUtils.getRequiredAttributeAsString(source, "tableName");
        this.expression = XMLUtils.getContentChildAsString(source, "expression");
        this.parentInstance = XMLUtils.getAttributeAsString(source, "parentInstance");
        this.resourceId = XMLUtils.getAttributeAsString(source, "resourceId");
    }

    /**
     * Reads only the current row, and the caller positions and closes rs. A column that is SQL
     * NULL leaves the matching field null.
     */
    public void load(ResultSet rs) throws Exception {
        this.name = rs.getString("NOMEINSTANCIA");
        this.description = rs.getString("DESCRINSTANCIA");
        this.tableName = rs.getString("NOMETAB");
        this.expression = rs.getString("EXPRESSAO");
        this.parentInstance = rs.getString("INSTANCIAPAI");
        this.resourceId = rs.getString("RESOURCEID");
    }

    public Element buildElement() throws Exception {
        Element result = new Element("instance");
        XMLUtils.setAttibuteIfNotEmpty(result, "name", this.name);
        // Attributes and children are kept apart in the element, so although the attribute calls
        // are mixed in between, the only child order is description then expression.
        if (StringUtils.getEmptyAsNull(this.description) != null) {
            XMLUtils.addCDATAContentElement(result, "description", this.description);
        }
        XMLUtils.setAttibuteIfNotEmpty(result, "tableName", this.tableName);
        if (StringUtils.getEmptyAsNull(this.expression) != null) {
            XMLUtils.addCDATAContentElement(result, "expression", this.expression);
        }
        XMLUtils.setAttibuteIfNotEmpty(result, "parentInstance", this.parentInstance);
        XMLUtils.setAttibuteIfNotEmpty(result, "resourceId", this.resourceId);
        return result;
    }

    public String getName() {
        return name;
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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getParentInstance() {
        return parentInstance;
    }

    public void setParentInstance(String parentInstance) {
        this.parentInstance = parentInstance;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

}
