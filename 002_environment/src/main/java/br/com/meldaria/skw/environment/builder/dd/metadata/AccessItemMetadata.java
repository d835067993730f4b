/*
 * Holds one access item (id, acronym, sequence, description) that can be filled from a database
 * row or from an "acessItem" XML element, and written out again as such an element by
 * buildElement. The child names buildElement writes are the same ones load(Element) reads, so its
 * output can be loaded back. Instances sort by access id, then by acronym.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class AccessItemMetadata implements Comparable<AccessItemMetadata> {
	
	private String acessId;
	private String acronym;
	private BigDecimal sequence;
	private String description;

	public Element buildElement() throws Exception {
		Element elem = new Element("acessItem");
		XMLUtils.addContentElement(elem, "acessId", this.acessId);
		XMLUtils.addContentElement(elem, "acronym", this.acronym);
		// sequence is turned into text with toString, so it must be set before this call; a row
		// loaded with a null SEQUENCIA leaves it null.
		XMLUtils.addContentElement(elem, "sequence", this.sequence.toString());
		XMLUtils.addCDATAContentElement(elem, "description", this.description);		
		return elem;
	}

	public void load(ResultSet rs) throws Exception {
		this.acessId = rs.getString("IDACESSO");
		this.acronym = rs.getString("SIGLA");
		this.sequence = rs.getBigDecimal("SEQUENCIA");
		this.description = rs.getString("DESCRICAO");
	}	

	public void load(Element elem) {
		this.acessId = XMLUtils.getContentChildAsString(elem, "acessId");
		this.acronym = XMLUtils.getContentChildAsString(elem, "acronym");
		this.sequence = XMLUtils.getContentChildAsBigDecimal(elem, "sequence");
		this.description = XMLUtils.getContentChildAsString(elem, "description");		
	}

	public String getAcessId() {
		return acessId;
	}

	public void setAcessId(String acessId) {
		this.acessId = acessId;
	}

	public String getAcronym() {
		return acronym;
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	public BigDecimal getSequence() {
		return sequence;
	}

	public void setSequence(BigDecimal sequence) {
		this.sequence = sequence;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int compareTo(AccessItemMetadata o) {
		// Ordering is by access id first, and acronym only breaks ties, e.g. ("A","Z") sorts
		// before ("B","A").
		int result = this.acessId.compareTo(o.getAcessId());
		if (result != 0) {
			return result;
		}
		return this.acronym.compareTo(o.getAcronym());
	}
}
