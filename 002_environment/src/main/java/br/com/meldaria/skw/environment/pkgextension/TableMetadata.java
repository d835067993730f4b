/*
 * Holds the name, description and numbering settings of one table, loaded either from a table XML
 * element or from the current row of a query result. buildElement writes them back as a table
 * element with name, sequenceType and sequenceField attributes and a CDATA description child, the
 * same layout that load(Element) reads.
 */
package br.com.meldaria.skw.environment.pkgextension;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class TableMetadata {

	private String name;
	private String description;
	private String sequenceType;
	private String sequenceFieldName;	
	
	
	public void load(Element source) throws Exception {
		name = XMLUtils.getRequiredAttributeAsString(source, "name");
		description = XMLUtils.getRequiredContentChildAsString(source, "description");
		
		sequenceType = XMLUtils.getAttributeAsString(source, "sequenceType");
		sequenceFieldName = XMLUtils.getAttributeAsString(source, "sequenceField");
	}
	
	
	/**
	 * Reads the row the cursor is on, so the caller must position the ResultSet first.
	 */
	public void load(ResultSet rs) throws Exception {
		name = rs.getString( "NOMETAB" );		
		description = rs.getString( "DESCRTAB" );		
		sequenceType = rs.getString( "TIPONUMERACAO" );
		sequenceFieldName = rs.getString( "CAMPONUMERACAO" );
	}
	

	public Element buildElement() throws Exception {
		
		Element result = new Element("table");
		XMLUtils.setAttibuteIfNotEmpty(result, "name", name);
		
		// The description child is omitted when getEmptyAsNull yields null for it.
		if( StringUtils.getEmptyAsNull(description) != null ) {
			XMLUtils.addCDATAContentElement(result, "description", description);
		}
		
		XMLUtils.setAttibuteIfNotEmpty(result, "sequenceType", sequenceType );
		XMLUtils.setAttibuteIfNotEmpty(result, "sequenceField", sequenceFieldName);
		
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


	public String getSequenceType() {
		return sequenceType;
	}


	public void setSequenceType(String sequenceType) {
		this.sequenceType = sequenceType;
	}


	public String getSequenceFieldName() {
		return sequenceFieldName;
	}


	public void setSequenceFieldName(String sequenceFieldName) {
		this.sequenceFieldName = sequenceFieldName;
	}
	
}
