/*
 * Holds one relationship between two entities: its type, condition, expression, insert, update and
 * remove flags, and a map from local field names to target field names. It is filled either from
 * an XML "relation" element or from the current row of a result set plus a field query run through
 * QueryManager. buildElement writes the same data back as XML, so an object loaded from either
 * source can be exported. Flags are true only for the value "S"; anything else, including null,
 * reads as false.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RelationShipMetadata {


	private String fromEntity;
	private String toEntity;
	private String type;
	private String condition;
	private String expression;
	private boolean insertFlag;
	private boolean updateFlag;
	private boolean removeFlag;
	/**
	 * Keyed by local field name, so a repeated localName keeps only the last target name. Both
	 * load methods add to this map without clearing it.
	 */
	private Map<String, String> fields = new HashMap<String, String>();;
	
	
	/**
	 * The attribute names used here match the ones buildElement writes, so an element it produced
	 * loads back to the same values.
	 */
	public void load(Element source) throws Exception {
		
		this.fromEntity = XMLUtils.getAttributeAsString(source, "fromEntity");
		this.toEntity = XMLUtils.getAttributeAsString(source, "toEntity");
		this.type = XMLUtils.getAttributeAsString(source, "type");
		this.condition = XMLUtils.getContentChildAsString(source, "condition");
		this.expression = XMLUtils.getContentChildAsString(source, "expression");

		this.insertFlag = "S".equals(XMLUtils.getAttributeAsString(source, "insert"));
		this.updateFlag = "S".equals(XMLUtils.getAttributeAsString(source, "update"));
		this.removeFlag = "S".equals(XMLUtils.getAttributeAsString(source, "remove"));
		
		// The fields child and both attributes of each field are read through the required-value
		// getters.
		Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
		for (Element fieldSource :  (List<Element> ) fieldsElement.getChildren("field")) {
			this.fields.put(XMLUtils.getRequiredAttributeAsString(fieldSource, "localName"), XMLUtils.getRequiredAttributeAsString(fieldSource, "targetName"));
		}
	}
	
	/**
	 * Reads the row the cursor is on now; the caller must position it first. The field mapping
	 * comes from a second query keyed by the origin and destination instance numbers.
	 */
	public void load(QueryManager qm, ResultSet resultSet) throws Exception {
		
		this.fromEntity = resultSet.getString("FROMINSTANCE");
		this.toEntity = resultSet.getString("TOINSTANCE");
		this.type = resultSet.getString("TIPLIGACAO");
		this.condition = resultSet.getString("CONDICAO");
		this.expression = resultSet.getString("EXPRESSAO");

		this.insertFlag = "S".equals(resultSet.getString("INSERIR"));
		this.updateFlag = "S".equals(resultSet.getString("ALTERAR"));
		this.removeFlag = "S".equals(resultSet.getString("EXCLUIR"));
		
		
		ResultSet rsFields = qm.getRelationshipFields(resultSet.getBigDecimal("NUINSTORIG"), resultSet.getBigDecimal("NUINSTDEST"));
		while(rsFields.next()) {
			this.fields.put(rsFields.getString("LOCALNAME"), rsFields.getString("TARGETNAME"));
		}
		rsFields.close();
	}	


	/**
	 * Condition and expression are written as CDATA children only when not empty. The flags are
	 * always written as S or N, and the fields element is always added, even when the map is
	 * empty. Field order follows HashMap iteration.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("relation");
		
		XMLUtils.setAttibuteIfNotEmpty(result, "fromEntity", this.fromEntity);
		XMLUtils.setAttibuteIfNotEmpty(result, "toEntity", this.toEntity);
		XMLUtils.setAttibuteIfNotEmpty(result, "type", this.type);
		
		if (StringUtils.getEmptyAsNull(this.condition) != null) {
			XMLUtils.addCDATAContentElement(result, "condition", this.condition);
		}
		
		if (StringUtils.getEmptyAsNull(this.expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", this.expression);
		}
		
		
		XMLUtils.setAttibuteValue(result, "insert", (insertFlag ?"S" :"N"));
		XMLUtils.setAttibuteValue(result, "update", (updateFlag ?"S" :"N"));
		XMLUtils.setAttibuteValue(result, "remove", (removeFlag ?"S" :"N"));
		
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

	public String getKey() {
		// Null parts come out as "null"; for example, fromEntity "A" with toEntity null gives
		// "A.null".
		return new StringBuilder(String.valueOf(fromEntity)).append(".").append(toEntity).toString();
	}
	
	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public String getCondition() {
		return condition;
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
		return insertFlag;
	}


	public void setInsertFlag(boolean insertFlag) {
		this.insertFlag = insertFlag;
	}


	public boolean isUpdateFlag() {
		return updateFlag;
	}


	public void setUpdateFlag(boolean updateFlag) {
		this.updateFlag = updateFlag;
	}


	public boolean isRemoveFlag() {
		return removeFlag;
	}


	public void setRemoveFlag(boolean removeFlag) {
		this.removeFlag = removeFlag;
	}


	/**
	 * Returns the live map, so changes made by the caller change this object.
	 */
	public Map<String, String> getFields() {
		return fields;
	}


	/**
	 * Replaces the map reference; a later load call adds its entries into the map given here.
	 */
	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}


	public String getFromEntity() {
		return fromEntity;
	}


	public void setFromEntity(String fromEntity) {
		this.fromEntity = fromEntity;
	}


	public String getToEntity() {
		return toEntity;
	}


	public void setToEntity(String toEntity) {
		this.toEntity = toEntity;
	}
	
	

	
}
