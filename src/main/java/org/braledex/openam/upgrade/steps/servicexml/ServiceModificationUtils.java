package org.braledex.openam.upgrade.steps.servicexml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects edits of the XML attributes of a service schema document, each element found by an XPath, and applies
 * them to the document.
 */
public final class ServiceModificationUtils {

    private ServiceModificationUtils() {
    }

    /**
     * The edits of one schema document, grouped by the Service elements they apply inside.
     */
    public static final class ServiceModifier {

        private final Map<String, ElementModifier> services = new LinkedHashMap<>();

        /**
         * The edits inside the Service elements the path (relative to the document element) finds.
         */
        public ElementModifier forService(String servicePath) {
            return services.computeIfAbsent(servicePath, path -> new ElementModifier());
        }

        /**
         * Applies every collected edit to the document.
         */
        public void modify(Document document) throws XPathExpressionException {
            XPath xpath = XPathFactory.newInstance().newXPath();
            for (Map.Entry<String, ElementModifier> service : services.entrySet()) {
                for (Element element : find(xpath, document.getDocumentElement(), service.getKey())) {
                    service.getValue().modify(xpath, element);
                }
            }
        }
    }

    /**
     * The attribute values to set on the elements found, and the edits of elements below them.
     */
    public static final class ElementModifier {

        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final Map<String, ElementModifier> paths = new LinkedHashMap<>();

        /**
         * The edits of the elements the path finds below this one (a path starting with "/" also stays below it).
         */
        public ElementModifier forPath(String path) {
            return paths.computeIfAbsent(path, key -> new ElementModifier());
        }

        public ElementModifier addAttributeModifier(String name, String value) {
            attributes.put(name, value);
            return this;
        }

        private void modify(XPath xpath, Element element) throws XPathExpressionException {
            attributes.forEach(element::setAttribute);
            for (Map.Entry<String, ElementModifier> path : paths.entrySet()) {
                String relative = path.getKey().startsWith("/") ? "." + path.getKey() : path.getKey();
                for (Element found : find(xpath, element, relative)) {
                    path.getValue().modify(xpath, found);
                }
            }
        }
    }

    private static List<Element> find(XPath xpath, Node context, String path) throws XPathExpressionException {
        NodeList nodes = (NodeList) xpath.evaluate(path, context, XPathConstants.NODESET);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
