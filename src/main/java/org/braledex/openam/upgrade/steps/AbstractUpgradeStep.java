package org.braledex.openam.upgrade.steps;

import java.security.PrivilegedAction;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.upgrade.UpgradeException;

/**
 * The base of every upgrade step: the framework calls {@link #initialize()}, then {@link #isApplicable()}, then
 * {@link #perform()} on an applicable step, and prints its reports.
 */
public abstract class AbstractUpgradeStep {

    /**
     * The texts of the upgrade.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("amUpgrade");

    private static final DefaultConfigService DEFAULT_CONFIG_SERVICE = new DefaultConfigService();

    private final PrivilegedAction<SSOToken> adminTokenAction;
    protected final ConnectionFactory connectionFactory;

    public AbstractUpgradeStep(PrivilegedAction<SSOToken> adminTokenAction, ConnectionFactory connectionFactory) {
        this.adminTokenAction = adminTokenAction;
        this.connectionFactory = connectionFactory;
    }

    /**
     * Reads what the step needs from the stored configuration.
     */
    public abstract void initialize() throws UpgradeException;

    public abstract boolean isApplicable();

    /**
     * Changes the stored configuration.
     */
    public abstract void perform() throws UpgradeException;

    public abstract String getShortReport(String delimiter);

    public abstract String getDetailedReport(String delimiter);

    protected SSOToken getAdminToken() {
        return adminTokenAction.run();
    }

    /**
     * The names of all realms, the root realm "/" included.
     */
    protected Set<String> getRealmNames() throws UpgradeException {
        try {
            Set<String> realms = new LinkedHashSet<>();
            realms.add("/");
            for (String realm : new OrganizationConfigManager(getAdminToken(), "/").getSubOrganizationNames("*", true)) {
                realms.add("/" + realm);
            }
            return realms;
        } catch (SMSException e) {
            throw new UpgradeException("Unable to list the realms", e);
        }
    }

    /**
     * The schema manager of the service; UpgradeException when the service is absent or cannot be read.
     */
    protected ServiceSchemaManager getServiceSchemaManager(String serviceName) throws UpgradeException {
        try {
            return new ServiceSchemaManager(serviceName, getAdminToken());
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to read the schema of " + serviceName, e);
        }
    }

    protected DefaultConfigService getDefaultConfigService() {
        return DEFAULT_CONFIG_SERVICE;
    }

    /**
     * The default configuration of a service: the default values of its schema's attributes.
     */
    protected static final class DefaultConfigService {

        public Map<String, Set<String>> getDefaultsForService(ServiceSchema serviceSchema) {
            return serviceSchema.getAttributeDefaults();
        }

        /**
         * Sets the defaults of the service's schema of that type to these values.
         */
        public void setDefaultsForService(String serviceName, Map<String, Set<String>> defaults,
                SchemaType schemaType, ServiceSchema serviceSchema) throws SMSException, SSOException {
            serviceSchema.setAttributeDefaults(defaults);
        }

        /**
         * Takes the attribute's value out of the service's default configuration: the schema's default and, for
         * the global schema, the stored global configuration.
         */
        public void removeAttributeFromService(ServiceSchema serviceSchema, String attributeName)
                throws SMSException, SSOException {
            serviceSchema.removeAttributeDefaults(Set.of(attributeName));
            if (serviceSchema.getServiceType() == SchemaType.GLOBAL) {
                new ServiceConfigManager(serviceSchema.getServiceName(), null).getGlobalConfig(null)
                        .removeAttribute(attributeName);
            }
        }
    }
}
