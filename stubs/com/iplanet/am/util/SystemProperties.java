/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the server's properties, kept in config.json under "properties" (the stored version under
 * com.iplanet.am.version).
 */
package com.iplanet.am.util;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.homedirectory.ConfigStore;

public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * The property's value, or null when it is not set.
     */
    public static String get(String key) {
        JsonNode value = ConfigStore.read().path("properties").get(key);
        return value == null ? null : value.asText();
    }
}
