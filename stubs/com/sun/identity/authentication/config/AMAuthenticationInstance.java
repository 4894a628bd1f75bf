/*
 * Stand-in for the access-management server's API (not the server itself): one authentication module instance
 * of a realm, kept as a named sub-configuration of its module service's realm configuration in config.json.
 */
package com.sun.identity.authentication.config;

import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;

public class AMAuthenticationInstance {

    private final String name;
    private final String type;
    private final ServiceConfig serviceConfig;

    AMAuthenticationInstance(String name, String type, ServiceConfig serviceConfig) {
        this.name = name;
        this.type = type;
        this.serviceConfig = serviceConfig;
    }

    public String getName() {
        return name;
    }

    /**
     * The module type, such as "OpenIdConnect".
     */
    public String getType() {
        return type;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /**
     * The stored values of those of the named attributes that the instance holds.
     */
    public Map<String, Set<String>> getAttributeValues(Set<String> names) {
        Map<String, Set<String>> values = serviceConfig.getAttributesWithoutDefaults();
        values.keySet().retainAll(names);
        return values;
    }

    /**
     * Replaces the stored values of each attribute given.
     */
    public void setAttributeValues(Map<String, Set<String>> values) throws SMSException, SSOException {
        serviceConfig.setAttributes(values);
    }
}
