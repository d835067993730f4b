/*
 * Holds one data-dictionary instance definition and converts it between an XML element, a database
 * row and an output XML element. Either load method fills the fields. buildElement then writes
 * them as an "instance" element, using the same attribute names that load(Element) reads, such as
 * name, tableName and parentInstance. Yes/no flags arrive as "S" strings from both sources and are
 * written back as "S" or "N". Objects of this type are ordered by name through compareTo.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import br.com.meldaria.skw.environment.builder.dd.DataDictionary;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Element;

public class InstanceMetadata implements Comparable<InstanceMetadata> {

    private String name;
    /**
     * Has no initial value, so load(Element) or setDescriptions must assign it before buildElement
     * calls isEmpty on it. load(ResultSet) reads no description column and leaves this field as it
     * was.
     */
    private Map<String, String> descriptions;
    private String tableName;
    private String expression;
    private String parentInstance;
    private String resourceId;
    private boolean root;
    private boolean filter;
    private boolean active;
    private String scriptName;

    public void load(Element source) throws Exception {
        this.name = XMLUtils.getAttributeAsString(source, "name", true);
        this.descriptions = DataDictionary.parseI18nDescription(source);
        this.tableName = XMLUtils.getAttributeAsString(source, "tableName", true);
        this.expression = XMLUtils.getContentChildAsString(source, "expression");
        this.parentInstance = XMLUtils.getAttributeAsString(source, "parentInstance");
        this.resourceId = XMLUtils.getAttributeAsString(source, "resourceId");
        // Only the exact string "S" yields true. "N", "s", a missing attribute and null all give
        // false, and the same rule applies to filter and active.
        this.root = "S".equals(XMLUtils.getAttributeAsString(source, "root"));
        this.filter = "S".equals(XMLUtils.getAttributeAsString(source, "filter"));
        this.active = "S".equals(XMLUtils.getAttributeAsString(source, "active"));
        this.scriptName = XMLUtils.getContentChildAsString(source, "scriptName");

    }

    /**
     * Reads the row the caller's result set is already positioned on and does not move the cursor.
     * Any null column leaves the matching field null.
     */
    public void load(ResultSet rs) throws Exception {
        this.name = rs.getString("NOMEINSTANCIA");
        this.tableName = rs.getString("NOMETAB");
        this.expression = rs.getString("EXPRESSAO");
        this.parentInstance = rs.getString("INSTANCIAPAI");
        this.resourceId = rs.getString("RESOURCEID");
        this.root = "S".equals(rs.getString("RAIZ"));
        this.filter = "S".equals(rs.getString("FILTRO"));
        this.active = "S".equals(rs.getString("ATIVO"));
        this.scriptName = rs.getString("NOMESCRIPTCHAVE");
    }

    public Element buildElement() throws Exception {

        Element result = new Element("instance");

        XMLUtils.setAttibuteIfNotEmpty(result, "name", this.name);

        // The descriptions wrapper is added only when the map has entries. Each entry is then
        // added under it with its key and value, in the map's iteration order.
        if (!this.descriptions.isEmpty()) {
            Element descriptionElem = new Element("descriptions");
            for (Entry<String, String> entry : this.descriptions.entrySet()) {
                XMLUtils.addCDATAContentElement(descriptionElem, entry.getKey(), entry.getValue());
            }
            result.addContent(descriptionElem);
        }

        XMLUtils.setAttibuteIfNotEmpty(result, "tableName", this.tableName);

        // expression and scriptName are written as child elements, not attributes, matching how
        // load(Element) reads them with getContentChildAsString. expression goes in CDATA and
        // scriptName as plain content.
        if (StringUtils.getEmptyAsNull(this.expression) != null) {
            XMLUtils.addCDATAContentElement(result, "expression", this.expression);
        }

        XMLUtils.setAttibuteIfNotEmpty(result, "parentInstance", this.parentInstance);

        XMLUtils.setAttibuteIfNotEmpty(result, "resourceId", this.resourceId);

        // Booleans are mapped back to the same "S"/"N" codes that load reads, so a false flag is
        // passed as "N".
        XMLUtils.setAttibuteIfNotEmpty(result, "root", this.root ? "S" : "N");

        XMLUtils.setAttibuteIfNotEmpty(result, "filter", this.filter ? "S" : "N");

        XMLUtils.setAttibuteIfNotEmpty(result, "active", this.active ? "S" : "N");

        if (StringUtils.getEmptyAsNull(this.scriptName) != null) {
            XMLUtils.addContentElement(result, "scriptName", this.scriptName);
        }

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

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    @Override
    public int compareTo(InstanceMetadata o) {
        // Plain String ordering by name, so "ORDER" sorts before "order" because uppercase letters
        // come first. A null name on either side throws NullPointerException.
        return this.getName().compareTo(o.getName());
    }
}
