/*
 * Stand-in for the access-management server's API (not the server itself): 
 * JSON text of JSON values, written with jackson.
 */
package org.braledex.openam.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.json.JsonValue;

public final class JsonStrings {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonStrings() {
    }

    public static String toString(JsonValue value) throws IOException {
        return MAPPER.writeValueAsString(value.getObject());
    }
}
