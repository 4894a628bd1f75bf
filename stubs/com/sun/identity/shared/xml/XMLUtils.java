/*
 * Stand-in for the access-management server's API (not the server itself): 
 * XML parsing and printing with the JDK's DOM.
 */
package com.sun.identity.shared.xml;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * The parsed document, or null when the stream does not hold well-formed XML.
     */
    public static Document toDOMDocument(InputStream xml) {
        try (InputStream in = xml) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The node as indented XML text.
     */
    public static String print(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to print the XML", e);
        }
    }
}
