/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the installed plugins, kept in config.json as the list "plugins" of their names.
 */
package org.braledex.openam.plugins;

import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import org.braledex.openam.homedirectory.ConfigStore;

public class PluginRegistry {

    private static final String PLUGINS = "plugins";

    public Set<String> getInstalledPluginNames() throws SSOException, SMSException {
        return new LinkedHashSet<>(ConfigStore.toSet(ConfigStore.read().path(PLUGINS)));
    }

    /**
     * A plugin is known by the simple name of its class.
     */
    public String getPluginName(Object plugin) {
        return plugin.getClass().getSimpleName();
    }

    public void addPlugin(Object plugin) throws SMSException, SSOException {
        Set<String> names = getInstalledPluginNames();
        names.add(getPluginName(plugin));
        ObjectNode root = ConfigStore.read();
        root.set(PLUGINS, ConfigStore.toArray(names));
        ConfigStore.write(root);
    }
}
