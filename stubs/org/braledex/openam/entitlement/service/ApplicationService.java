/*
 * Stand-in for the access-management server's API (not the server itself): the applications (policy sets) of
 * one realm, kept in config.json under "applications" -> realm -> application name.
 */
package org.braledex.openam.entitlement.service;

import java.util.List;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.identity.entitlement.Application;
import com.sun.identity.entitlement.EntitlementException;
import org.braledex.openam.homedirectory.ConfigStore;

public class ApplicationService {

    private final String realm;

    ApplicationService(String realm) {
        this.realm = realm;
    }

    /**
     * Stores the application, replacing one of the same name; the resource types it names must be in the realm.
     */
    public Application saveApplication(Application application) throws EntitlementException {
        ObjectNode root = ConfigStore.read();
        for (String uuid : application.getResourceTypeUuids()) {
            if (ConfigStore.find(root, List.of(ResourceTypeService.RESOURCE_TYPES, realm, uuid)) == null) {
                throw new EntitlementException("No resource type " + uuid + " in realm " + realm);
            }
        }
        ConfigStore.findOrCreate(root, List.of("applications", realm)).set(application.getName(),
                ResourceTypeService.MAPPER.valueToTree(application));
        ConfigStore.write(root);
        return application;
    }
}
