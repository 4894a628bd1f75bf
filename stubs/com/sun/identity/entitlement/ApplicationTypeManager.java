/*
 * Stand-in for the access-management server's API (not the server itself): the application types, kept in
 * config.json as the sub-configurations of "applicationTypes" in the global configuration of the entitlement
 * service sunEntitlementService.
 */
package com.sun.identity.entitlement;

import java.util.List;

import javax.security.auth.Subject;

import org.braledex.openam.homedirectory.ConfigStore;

public final class ApplicationTypeManager {

    private ApplicationTypeManager() {
    }

    /**
     * The stored application type of that name, or null when there is none.
     */
    public static ApplicationType getAppplicationType(Subject adminSubject, String name) {
        return ConfigStore.find(ConfigStore.read(), List.of("services", "sunEntitlementService", "global",
                "subConfigs", "applicationTypes", "subConfigs", name)) == null ? null : new ApplicationType(name);
    }
}
