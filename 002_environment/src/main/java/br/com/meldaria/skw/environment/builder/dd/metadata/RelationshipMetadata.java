/*
 * Describes a link from one entity to another. It holds the link type, an optional condition and
 * expression, insert/update/remove flags, and a map from local field names to target field names.
 * It is filled either from an XML element, with the source entity passed in separately, or from a
 * result set row plus a second prepared query that fetches that row's field pairs. buildElement
 * writes a "relation" element, and compareTo orders by source entity, then target entity, then the
 * field pairs. Because fields starts as a TreeMap, pairs are iterated in ascending local-name
 * order for both output and comparison.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.jdom.Element;

public class RelationshipMetadata implements Comparable<RelationshipMetadata> {

    private String fromEntity;
    private String toEntity;
    private String type;
    private String condition;
    private String expression;
    private boolean insertFlag;
    private boolean updateFlag;
    private boolean removeFlag;
    /**
     * Both load methods add to this map rather than replacing it. Loading twice merges the pairs,
     * and a repeated local name keeps only the last target name. setFields can swap in any Map,
     * and that map then decides iteration order.
     */
    private Map<String, String> fields = new TreeMap<String, String>();


    /**
     * fromEntity comes from the caller rather than from the element.
     */
    public void load(Element source, String fromEntity) throws Exception {

        this.fromEntity = fromEntity;
        this.toEntity = XMLUtils.getAttributeAsString(source, "toEntity");
        this.type = XMLUtils.getAttributeAsString(source, "type");
        this.condition = XMLUtils.getContentChildAsString(source, "condition");
        this.expression = XMLUtils.getContentChildAsString(source, "expression");
        this.insertFlag = "S".equals(XMLUtils.getAttributeAsString(source, "insert"));
        this.updateFlag = "S".equals(XMLUtils.getAttributeAsString(source, "update"));
        this.removeFlag = "S".equals(XMLUtils.getAttributeAsString(source, "remove"));

        Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
        // JDOM's getChildren returns a raw List, hence the unchecked cast. The fields child and
        // both attributes of each field are read through the required-variant helpers.
        for (Element fieldSource : (List<Element>) fieldsElement.getChildren("field")) {
            this.fields.put(XMLUtils.getRequiredAttributeAsString(fieldSource, "localName"), XMLUtils.getRequiredAttributeAsString(fieldSource, "targetName"));
        }
    }

    /**
     * resultSet must already be positioned on a relationship row. Its NUINSTORIG and NUINSTDEST
     * values bind parameters 1 and 2 of psRelationshipFields, whose rows must expose LOCALNAME and
     * TARGETNAME. The statement belongs to the caller and stays open for reuse across rows. Only
     * the result set opened here is closed, in the finally block, even if reading fails.
     */
    public void load(ResultSet resultSet, PreparedStatement psRelationshipFields) throws Exception {

        this.fromEntity = resultSet.getString("FROMINSTANCE");
        this.toEntity = resultSet.getString("TOINSTANCE");
        this.type = resultSet.getString("TIPLIGACAO");
        this.condition = resultSet.getString("CONDICAO");
        this.expression = resultSet.getString("EXPRESSAO");
        this.insertFlag = "S".equals(resultSet.getString("INSERIR"));
        this.updateFlag = "S".equals(resultSet.getString("ALTERAR"));
        this.removeFlag = "S".equals(resultSet.getString("EXCLUIR"));

        psRelationshipFields.setBigDecimal(1, resultSet.getBigDecimal("NUINSTORIG"));
        psRelationshipFields.setBigDecimal(2, resultSet.getBigDecimal("NUINSTDEST"));
        ResultSet rsRelationshipFields = null;
        try {
            rsRelationshipFields = psRelationshipFields.executeQuery();
            while (rsRelationshipFields.next()) {
                this.fields.put(rsRelationshipFields.getString("LOCALNAME"), rsRelationshipFields.getString("TARGETNAME"));
            }
        } finally {
            EnvironmentUtil.close(rsRelationshipFields);
        }

    }

    public Element buildElement() throws Exception {

        // fromEntity is not written, so the element alone does not identify the source entity, and
        // load(Element, String) expects the caller to supply it.
        Element result = new Element("relation");

        XMLUtils.setAttibuteIfNotEmpty(result, "toEntity", this.toEntity);
        XMLUtils.setAttibuteIfNotEmpty(result, "type", this.type);

        if (StringUtils.getEmptyAsNull(this.condition) != null) {
            XMLUtils.addCDATAContentElement(result, "condition", this.condition);
        }

        if (StringUtils.getEmptyAsNull(this.expression) != null) {
            XMLUtils.addCDATAContentElement(result, "expression", this.expression);
        }

        // Unlike the optional attributes above, the three flags are always passed to
        // setAttibuteValue, as S or N.
        XMLUtils.setAttibuteValue(result, "insert", this.insertFlag ? "S" : "N");
        XMLUtils.setAttibuteValue(result, "update", this.updateFlag ? "S" : "N");
        XMLUtils.setAttibuteValue(result, "remove", this.removeFlag ? "S" : "N");

        // A fields element is added even when the map is empty, which matches load(Element), since
        // that method requires this child.
        Element fieldsElem = new Element("fields");
        for (String key : this.fields.keySet()) {
            Element fieldElem = new Element("field");
            XMLUtils.setAttibuteValue(fieldElem, "localName", key);
            XMLUtils.setAttibuteValue(fieldElem, "targetName", this.fields.get(key));
            fieldsElem.addContent(fieldElem);
        }
        result.addContent(fieldsElem);

        return result;
    }

    /**
     * Builds the identity string source.target; for example, fromEntity ORDER and toEntity ITEM
     * give ORDER.ITEM. A null side becomes the text null through string concatenation.
     */
    public String getKey() {
        return fromEntity + "." + toEntity;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCondition() {
        return this.condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isInsertFlag() {
        return this.insertFlag;
    }

    public void setInsertFlag(boolean insertFlag) {
        this.insertFlag = insertFlag;
    }

    public boolean isUpdateFlag() {
        return this.updateFlag;
    }

    public void setUpdateFlag(boolean updateFlag) {
        this.updateFlag = updateFlag;
    }

    public boolean isRemoveFlag() {
        return this.removeFlag;
    }

    public void setRemoveFlag(boolean removeFlag) {
        this.removeFlag = removeFlag;
    }

    public Map<String, String> getFields() {
        return this.fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getFromEntity() {
        return this.fromEntity;
    }

    public void setFromEntity(String fromEntity) {
        this.fromEntity = fromEntity;
    }

    public String getToEntity() {
        return this.toEntity;
    }

    public void setToEntity(String toEntity) {
        this.toEntity = toEntity;
    }

    @Override
    public int compareTo(RelationshipMetadata o) {

        // fromEntity and toEntity must be non-null on both objects, or this comparison throws
        // NullPointerException.
        int result = this.fromEntity.compareTo(o.getFromEntity());
        if (result != 0) {
            return result;
        }

        result = this.toEntity.compareTo(o.toEntity);
        if (result != 0) {
            return result;
        }

        // When the endpoints are equal, both field maps are walked in parallel in iteration order.
        // A list that is a prefix of the other sorts after it: {A=X} against {A=X, B=Y} runs out
        // on this side first and returns 1.
        Iterator<Entry<String, String>> thisIte = this.fields.entrySet().iterator();
        Iterator<Entry<String, String>> oIte = o.getFields().entrySet().iterator();
        while (true) {
            if (!thisIte.hasNext() && !oIte.hasNext()) {
                return 0;
            }

            if (!thisIte.hasNext()) {
                return 1;
            }

            if (!oIte.hasNext()) {
                return -1;
            }

            Entry<String, String> thisField = thisIte.next();
            Entry<String, String> oField = oIte.next();
            // Within a pair, the target name decides before the local name. So {A=X} against {B=W}
            // gives a positive result because X follows W, even though A precedes B.
            result = thisField.getValue().compareTo(oField.getValue());
            if (result != 0) {
                return result;
            }
            result = thisField.getKey().compareTo(oField.getKey());

            if (result != 0) {
                return result;
            }

        }

    }
}
