/*
 * Stand-in for the access-management server's API (not the server itself): 
 * one schema (Global, Organization, Dynamic or a SubSchema) of a service's schema file. Changes are written back
 * to the file at once.
 */
package com.sun.identity.sm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceSchema {

    private final ServiceSchemaManager manager;
    private final SchemaType type;
    private final Element element;

    ServiceSchema(ServiceSchemaManager manager, SchemaType type, Element element) {
        this.manager = manager;
        this.type = type;
        this.element = element;
    }

    public String getServiceName() {
        return manager.getName();
    }

    public SchemaType getServiceType() {
        return type;
    }

    /**
     * The attribute's schema, or null when this schema does not define it.
     */
    public AttributeSchema getAttributeSchema(String attributeName) {
        for (Element attribute : children(element, "AttributeSchema")) {
            if (attributeName.equals(attribute.getAttribute("name"))) {
                return new AttributeSchema(this, attribute);
            }
        }
        return null;
    }

    /**
     * The default values of every attribute this schema defines (an empty set where it has none).
     */
    public Map<String, Set<String>> getAttributeDefaults() {
        Map<String, Set<String>> defaults = new HashMap<>();
        for (Element attribute : children(element, "AttributeSchema")) {
            defaults.put(attribute.getAttribute("name"), new AttributeSchema(this, attribute).getDefaultValues());
        }
        return defaults;
    }

    /**
     * Sets the default values of each attribute given; an attribute the schema lacks is added to it.
     */
    public void setAttributeDefaults(Map<String, Set<String>> defaults) throws SMSException, SSOException {
        for (Map.Entry<String, Set<String>> entry : defaults.entrySet()) {
            AttributeSchema attribute = getAttributeSchema(entry.getKey());
            if (attribute == null) {
                Element added = element.getOwnerDocument().createElement("AttributeSchema");
                added.setAttribute("name", entry.getKey());
                added.setAttribute("type", "list");
                element.appendChild(added);
                attribute = new AttributeSchema(this, added);
            }
            attribute.setDefaultValues(entry.getValue());
        }
    }

    public ServiceSchema getSubSchema(String name) {
        for (Element sub : children(element, "SubSchema")) {
            if (name.equals(sub.getAttribute("name"))) {
                return new ServiceSchema(manager, type, sub);
            }
        }
        return null;
    }

    /**
     * Takes the named sub-schema out of this schema, when it has one.
     */
    public void removeSubSchema(String name) throws SMSException, SSOException {
        for (Element sub : children(element, "SubSchema")) {
            if (name.equals(sub.getAttribute("name"))) {
                element.removeChild(sub);
            }
        }
        save();
    }

    void save() throws SMSException {
        manager.save();
    }

    public static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                children.add((Element) child);
            }
        }
        return children;
    }

    public static List<Element> descendants(Element parent, String tagName) {
        List<Element> found = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (tagName.equals(child.getNodeName())) {
                    found.add((Element) child);
                }
                found.addAll(descendants((Element) child, tagName));
            }
        }
        return found;
    }

    /**
     * The AttributeValuePair children (Attribute name, Value...) as an attribute map.
     */
    public static Map<String, Set<String>> attributeValuePairs(Element parent) {
        Map<String, Set<String>> attributes = new HashMap<>();
        for (Element pair : children(parent, "AttributeValuePair")) {
            String name = children(pair, "Attribute").get(0).getAttribute("name");
            attributes.put(name, AttributeSchema.values(pair));
        }
        return attributes;
    }

    /**
     * Leaves these attributes without default values.
     */
    public void removeAttributeDefaults(Set<String> attributeNames) throws SMSException, SSOException {
        for (String name : attributeNames) {
            AttributeSchema attribute = getAttributeSchema(name);
            if (attribute != null) {
                attribute.setDefaultValues(Set.of());
            }
        }
    }

    /**
     * Takes the attribute out of this schema, if it is there.
     */
    public void removeAttributeSchema(String attributeName) throws SMSException, SSOException {
        for (Element attribute : children(element, "AttributeSchema")) {
            if (attributeName.equals(attribute.getAttribute("name"))) {
                element.removeChild(attribute);
                save();
            }
        }
    }
}
