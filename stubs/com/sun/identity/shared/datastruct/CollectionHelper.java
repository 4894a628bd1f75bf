/*
 * Stand-in for the access-management server's API (not the server itself): 
 * helpers over attribute maps.
 */
package com.sun.identity.shared.datastruct;

import java.util.Map;
import java.util.Set;

public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * Returns the first value of the attribute, or null when it is absent or has no value.
     */
    public static String getMapAttr(Map<String, Set<String>> map, String name) {
        Set<String> values = map.get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    /**
     * Returns the first value of the attribute, or the default when it is absent or has no value.
     */
    public static String getMapAttr(Map<String, Set<String>> map, String name, String defaultValue) {
        String value = getMapAttr(map, name);
        return value == null ? defaultValue : value;
    }
}
