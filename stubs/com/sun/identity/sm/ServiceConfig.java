/*
 * Stand-in for the access-management server's API (not the server itself): 
 * one stored configuration of a service (its global configuration, a realm's organization configuration, or a
 * named sub-configuration below one of them), kept in config.json under "services". Each call reads the store
 * afresh and each change is written back at once.
 */
package com.sun.identity.sm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import org.braledex.openam.homedirectory.ConfigStore;

public class ServiceConfig {

    private static final String ATTRIBUTES = "attributes";
    private static final String SUB_CONFIGS = "subConfigs";
    private static final String ID = "id";

    private final String serviceName;
    private final List<String> keys;
    private final String name;
    private final SchemaType type;
    private final List<String> subSchemaIds;

    ServiceConfig(String serviceName, List<String> keys, String name, SchemaType type, List<String> subSchemaIds) {
        this.serviceName = serviceName;
        this.keys = keys;
        this.name = name;
        this.type = type;
        this.subSchemaIds = subSchemaIds;
    }

    public String getName() {
        return name;
    }

    public boolean exists() {
        return node(ConfigStore.read()) != null;
    }

    /**
     * The stored values over the schema's default values (an unreadable schema file fails unchecked).
     */
    public Map<String, Set<String>> getAttributes() {
        ServiceSchema schema;
        try {
            schema = ServiceSchemaManager.findSchema(serviceName, type, subSchemaIds);
        } catch (SMSException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Map<String, Set<String>> attributes = schema == null ? new HashMap<>() : schema.getAttributeDefaults();
        attributes.putAll(getAttributesWithoutDefaults());
        return attributes;
    }

    public Map<String, Set<String>> getAttributesWithoutDefaults() {
        ObjectNode node = node(ConfigStore.read());
        return new HashMap<>(ConfigStore.toAttributes(node == null ? null : node.get(ATTRIBUTES)));
    }

    /**
     * The stored values of the attribute, or null when none are stored.
     */
    public Set<String> getAttributeValue(String attributeName) {
        return getAttributesWithoutDefaults().get(attributeName);
    }

    /**
     * Replaces the stored values of each attribute given.
     */
    public void setAttributes(Map<String, Set<String>> attributes) throws SMSException {
        ObjectNode root = ConfigStore.read();
        List<String> path = path();
        path.add(ATTRIBUTES);
        ConfigStore.putAttributes(ConfigStore.findOrCreate(root, path), attributes);
        ConfigStore.write(root);
    }

    public void addAttribute(String attributeName, Set<String> values) throws SMSException {
        replaceAttributeValues(attributeName, Set.of(), values);
    }

    public void removeAttribute(String attributeName) throws SMSException, SSOException {
        ObjectNode root = ConfigStore.read();
        ObjectNode attributes = ConfigStore.find(node(root), List.of(ATTRIBUTES));
        if (attributes != null && attributes.remove(attributeName) != null) {
            ConfigStore.write(root);
        }
    }

    /**
     * Takes the old values out of the attribute and puts the new ones in.
     */
    public void replaceAttributeValues(String attributeName, Set<String> oldValues, Set<String> newValues)
            throws SMSException {
        Set<String> stored = getAttributeValue(attributeName);
        Set<String> values = new LinkedHashSet<>(stored == null ? Set.of() : stored);
        values.removeAll(oldValues);
        values.addAll(newValues);
        setAttributes(Map.of(attributeName, values));
    }

    public Set<String> getSubConfigNames() throws SMSException {
        return getSubConfigNames("*", null);
    }

    /**
     * The names of the sub-configurations that match the pattern ("*" matches any run of characters) and, when a
     * schema id is given, that were made from that sub-schema.
     */
    public Set<String> getSubConfigNames(String pattern, String schemaId) throws SMSException {
        Set<String> names = new LinkedHashSet<>();
        ObjectNode node = node(ConfigStore.read());
        ObjectNode subConfigs = node == null ? null : (ObjectNode) node.get(SUB_CONFIGS);
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        for (String subName : ConfigStore.names(subConfigs)) {
            if (subName.matches(regex)
                    && (schemaId == null || schemaId.equals(subConfigs.get(subName).path(ID).asText()))) {
                names.add(subName);
            }
        }
        return names;
    }

    /**
     * The named sub-configuration, or null when there is none.
     */
    public ServiceConfig getSubConfig(String subConfigName) throws SMSException {
        ObjectNode node = node(ConfigStore.read());
        ObjectNode sub = ConfigStore.find(node, List.of(SUB_CONFIGS, subConfigName));
        return sub == null ? null : subConfig(subConfigName, sub.path(ID).asText(subConfigName));
    }

    /**
     * Adds a sub-configuration made from the given sub-schema (the name is the sub-schema when none is given).
     */
    public void addSubConfig(String subConfigName, String subConfigId, int priority, Map<String, Set<String>> attrs)
            throws SMSException {
        ObjectNode root = ConfigStore.read();
        ObjectNode node = node(root);
        if (node == null) {
            throw new SMSException("Configuration " + name + " of " + serviceName + " does not exist");
        }
        if (ConfigStore.find(node, List.of(SUB_CONFIGS, subConfigName)) != null) {
            throw new SMSException("Sub-configuration " + subConfigName + " already exists");
        }
        ObjectNode sub = ConfigStore.findOrCreate(node, List.of(SUB_CONFIGS, subConfigName));
        sub.put(ID, subConfigId == null ? subConfigName : subConfigId);
        ConfigStore.putAttributes(sub.putObject(ATTRIBUTES), attrs);
        sub.putObject(SUB_CONFIGS);
        ConfigStore.write(root);
    }

    public void removeSubConfig(String subConfigName) throws SMSException {
        ObjectNode root = ConfigStore.read();
        ObjectNode subConfigs = ConfigStore.find(node(root), List.of(SUB_CONFIGS));
        if (subConfigs == null || subConfigs.remove(subConfigName) == null) {
            throw new SMSException("Sub-configuration " + subConfigName + " does not exist");
        }
        ConfigStore.write(root);
    }

    private ServiceConfig subConfig(String subConfigName, String id) {
        List<String> subKeys = new ArrayList<>(keys);
        subKeys.add(SUB_CONFIGS);
        subKeys.add(subConfigName);
        List<String> ids = new ArrayList<>(subSchemaIds);
        ids.add(id);
        return new ServiceConfig(serviceName, subKeys, subConfigName, type, ids);
    }

    private ObjectNode node(ObjectNode root) {
        return ConfigStore.find(root, path());
    }

    private List<String> path() {
        List<String> path = new ArrayList<>(List.of("services", serviceName));
        path.addAll(keys);
        return path;
    }

    public Map<String, Set<String>> getAttributesWithoutDefaultsForRead() {
        return getAttributesWithoutDefaults();
    }

    /**
     * Removes the stored values of these attributes (the schema's defaults then apply).
     */
    public void removeAttributes(Set<String> attributeNames) throws SMSException {
        ObjectNode root = ConfigStore.read();
        ObjectNode attributes = ConfigStore.find(node(root), List.of(ATTRIBUTES));
        if (attributes != null) {
            attributes.remove(attributeNames);
            ConfigStore.write(root);
        }
    }
}
