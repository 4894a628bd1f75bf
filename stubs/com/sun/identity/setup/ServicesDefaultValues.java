/*
 * Stand-in for the access-management server's API (not the server itself): the values that fill the @TAG@
 * placeholders of the server's service files, taken from the server's properties in config.json.
 */
package com.sun.identity.setup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.braledex.openam.homedirectory.ConfigStore;

public final class ServicesDefaultValues {

    private ServicesDefaultValues() {
    }

    /**
     * Replaces each @KEY@ with the value of the property KEY, XML-escaped when the text is XML.
     */
    public static String tagSwap(String original, boolean xml) {
        StringBuilder result = new StringBuilder(original);
        getDefaultValues().forEach((key, value) -> {
            String swapped = xml ? StringEscapeUtils.escapeXml(value) : value;
            result.replace(0, result.length(), result.toString().replace("@" + key + "@", swapped));
        });
        return result.toString();
    }

    /**
     * The server's properties, by name.
     */
    public static Map<String, String> getDefaultValues() {
        Map<String, String> values = new LinkedHashMap<>();
        ConfigStore.read().path("properties").fields().forEachRemaining(
                property -> values.put(property.getKey(), property.getValue().asText()));
        return values;
    }
}
