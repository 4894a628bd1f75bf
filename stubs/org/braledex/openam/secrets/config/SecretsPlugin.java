/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the secrets plugin. Installing it creates the global secrets configuration: the global key store
 * secret store "default-keystore" over the server's key store; starting it needs that configuration.
 */
package org.braledex.openam.secrets.config;

import javax.inject.Inject;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import org.braledex.openam.plugins.PluginException;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.AMKeyProvider;

/**
 * Installing creates the global key store secret store "default-keystore" only when the registry
 * lacks it, so repeated installs keep the stored one; starting only checks it exists and ignores
 * both arguments.
 */
public class SecretsPlugin {

    static final String DEFAULT_KEYSTORE = "default-keystore";

    private final AnnotatedServiceRegistry serviceRegistry;

    @Inject
    public SecretsPlugin(AnnotatedServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    public void onInstall() throws PluginException {
        try {
            if (serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, DEFAULT_KEYSTORE).isEmpty()) {
                serviceRegistry.createGlobalInstance(DEFAULT_KEYSTORE,
                        new DefaultKeyStoreSecretStore(new AMKeyProvider(), "entrypass"));
            }
        } catch (SMSException | SSOException e) {
            throw new PluginException("Unable to install the secrets configuration: " + e.getMessage());
        }
    }

    public void onStartup(StartupType startupType) throws PluginException {
        onStartup(startupType, true);
    }

    public void onStartup(StartupType startupType, boolean notifyListeners) throws PluginException {
        try {
            if (serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, DEFAULT_KEYSTORE).isEmpty()) {
                throw new PluginException("The secrets configuration is not installed");
            }
        } catch (SMSException | SSOException e) {
            throw new PluginException("Unable to read the secrets configuration: " + e.getMessage());
        }
    }
}
