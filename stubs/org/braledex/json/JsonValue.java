/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a JSON value (map, list, string, number, boolean or null) with a fluent API.
 */
package org.braledex.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonValue {

    private final Object object;

    private JsonValue(Object object) {
        this.object = object instanceof JsonValue ? ((JsonValue) object).getObject() : object;
    }

    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    /**
     * A new, empty JSON object.
     */
    public static Map<String, Object> object() {
        return new LinkedHashMap<>();
    }

    public Object getObject() {
        return object;
    }

    /**
     * Sets the field of this JSON object.
     */
    @SuppressWarnings("unchecked")
    public JsonValue put(String key, Object value) {
        ((Map<String, Object>) object).put(key, value instanceof JsonValue ? ((JsonValue) value).getObject() : value);
        return this;
    }

    /**
     * The member of this JSON object; it holds null when there is no such member or this is not an object.
     */
    public JsonValue get(String key) {
        return new JsonValue(object instanceof Map ? ((Map<?, ?>) object).get(key) : null);
    }

    public String asString() {
        return (String) object;
    }
}
