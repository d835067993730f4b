/*
 * Represents one named property attached to a table field. It is loaded from a database row, or
 * from a "prop" element whose name attribute is the key and whose text is the value, with table
 * and field supplied by the caller. buildElement writes the value as the text of a "prop" element
 * with a name attribute, leaving table and field implicit.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class FieldPropertyMetadata implements Comparable<FieldPropertyMetadata> {
	
	private String table;
	private String field;
	private String name;
	private String value;

	/**
	 * The parameter order here is table, field, element, unlike the field and option loaders,
	 * which take the element first.
	 */
	public void load(String table, String field, Element source) throws Exception {
		this.table = table;
		this.field = field;
		name = XMLUtils.getRequiredAttributeAsString(source, "name");
		value = XMLUtils.getRequiredContentAsString(source);
	}

	public void load(ResultSet resultSet) throws Exception {
		// Informações básicas
		table = resultSet.getString("NOMETAB");
		field = resultSet.getString("NOMECAMPO");
		name  = resultSet.getString("NOME");
		value = resultSet.getString("VALOR");
	}
	
	public Element buildElement() throws Exception {
		Element result = XMLUtils.buildCDATAElement("prop", value);
		
		XMLUtils.setAttibuteValue(result, "name", this.name);
		
		return result;
	}
	
	/**
	 * Table "ORDERS", field "STATUS" and name "mask" give "ORDERS.STATUS.mask"; getFieldKey drops
	 * the last part.
	 */
	public String getKey() { return this.table+"."+this.field+"."+this.name; }
	
	public String getFieldKey() { return this.table+"."+this.field; }
	
	public String getTable() { return this.table; }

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
	
	public String getField() { return this.field; }
	
	public void setField(String field) { this.field = field; }

	/**
	 * Ordered by table, then field, then property name, the same parts getKey joins.
	 */
	public int compareTo(FieldPropertyMetadata o) {
		int result = getTable().compareTo(o.getTable());
		if (result != 0) {
			return result;
		}

		result = getField().compareTo(o.getField());
		if (result != 0) {
			return result;
		}

		return name.compareTo(o.getName());
	}

}
