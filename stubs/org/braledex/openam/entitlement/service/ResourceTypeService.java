/*
 * Stand-in for the access-management server's API (not the server itself): the resource types of the realms,
 * kept in config.json under "resourceTypes" -> realm -> UUID.
 */
package org.braledex.openam.entitlement.service;

import java.util.List;

import javax.security.auth.Subject;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.identity.entitlement.EntitlementException;
import org.braledex.openam.entitlement.ResourceType;
import org.braledex.openam.homedirectory.ConfigStore;

public class ResourceTypeService {

    static final String RESOURCE_TYPES = "resourceTypes";
    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Stores a new resource type in the realm; one with the same UUID or name must not be there yet.
     */
    public ResourceType saveResourceType(Subject subject, String realm, ResourceType resourceType)
            throws EntitlementException {
        ObjectNode root = ConfigStore.read();
        ObjectNode resourceTypes = ConfigStore.findOrCreate(root, List.of(RESOURCE_TYPES, realm));
        boolean exists = resourceTypes.has(resourceType.getUUID());
        for (JsonNode stored : resourceTypes) {
            exists |= stored.path("name").asText().equals(resourceType.getName());
        }
        if (exists) {
            throw new EntitlementException("Resource type " + resourceType + " already exists in realm " + realm);
        }
        resourceTypes.set(resourceType.getUUID(), MAPPER.valueToTree(resourceType));
        ConfigStore.write(root);
        return resourceType;
    }
}
