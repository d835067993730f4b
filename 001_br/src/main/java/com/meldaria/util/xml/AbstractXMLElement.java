/*
 * Models one node of a parsed XML tree: subclasses supply an identifier and attribute handling,
 * and the parser fills each node with properties, text content and children grouped by element
 * name. Children are kept per name in insertion order, and a per-name identifier set enforces
 * uniqueness for children that declare themselves unique. Text builds up over several calls and is
 * normalised once by formatContent. Lookups descend the tree by matching identifiers along a
 * dotted path.
 */
package com.meldaria.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractXMLElement implements Serializable {

    private AbstractXMLElement parent;
    /**
     * Maps each element name to the list of children with that name, in the order they were added.
     */
    private Map childs;
    private Map properties;
    /**
     * Maps each element name to a map used as a set of identifiers already taken by unique
     * children; its values are always null.
     */
    private Map childsById;
    private StringBuffer content;

    public AbstractXMLElement() {

        this.properties = new HashMap();
        this.childs = new HashMap();
        this.childsById = new HashMap();
        this.content = new StringBuffer();
    }

    public abstract String getIdentifier();

    /**
     * Subclasses return true to make addChild reject a second sibling of the same name with an
     * equal identifier.
     */
    public boolean isUnique() {

        return false;
    }

    public Collection getChildByName(String name) {

        // Returns the stored list itself, so changes made by the caller alter this node's
        // children; an unknown name gives a new empty list that is not stored.
        Collection c = (Collection) this.childs.get(name);
        return c == null ? new ArrayList() : c;
    }

    public AbstractXMLElement getChildByName(String name, String identifier) {

        AbstractXMLElement element = null;

        Collection childsByName = getChildByName(name);
        if ((childsByName != null) && (childsByName.size() > 0)) {

            Iterator ite = childsByName.iterator();
            while (ite.hasNext()) {

                AbstractXMLElement currentElement = (AbstractXMLElement) ite.next();

                String id = currentElement.getIdentifier();
                // A child with a null identifier never matches, and the first match in insertion
                // order wins.
                if ((id != null) && (id.equals(identifier))) {

                    element = currentElement;
                    break;
                }
            }
        }

        return element;
    }

    public Map getChilds() {

        return this.childs;
    }

    public Map getProperties() {

        return this.properties;
    }

    public String getProperty(String name) {

        return (String) this.properties.get(name);
    }

    public void addChild(AbstractXMLElement childElement, String name) throws SAXException {

        Collection c = (Collection) this.childs.get(name);
        if (c == null) {

            c = new ArrayList();
            this.childs.put(name, c);
            // Creating both maps together keeps an identifier set present for every name that has
            // a list.
            this.childsById.put(name, new HashMap());
        }

        Map ids = (Map) this.childsById.get(name);
        // Non-unique children are not recorded in the set, so a unique child may share an
        // identifier with an earlier non-unique one.
        if (childElement.isUnique()) {

            if (ids.containsKey(childElement.getIdentifier())) {

                throw new SAXException("Identificador único violado no elemento '" + name + "': "
                        + childElement.getIdentifier());
            } else
                ids.put(childElement.getIdentifier(), null);
        }
        c.add(childElement);
    }

    public void addProperty(String name, String value) {

        this.properties.put(name, value);
    }

    public void endElement() {

    }

    public abstract void handleElement(Attributes atts, AbstractXMLElement parent)
            throws SAXException;

    public AbstractXMLElement getParent() {

        return this.parent;
    }

    public void setParent(AbstractXMLElement parent) {

        this.parent = parent;
    }

    public String getContent() {

        return this.content.toString();
    }

    public void setContent(char[] content, int start, int len) {

        // Appends rather than replaces, because the text of one element can arrive in several
        // pieces.
        this.content.append(content, start, len);
    }

    /**
     * Each dot-separated segment of path is matched as an identifier among children named
     * elementName, one level per segment. For "a.b" it finds child "a", then child "b" inside it,
     * and it returns null as soon as a segment has no match.
     */
    public AbstractXMLElement searchByElement(String elementName, String path) {

        AbstractXMLElement child = null;

        int dotIndex = path.indexOf('.');
        String thisNode = path.substring(0, dotIndex == -1 ? path.length() : dotIndex);

        child = getChildByName(elementName, thisNode);
        if (child != null) {

            if (dotIndex > -1) {

                child = child.searchByElement(elementName, path.substring(dotIndex + 1));
            }
        }

        return child;
    }

    public void formatContent() {

        if (this.content.length() > 0) {

            String text = this.content.toString();
            this.content.delete(0, this.content.length());
            // Drops every newline, then trims the ends, so "\n  text\n" becomes "text"; spaces
            // inside the text stay.
            this.content.append(text.replaceAll("\n", "").trim());
        }
    }

    private class ChildEntry {

        Collection childs = new ArrayList();
        Map childsId = new HashMap();
    }
}
