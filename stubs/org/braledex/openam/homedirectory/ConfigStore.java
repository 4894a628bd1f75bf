/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the server's configuration store, kept as config.json in the home folder. Every stand-in reads the store
 * afresh and writes each change back at once, so the result of a run can be read on disk.
 */
package org.braledex.openam.homedirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class ConfigStore {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private ConfigStore() {
    }

    public static Path file() {
        return AMHomeDirectoryService.getHomeDirectory().resolve("config.json");
    }

    /**
     * Reads the whole store; a missing file reads as an empty store.
     */
    public static synchronized ObjectNode read() {
        try {
            Path file = file();
            return Files.exists(file) ? (ObjectNode) MAPPER.readTree(file.toFile()) : MAPPER.createObjectNode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void write(ObjectNode root) {
        try {
            MAPPER.writeValue(file().toFile(), root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Follows the keys from the node and returns the object found there, or null.
     */
    public static ObjectNode find(JsonNode node, List<String> keys) {
        for (String key : keys) {
            if (node == null) {
                return null;
            }
            node = node.get(key);
        }
        return node instanceof ObjectNode ? (ObjectNode) node : null;
    }

    /**
     * Follows the keys from the node, creating the objects that are missing.
     */
    public static ObjectNode findOrCreate(ObjectNode node, List<String> keys) {
        for (String key : keys) {
            node = node.has(key) ? (ObjectNode) node.get(key) : node.putObject(key);
        }
        return node;
    }

    public static Map<String, Set<String>> toAttributes(JsonNode attributes) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (attributes != null) {
            attributes.fields().forEachRemaining(field -> result.put(field.getKey(), toSet(field.getValue())));
        }
        return result;
    }

    public static Set<String> toSet(JsonNode values) {
        Set<String> result = new LinkedHashSet<>();
        values.forEach(value -> result.add(value.asText()));
        return result;
    }

    /**
     * Stores each attribute's values in the node, replacing the values it held.
     */
    public static void putAttributes(ObjectNode node, Map<String, Set<String>> attributes) {
        attributes.forEach((key, values) -> node.set(key, toArray(values)));
    }

    public static ArrayNode toArray(Set<String> values) {
        ArrayNode array = MAPPER.createArrayNode();
        values.forEach(array::add);
        return array;
    }

    public static List<String> names(JsonNode node) {
        List<String> names = new ArrayList<>();
        if (node != null) {
            node.fieldNames().forEachRemaining(names::add);
        }
        return names;
    }
}
