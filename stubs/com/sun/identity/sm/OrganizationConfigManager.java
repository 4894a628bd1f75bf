/*
 * Stand-in for the access-management server's API (not the server itself): 
 * one realm of the store. The realms are listed in config.json under "realms" ("/" and "/a/b" paths); a service
 * is assigned to a realm while it has an organization configuration there.
 */
package com.sun.identity.sm;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.homedirectory.ConfigStore;

public class OrganizationConfigManager {

    private final String realm;

    public OrganizationConfigManager(SSOToken token, String realm) throws SMSException {
        this.realm = realm;
        if (!realms().contains(realm)) {
            throw new SMSException("Realm not found: " + realm);
        }
    }

    public Set<String> getAssignedServices() throws SMSException {
        Set<String> assigned = new LinkedHashSet<>();
        ConfigStore.read().path("services").fields().forEachRemaining(service -> {
            if (service.getValue().path("realms").has(realm)) {
                assigned.add(service.getKey());
            }
        });
        return assigned;
    }

    public void unassignService(String serviceName) throws SMSException {
        ObjectNode root = ConfigStore.read();
        ObjectNode realms = ConfigStore.find(root, List.of("services", serviceName, "realms"));
        if (realms == null || realms.remove(realm) == null) {
            throw new SMSException(serviceName + " is not assigned to " + realm);
        }
        ConfigStore.write(root);
    }

    /**
     * The names, relative to this realm, of the realms below it; only direct children unless recursive.
     */
    public Set<String> getSubOrganizationNames(String pattern, boolean recursive) throws SMSException {
        String prefix = "/".equals(realm) ? "/" : realm + "/";
        Set<String> names = new LinkedHashSet<>();
        for (String other : realms()) {
            String relative = other.startsWith(prefix) ? other.substring(prefix.length()) : "";
            if (!relative.isEmpty() && (recursive || !relative.contains("/"))) {
                names.add(relative);
            }
        }
        return names;
    }

    private static Set<String> realms() {
        Set<String> realms = new LinkedHashSet<>(Set.of("/"));
        for (JsonNode name : ConfigStore.read().path("realms")) {
            realms.add(name.asText());
        }
        return realms;
    }
}
