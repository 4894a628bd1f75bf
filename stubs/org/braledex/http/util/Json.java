/*
 * Stand-in for the access-management server's API (not the server itself): 
 * parses JSON text with jackson into maps, lists, strings, numbers, booleans and null.
 */
package org.braledex.http.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    public static Object readJson(String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }
}
