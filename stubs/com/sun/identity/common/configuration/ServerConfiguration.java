/*
 * Stand-in for the access-management server's API (not the server itself): the server instances, kept in
 * config.json under "serverInstances" -> instance name ("server-default" holds the server defaults) with its
 * "serverId" and "properties" (name -> value). The new server defaults are read from serverdefaults.properties
 * on the classpath.
 */
package com.sun.identity.common.configuration;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.utils.IOUtils;

public final class ServerConfiguration {

    private static final String SERVER_INSTANCES = "serverInstances";

    private ServerConfiguration() {
    }

    /**
     * The stored properties of the server instance; none when the instance is not stored.
     */
    public static Properties getServerInstance(SSOToken token, String instanceName)
            throws SMSException, SSOException, IOException {
        Properties properties = new Properties();
        ConfigStore.read().path(SERVER_INSTANCES).path(instanceName).path("properties").fields()
                .forEachRemaining(property -> properties.setProperty(property.getKey(), property.getValue().asText()));
        return properties;
    }

    /**
     * Replaces the whole stored set of properties of the server instance, and its server id.
     */
    public static void upgradeServerInstance(SSOToken token, String instanceName, String serverId,
            Map<String, String> values) throws SMSException, SSOException, ConfigurationException {
        ObjectNode root = ConfigStore.read();
        ObjectNode instance = ConfigStore.find(root, List.of(SERVER_INSTANCES, instanceName));
        if (instance == null) {
            throw new ConfigurationException("No server instance " + instanceName);
        }
        instance.put("serverId", serverId);
        ObjectNode properties = instance.putObject("properties");
        values.forEach(properties::put);
        ConfigStore.write(root);
    }

    /**
     * The server defaults of the version being upgraded to.
     */
    public static Map<String, String> getNewServerDefaults(SSOToken token) throws IOException {
        Properties defaults = new Properties();
        defaults.load(new StringReader(IOUtils.readStream(
                ServerConfiguration.class.getResourceAsStream("/serverdefaults.properties"))));
        return Maps.fromProperties(defaults);
    }
}
