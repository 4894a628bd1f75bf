/*
 * Stand-in for the access-management server's API (not the server itself): the authentication module
 * instances of one realm. The instances of module type T are the sub-configurations of the realm's
 * configuration of the service iPlanetAMAuthTService in config.json.
 */
package com.sun.identity.authentication.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;
import org.braledex.openam.homedirectory.ConfigStore;

public class AMAuthenticationManager {

    private static final Pattern MODULE_SERVICE = Pattern.compile("iPlanetAMAuth(.+)Service");

    private final SSOToken token;
    private final String realm;

    public AMAuthenticationManager(SSOToken token, String realm) throws AMConfigurationException {
        try {
            new OrganizationConfigManager(token, realm);
        } catch (SMSException e) {
            throw new AMConfigurationException(e);
        }
        this.token = token;
        this.realm = realm;
    }

    /**
     * Every module instance of the realm, of any type.
     */
    public Set<AMAuthenticationInstance> getAuthenticationInstances() throws AMConfigurationException {
        Set<AMAuthenticationInstance> instances = new LinkedHashSet<>();
        ObjectNode services = ConfigStore.find(ConfigStore.read(), List.of("services"));
        for (String service : ConfigStore.names(services)) {
            Matcher matcher = MODULE_SERVICE.matcher(service);
            if (matcher.matches()) {
                for (String name : ConfigStore.names(
                        ConfigStore.find(services, List.of(service, "realms", realm, "subConfigs")))) {
                    instances.add(instance(service, matcher.group(1), name));
                }
            }
        }
        return instances;
    }

    /**
     * The names of the realm's module instances of that type.
     */
    public Set<String> getModuleInstanceNames(String type) throws AMConfigurationException {
        Set<String> names = new LinkedHashSet<>();
        for (AMAuthenticationInstance instance : getAuthenticationInstances(type)) {
            names.add(instance.getName());
        }
        return names;
    }

    /**
     * The named module instance of the realm, or null when there is none.
     */
    public AMAuthenticationInstance getAuthenticationInstance(String name) throws AMConfigurationException {
        for (AMAuthenticationInstance instance : getAuthenticationInstances()) {
            if (instance.getName().equals(name)) {
                return instance;
            }
        }
        return null;
    }

    private AMAuthenticationInstance instance(String service, String type, String name)
            throws AMConfigurationException {
        try {
            return new AMAuthenticationInstance(name, type,
                    new ServiceConfigManager(service, token).getOrganizationConfig(realm, null).getSubConfig(name));
        } catch (SMSException | SSOException e) {
            throw new AMConfigurationException(e);
        }
    }

    /**
     * The realm's module instances of that type.
     */
    public Set<AMAuthenticationInstance> getAuthenticationInstances(String type) throws AMConfigurationException {
        Set<AMAuthenticationInstance> instances = new LinkedHashSet<>();
        for (AMAuthenticationInstance instance : getAuthenticationInstances()) {
            if (instance.getType().equals(type)) {
                instances.add(instance);
            }
        }
        return instances;
    }
}
