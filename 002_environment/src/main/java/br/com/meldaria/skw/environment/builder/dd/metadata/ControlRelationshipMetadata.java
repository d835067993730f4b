/*
 * Represents one ordered link from a parent control to a child control. It is loaded from a
 * database row, or from a "ctrlRelationship" element nested under the parent, whose name is passed
 * in because the element carries only toCtrl and order. buildElement writes just those two
 * attributes, so the parent is implied by where the element sits.
 */
package br.com.meldaria.skw.environment.builder.dd.metadata;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class ControlRelationshipMetadata implements Comparable<ControlRelationshipMetadata> {

	private String fromCtrl;
	private String toCtrl;
	private BigDecimal order;

	public void load(ResultSet rs) throws Exception {
		this.fromCtrl = rs.getString("FROMCTRL");
		this.toCtrl = rs.getString("TOCTRL");
		this.order = rs.getBigDecimal("ORDEM");
	}

	public void load(Element element, String fromCtrl) throws Exception {
		this.fromCtrl = fromCtrl;
		this.toCtrl = XMLUtils.getRequiredAttributeAsString(element, "toCtrl");
		// The order text is parsed by BigDecimal, so non-numeric text such as "first" throws
		// NumberFormatException.
		this.order  = new BigDecimal(XMLUtils.getRequiredAttributeAsString(element, "order"));
	}

	public Element buildElement() {
		Element ctrlRel = new Element("ctrlRelationship");
		XMLUtils.addAttributeElement(ctrlRel, "toCtrl", this.toCtrl);
		XMLUtils.addAttributeElement(ctrlRel, "order", this.order);
		return ctrlRel;
	}

	public String getFromCtrl() {
		return fromCtrl;
	}

	public void setFromCtrl(String fromCtrl) {
		this.fromCtrl = fromCtrl;
	}

	public String getToCtrl() {
		return toCtrl;
	}

	public void setToCtrl(String toCtrl) {
		this.toCtrl = toCtrl;
	}

	public BigDecimal getOrder() {
		return order;
	}

	public void setOrder(BigDecimal order) {
		this.order = order;
	}

	@Override
	public int compareTo(ControlRelationshipMetadata o) {
		int result;
		
		// Sorts by parent, then numeric order, then child name; BigDecimal comparison puts order 2
		// before 10 and treats 2 and 2.0 as equal.
		result = fromCtrl.compareTo(o.fromCtrl);
		if (result != 0) {
			return result;
		}
		
		result = this.getOrder().compareTo(o.getOrder());
		if (result != 0) {
			return result;
		}
		
		return this.toCtrl.compareTo(o.getToCtrl());
	}
}
