/*
 * Describes one data-dictionary field: its name, owning table, data and presentation types,
 * expression text, flags, size, order and localized descriptions. load(Element, String) reads a
 * "field" XML element and takes the table from the caller, while load(ResultSet) reads a row that
 * carries the table name itself. buildElement writes the shape that load(Element, String) reads,
 * except for the table, which stays implicit. Flags are kept as booleans and mapped from and to
 * "S"/"N" text. Fields are keyed and ordered by table, then name.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import br.com.meldaria.skw.environment.builder.dd.DataDictionary;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.jdom.Element;

public class FieldMetadata implements Comparable<FieldMetadata> {
	
	private String  name;
	private String  table;
	/**
	 * Starts as an empty TreeMap; load(ResultSet) never sets descriptions, so a row-loaded
	 * instance still has an empty map for buildElement to test. load(Element) replaces it with the
	 * parsed map.
	 */
	private Map<String, String> descriptions = new TreeMap<String, String>();
	private String  expression;
	private String  dataType;
	private String  presentationType;
	private boolean calculated;
	private boolean allowSearch;
	private boolean allowDefault;
	private boolean visibleOnSearch;
	private boolean isPresentation;
	private BigDecimal size;
	private BigDecimal order;

	public void load(Element source, String table) throws Exception {
		this.table = table;
		
		name = XMLUtils.getRequiredAttributeAsString(source, "name");
		dataType = XMLUtils.getRequiredAttributeAsString(source, "dataType");
		presentationType = XMLUtils.getRequiredAttributeAsString(source, "presentationType");
		// Only the exact text "S" sets a flag; "N", "s", a missing attribute or any other value
		// gives false.
		calculated = "S".equals(XMLUtils.getAttributeAsString(source, "calculated"));
		allowSearch = "S".equals(XMLUtils.getAttributeAsString(source, "allowSearch"));
		allowDefault = "S".equals(XMLUtils.getAttributeAsString(source, "allowDefault"));
		visibleOnSearch = "S".equals(XMLUtils.getAttributeAsString(source, "visibleOnSearch"));
		isPresentation = "S".equals(XMLUtils.getAttributeAsString(source, "isPresentation"));
		// size and order keep whatever getAttributeAsBigDecimal returns; buildElement skips either
		// one when it is null.
		size  = XMLUtils.getAttributeAsBigDecimal(source, "size");
		order = XMLUtils.getAttributeAsBigDecimal(source, "order"); 
		
		descriptions = DataDictionary.parseI18nDescription(source);
		
		expression = XMLUtils.getRequiredContentChildAsString(source, "expression");
	}

	/**
	 * Unlike the XML overload, no table is passed in, so the row must carry it in NOMETAB.
	 * Descriptions are not read here and keep their current value.
	 */
	public void load(ResultSet resultSet) throws Exception {
		// Informações básicas
		name = resultSet.getString("NOMECAMPO");
		table = resultSet.getString("NOMETAB");
		expression = resultSet.getString("EXPRESSAO");
		
		dataType = resultSet.getString("TIPCAMPO");
		presentationType = resultSet.getString("TIPOAPRESENTACAO");
		// The same rule as the XML overload applies: only "S" in a column gives true.
		calculated = "S".equals(resultSet.getString("CALCULADO"));
		allowSearch = "S".equals(resultSet.getString("PERMITEPESQUISA"));
		allowDefault = "S".equals(resultSet.getString("PERMITEPADRAO"));
		visibleOnSearch = "S".equals(resultSet.getString("VISIVELGRIDPESQUISA"));
		isPresentation = "S".equals(resultSet.getString("APRESENTACAO"));
		size  = resultSet.getBigDecimal("TAMANHO");
		order = resultSet.getBigDecimal("ORDEM");
	}

	public Element buildElement() throws Exception {
		Element result = new Element("field");
		
		// name and the two types go through setAttibuteIfNotEmpty, while the five flags are
		// written unconditionally.
		XMLUtils.setAttibuteIfNotEmpty(result, "name", this.name);
		XMLUtils.setAttibuteIfNotEmpty(result, "dataType", this.dataType);
		XMLUtils.setAttibuteIfNotEmpty(result, "presentationType", this.presentationType);
		// Flags are written back as "S" or "N", so a flag whose attribute was missing on load
		// comes out explicitly as "N".
		XMLUtils.setAttibuteValue(result, "calculated", this.calculated ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "allowSearch", this.allowSearch ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "allowDefault", this.allowDefault ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "visibleOnSearch", this.visibleOnSearch ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "isPresentation", this.isPresentation ? "S" : "N");
		// size and order are left out of the element when null instead of being written as empty
		// attributes.
		if (this.size != null) {
			XMLUtils.setAttibuteValue(result, "size", this.size);	
		}
		if (this.order != null) {
			XMLUtils.setAttibuteValue(result, "order", this.order);	
		}
		
		if (!this.descriptions.isEmpty()) {
			Element descriptionElem = new Element("descriptions");
			for (Entry<String, String> entry : this.descriptions.entrySet()) {
				XMLUtils.addCDATAContentElement(descriptionElem, entry.getKey(), entry.getValue());
			}
			result.addContent(descriptionElem);
		}
		
		// The expression child is added only when getEmptyAsNull returns non-null, so a null
		// expression produces no element.
		if (StringUtils.getEmptyAsNull(this.expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", this.expression);
		}
		
		return result;
	}
	
	/**
	 * Joins table and name with a dot; table "ORDERS" and name "ID" give "ORDERS.ID", and a null
	 * table gives "null.ID" through string concatenation.
	 */
	public String getKey() { return this.table+"."+this.name; }
	
	public String getName() { return this.name; }
	
	public String getTable() { return this.table; }
	
	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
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
	
	/**
	 * Uses the same parts as getKey: the table first, with the name breaking ties.
	 */
	public int compareTo(FieldMetadata o) {
		int result = getTable().compareTo(o.getTable());
		if (result != 0) {
			return result;
		}

		return getName().compareTo(o.getName());
	}

}
