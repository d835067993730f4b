/*
 * Holds one access item (id, acronym, sequence and description) and moves it between three forms:
 * a database row read by load(ResultSet, QueryManager), an acessItem XML element read by
 * load(Element), and the element produced by buildElement. All four values are written as child
 * elements, with description in a CDATA section, so the output of buildElement has the shape that
 * load(Element) reads back.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class AcessItemMetadata {

    private String acessId;

    private String acronym;

    private BigDecimal sequence;

    private String description;

    public Element buildElement() throws Exception {

        Element elem = new Element("acessItem");

        XMLUtils.addContentElement(elem, "acessId", this.acessId);
        XMLUtils.addContentElement(elem, "acronym", this.acronym);
        // sequence must be set before this call, because toString is invoked on it directly.
        XMLUtils.addContentElement(elem, "sequence", this.sequence.toString());
        XMLUtils.addCDATAContentElement(elem, "description", this.description);

        return elem;

    }

    /**
     * Reads only the current row, so the caller must position rs and keeps ownership of it; qm is
     * not used here.
     */
    public void load(ResultSet rs, QueryManager qm) throws Exception {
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

}
