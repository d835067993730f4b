/*
 * Represents one allowed value in a field's option list, identified by table, field and value,
 * with a display order, a default marker and localized descriptions. The XML overload takes table
 * and field from the caller, because the "option" element carries only value, order, defaultOption
 * and descriptions; the row overload reads all identifiers from columns. getFieldKey groups
 * options by field, getKey identifies a single option, and compareTo orders options by the same
 * parts.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import br.com.meldaria.skw.environment.builder.dd.DataDictionary;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Element;

public class FieldOptionsMetadata implements Comparable<FieldOptionsMetadata> {
	
	private String table;
	private String field;
	private String value;
	private BigDecimal order;
	private String padrao;
	private Map<String, String> descriptions;

	public void load(Element source, String table, String field) throws Exception {
		this.table = table;
		this.field = field;
		value = XMLUtils.getRequiredAttributeAsString(source, "value");
		descriptions = DataDictionary.parseI18nDescription(source);
		try {
			// getAttributeValue returns null when the attribute is missing, and BigDecimal throws
			// on null or non-numeric text; the catch absorbs that, so order keeps its current
			// value, which is null on a new instance.
			order = new BigDecimal(source.getAttributeValue("order"));
		}
		catch (Exception e) {}
		padrao = source.getAttributeValue("defaultOption");
	}

	/**
	 * Descriptions are not read from the row and keep whatever value they had.
	 */
	public void load(ResultSet resultSet) throws Exception {
		// Informações básicas
		table = resultSet.getString("NOMETAB");
		field = resultSet.getString("NOMECAMPO");
		value = resultSet.getString("VALOR");
		
		order = resultSet.getBigDecimal("ORDEM");
		padrao = resultSet.getString("PADRAO");
	}
	
	public Element buildElement() throws Exception {
		Element result = new Element("option");
		
		if (!this.descriptions.isEmpty()) {
			Element descriptionElem = new Element("descriptions");
			for (Entry<String, String> entry : this.descriptions.entrySet()) {
				XMLUtils.addCDATAContentElement(descriptionElem, entry.getKey(), entry.getValue());
			}
			result.addContent(descriptionElem);
		}
		
		XMLUtils.setAttibuteValue(result, "value", this.value);
		// A null order is written as an empty attribute rather than being left out; reading that
		// back, new BigDecimal("") throws, so the XML loader leaves order unset.
		XMLUtils.setAttibuteValue(result, "order", this.order == null ? "" : this.order.toString());
		XMLUtils.setAttibuteValue(result, "defaultOption", this.padrao);
		
		return result;
	}
	
	/**
	 * Table "ORDERS", field "STATUS" and value "A" give "ORDERS.STATUS.A", and getFieldKey gives
	 * "ORDERS.STATUS".
	 */
	public String getKey() { return this.table+"."+this.field+"."+this.value; }
	
	public String getFieldKey() { return this.table+"."+this.field; }
	
	public String getTable() { return this.table; }

	public void setTable(String table) {
		this.table = table;
	}
	
	public String getField() { return this.field; }

	public void setField(String field) {
		this.field = field;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}
	
	public BigDecimal getOrder() {
		return order;
	}

	public void setOrder(BigDecimal order) {
		this.order = order;
	}

	public String getPadrao() {
		return padrao;
	}

	public void setPadrao(String padrao) {
		this.padrao = padrao;
	}

	public int compareTo(FieldOptionsMetadata o) {
		int result = getTable().compareTo(o.getTable());
		if (result != 0) {
			return result;
		}

		result = getField().compareTo(o.getField());
		if (result != 0) {
			return result;
		}

		// Values compare as strings, so option "10" sorts before "9".
		return value.compareTo(o.getValue());
	}

}
