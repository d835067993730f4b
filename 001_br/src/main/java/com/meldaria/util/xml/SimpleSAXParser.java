/*
 * Builds a tree of AbstractXMLElement objects from an XML stream through SAX callbacks. Element
 * names are first registered to classes. On each start tag the matching class is instantiated, the
 * previous current element is saved on a stack, and on the end tag the finished element is
 * attached to that parent under its tag name. Unregistered "property" tags add a name/value pair
 * to the current element, and any other unregistered tag aborts parsing. Names registered as
 * required are tracked during each parse and checked once the document has been read.
 */
package com.meldaria.util.xml;

import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleSAXParser extends DefaultHandler {

    private AbstractXMLElement root;

    private AbstractXMLElement currentXMLElement;

    /**
     * Maps each registered element name to its class; startElement creates instances with
     * newInstance, so each class needs an accessible no-argument constructor.
     */
    private Map xmlElements = new HashMap();

    /**
     * Maps each required element name to whether it has been seen in the current parse.
     */
    private Map requiredXmlElements = new HashMap();

    /**
     * Holds the enclosing elements of the open registered tags; only non-null parents are pushed.
     */
    private Stack elementsStack;

    public void registryXMLElementClass(String elementName, Class elementClass) {
        registryXMLElementClass(elementName, elementClass, false);
    }

    public void registryXMLElementClass(String elementName, Class elementClass,
            boolean required) {

        // Registering a name again replaces its class, and a later call with required false does
        // not remove an earlier required mark.
        this.xmlElements.put(elementName, elementClass);
        if (required)
            this.requiredXmlElements.put(elementName, Boolean.FALSE);
    }

    public AbstractXMLElement getRoot() {

        return this.root;
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Unregistered tags such as "property" created no element, so their end tags change
        // nothing.
        if (this.xmlElements.get(qName) != null) {

            AbstractXMLElement parent = null;
            try {
                // An empty stack means the closing element has no parent: it is the top element of
                // a parse started without parentElement.
                parent = (AbstractXMLElement) this.elementsStack.pop();
            } catch (EmptyStackException empty) {
                parent = null;
            }
            this.currentXMLElement.formatContent();
            if (parent != null) {

                parent.addChild(this.currentXMLElement, qName);
                this.currentXMLElement.endElement();
                this.currentXMLElement = parent;

            } else {

                // With no parent, current stays on this element, so after parsing it still points
                // at the root.
                this.currentXMLElement.endElement();
            }

        }
    }

    public void parse(InputStream in) throws Exception {

        parse(in, null);
    }

    public void parse(InputStream in, AbstractXMLElement parentElement) throws Exception {

        // State is reset on each call so one instance can parse several streams, and root is
        // cleared so the first element of this stream becomes the new root.
        this.elementsStack = new Stack();
        // A given parentElement becomes the parent of the document's top element, which is added
        // to it as a child when it closes.
        this.currentXMLElement = parentElement;
        this.root = null;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(this);
        // DefaultHandler's own error callbacks ignore recoverable errors and throw on fatal ones.
        xmlReader.setErrorHandler(this);

        InputSource inSource = new InputSource(in);
        clearRequiredStatus();
        xmlReader.parse(inSource);
        // Runs only when the whole document was parsed without an exception.
        verifyRequiredElements();
    }

    @Override
    public synchronized void startElement(String namespaceURI, String localName, String qName,
            Attributes atts) throws SAXException {

        Class elementClass = (Class) this.xmlElements.get(qName);

        try {

            if (elementClass != null) {

                if (this.requiredXmlElements.get(qName) != null)
                    this.requiredXmlElements.put(qName, Boolean.TRUE);

                AbstractXMLElement parent = this.currentXMLElement;
                // The previous current element is saved here so that endElement can restore it.
                if (parent != null)
                    this.elementsStack.push(parent);

                this.currentXMLElement = (AbstractXMLElement) elementClass.newInstance();
                this.currentXMLElement.setParent(parent);
                // The new element is not yet added to its parent; addChild runs only when its end
                // tag arrives, after all its own children.
                this.currentXMLElement.handleElement(atts, parent);

                if (this.root == null) {

                    this.root = this.currentXMLElement;
                }

            } else {

                if (qName.equals("property")) {

                    XMLAttributeValidator.validate(atts, "property", "name,value");
                    // A property that appears before any registered element has no element to
                    // attach to.
                    if (this.currentXMLElement == null) {

                        throw new IllegalStateException(
                                "Formato do XML inválido, 'property' sem elemento de ligação");
                    }

                    this.currentXMLElement.addProperty(atts.getValue("name"), atts
                            .getValue("value"));

                } else {

                    throw new IllegalStateException("Sem handle para este elemento: " + qName);
                }
            }

        } catch (Exception e) {

            // SAX exceptions are rethrown as they are, while any other exception, including
            // failures from newInstance or handleElement, is wrapped with the original kept as its
            // cause.
            if (e instanceof SAXException)
                throw (SAXException) e;

            SAXException error = new SAXException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {

        if (this.currentXMLElement != null) {

            // Text after a child's end tag goes to the enclosing element, because current has been
            // restored to it. Text outside any registered element is dropped when no parentElement
            // was given.
            this.currentXMLElement.setContent(ch, start, length);
        }
    }

    private void clearRequiredStatus() {

        Iterator ite = this.requiredXmlElements.entrySet().iterator();
        while (ite.hasNext()) {

            Map.Entry entry = (Map.Entry) ite.next();
            // Existing keys are reset to FALSE so that a name seen in an earlier parse does not
            // count for this one.
            entry.setValue(Boolean.FALSE);
        }
    }

    private void verifyRequiredElements() throws SAXException {

        Iterator ite = this.requiredXmlElements.entrySet().iterator();
        while (ite.hasNext()) {

            Map.Entry entry = (Map.Entry) ite.next();
            // Throws at the first missing name in map iteration order, so only one missing element
            // is reported.
            if (entry.getValue().equals(Boolean.FALSE)) {

                throw new SAXException("Elemento requerido faltando: " + entry.getKey());
            }
        }
    }
}
