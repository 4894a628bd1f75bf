/*
 * Stand-in for the access-management server's API (not the server itself): 
 * one schema (Global, Organization, Dynamic or a SubSchema) of a service's schema file. Changes are written back
 * to the file at once. Its attributes' defaults are the file's DefaultValues until a default configuration is
 * stored for the schema in config.json ("services" -> name -> "defaults" -> "Global", "Organization/sub"...);
 * setting defaults stores it, and from then on it holds the defaults.
 */
package com.sun.identity.sm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import org.braledex.openam.homedirectory.ConfigStore;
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
        Map<String, Set<String>> stored = storedDefaults();
        if (stored != null) {
            return stored;
        }
        Map<String, Set<String>> defaults = new HashMap<>();
        for (Element attribute : children(element, "AttributeSchema")) {
            defaults.put(attribute.getAttribute("name"), new AttributeSchema(this, attribute).getDefaultValues());
        }
        return defaults;
    }

    /**
     * Stores the default configuration of this schema: its current defaults with these values set.
     */
    public void setAttributeDefaults(Map<String, Set<String>> defaults) throws SMSException, SSOException {
        Map<String, Set<String>> stored = getAttributeDefaults();
        stored.putAll(defaults);
        storeDefaults(stored);
    }

    /**
     * The stored default configuration of this schema, or null when none is stored.
     */
    Map<String, Set<String>> storedDefaults() {
        ObjectNode defaults = ConfigStore.find(ConfigStore.read(), defaultsPath());
        return defaults == null ? null : new HashMap<>(ConfigStore.toAttributes(defaults));
    }

    void storeDefaults(Map<String, Set<String>> defaults) {
        ObjectNode root = ConfigStore.read();
        List<String> path = defaultsPath();
        ObjectNode parent = ConfigStore.findOrCreate(root, path.subList(0, path.size() - 1));
        ConfigStore.putAttributes(parent.putObject(path.get(path.size() - 1)), defaults);
        ConfigStore.write(root);
    }

    private List<String> defaultsPath() {
        StringBuilder key = new StringBuilder();
        Element schema = element;
        for (; schema.getTagName().equals("SubSchema"); schema = (Element) schema.getParentNode()) {
            key.insert(0, "/" + schema.getAttribute("name"));
        }
        return List.of("services", getServiceName(), "defaults", schema.getTagName() + key);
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
        Map<String, Set<String>> stored = storedDefaults();
        if (stored != null) {
            attributeNames.forEach(name -> stored.replace(name, Set.of()));
            storeDefaults(stored);
            return;
        }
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
