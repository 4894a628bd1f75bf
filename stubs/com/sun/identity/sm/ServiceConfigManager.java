/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the configurations of one service in config.json: "services" -> name -> "global" (the global
 * configuration) and "realms" -> realm (each realm's organization configuration; a named service instance other
 * than "default" has its own key in place of "realms"), each holding "attributes" and named "subConfigs".
 */
package com.sun.identity.sm;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.homedirectory.ConfigStore;
import org.w3c.dom.Element;

public class ServiceConfigManager {

    private final String serviceName;

    public ServiceConfigManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        if (!ServiceSchemaManager.serviceExists(serviceName)) {
            throw new ServiceNotFoundException(serviceName);
        }
        this.serviceName = serviceName;
    }

    public ServiceConfigManager(SSOToken token, String serviceName, String version)
            throws SMSException, SSOException {
        this(serviceName, token);
    }

    /**
     * The global configuration; it need not exist yet (see {@link ServiceConfig#exists()}).
     */
    public ServiceConfig getGlobalConfig(String groupName) throws SMSException, SSOException {
        return new ServiceConfig(serviceName, List.of("global"), serviceName, SchemaType.GLOBAL, List.of());
    }

    /**
     * The realm's organization configuration; it need not exist yet (see {@link ServiceConfig#exists()}). A named
     * service instance other than "default" is kept under its name in place of "realms" and must exist.
     */
    public ServiceConfig getOrganizationConfig(String realm, String groupName) throws SMSException, SSOException {
        String instance = groupName == null || groupName.equals("default") ? "realms" : groupName;
        if (!instance.equals("realms")
                && ConfigStore.find(ConfigStore.read(), List.of("services", serviceName, instance, realm)) == null) {
            throw new SMSException("No instance " + groupName + " of " + serviceName + " in realm " + realm,
                    "sms-no-such-instance");
        }
        return new ServiceConfig(serviceName, List.of(instance, realm), realm, SchemaType.ORGANIZATION, List.of());
    }

    /**
     * Creates the global configuration with these attributes, or replaces the attributes it has.
     */
    public void createGlobalConfig(Map<String, Set<String>> attributes) throws SMSException, SSOException {
        ObjectNode root = ConfigStore.read();
        ObjectNode global = ConfigStore.findOrCreate(root, List.of("services", serviceName, "global"));
        ConfigStore.putAttributes(global.putObject("attributes"), attributes);
        if (!global.has("subConfigs")) {
            global.putObject("subConfigs");
        }
        ConfigStore.write(root);
    }

    /**
     * Adds the configuration of a service document: ServicesConfiguration / Service / Configuration /
     * GlobalConfiguration, with AttributeValuePair (Attribute name, Value...) and nested SubConfiguration
     * (name, id) elements.
     */
    public void addConfiguration(InputStream xml) throws SMSException, SSOException {
        try {
            Element document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                    .getDocumentElement();
            for (Element global : ServiceSchema.descendants(document, "GlobalConfiguration")) {
                createGlobalConfig(ServiceSchema.attributeValuePairs(global));
                addSubConfigurations(getGlobalConfig(null), global);
            }
        } catch (SMSException e) {
            throw e;
        } catch (Exception e) {
            throw new SMSException("Unable to read the service configuration", e);
        }
    }

    private void addSubConfigurations(ServiceConfig parent, Element element) throws SMSException {
        for (Element sub : ServiceSchema.children(element, "SubConfiguration")) {
            String name = sub.getAttribute("name");
            String id = sub.hasAttribute("id") ? sub.getAttribute("id") : null;
            parent.addSubConfig(name, id, 0, ServiceSchema.attributeValuePairs(sub));
            addSubConfigurations(parent.getSubConfig(name), sub);
        }
    }
}
