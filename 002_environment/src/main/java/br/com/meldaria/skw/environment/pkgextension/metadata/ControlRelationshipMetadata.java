/*
 * Represents a directed link between two controls, identified by name. It is read from a
 * FROMCTRL/TOCTRL row or from the fromCtrl and toCtrl attributes of a ctrlRelationship element,
 * and is written back as that same element.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class ControlRelationshipMetadata {

    private String fromCtrl;

    private String toCtrl;

    /**
     * Reads only the current row; positioning and closing rs stay with the caller.
     */
    public void load(ResultSet rs) throws Exception {

        this.fromCtrl = rs.getString("FROMCTRL");
        this.toCtrl = rs.getString("TOCTRL");
    }

    public void load(Element element) throws Exception {
        this.fromCtrl = XMLUtils.getRequiredAttributeAsString(element, "fromCtrl");
        this.toCtrl = XMLUtils.getRequiredAttributeAsString(element, "toCtrl");
    }

    /**
     * Both names go out as attributes, matching what load(Element) expects.
     */
    public Element buildElement() {

        Element ctrlRel = new Element("ctrlRelationship");
        XMLUtils.addAttributeElement(ctrlRel, "fromCtrl", this.fromCtrl);
        XMLUtils.addAttributeElement(ctrlRel, "toCtrl", this.toCtrl);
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

}
