package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeUtils;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * An abstract class for migrating key alias attributes to realm stores.
 * This is the "template method" in a template method design pattern in which the main method calls steps defined
 * by abstract methods.
 */
public abstract class KeyAliasMigrationUpgradeStep extends AbstractUpgradeStep {

    protected final AnnotatedServiceRegistry serviceRegistry;
    protected final String serviceName;
    protected final ServiceConfigManager scm;
    protected final List<KeyAliasToSecretIdMapping> keyAliasToSecretIdMappings;
    /**
     * False until initialize() runs. It is the only value isApplicable() returns.
     */
    protected boolean isApplicable = false;

    private final String shortReportBundleKey;

    /**
     * Creates a new upgrade step with instance of dependencies.
     *
     * @param adminTokenAction
     *         Provides a function to retrieve an admin SSOToken
     * @param factory
     *         Provides the database connections to use for the upgrade
     * @param serviceRegistry
     *         Gives access to create secret stores block
     * @param scm
     *         The {@link ServiceConfigManager}, for reading and writing service configs.
     * @param serviceName
     *         The name of the service being altered.
     * @param shortReportBundleKey
     *         Key of report associated with the upgrade. It is used in getShortReport method.
     * @param keyAliasToSecretIdMappings
     *         A list of {@link KeyAliasToSecretIdMapping} associated with the upgrade.
     */
    public KeyAliasMigrationUpgradeStep(PrivilegedAction<SSOToken> adminTokenAction, ConnectionFactory factory,
            AnnotatedServiceRegistry serviceRegistry, ServiceConfigManager scm, String serviceName,
            String shortReportBundleKey, List<KeyAliasToSecretIdMapping> keyAliasToSecretIdMappings) {
        super(adminTokenAction, factory);
        this.serviceRegistry = serviceRegistry;
        this.scm = scm;
        this.serviceName = serviceName;
        this.shortReportBundleKey = shortReportBundleKey;
        // The list reference is kept, not copied. computeAliasMappings() fills this same list, so
        // callers must pass a mutable list.
        this.keyAliasToSecretIdMappings = keyAliasToSecretIdMappings;
    }

    @Override
    public boolean isApplicable() {
        return isApplicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        // The step applies only below version 7.1.0. Mappings are computed only then, so the list
        // stays as passed in otherwise.
        isApplicable = VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7_1_0, true);

        if (isApplicable) {
            computeAliasMappings();
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString(shortReportBundleKey) + delimiter;
    }

    /**
     * Getter for the collection of {@link KeyAliasToSecretIdMapping} created from the attributes from
     * the service schema. A key alias mapping is used to migrate key aliases to a realm key/secret store.
     *
     * @return a collection of {@link KeyAliasToSecretIdMapping}.
     */
    public Collection<KeyAliasToSecretIdMapping> getKeyAliasMappings() {
        // Returns the shared field itself, so callers see what computeAliasMappings() added.
        return keyAliasToSecretIdMappings;
    }

    /**
     * Subclasses must implement this method to initial {@link KeyAliasToSecretIdMapping} and store values
     * in {@code keyAliasToSecretIdMappings} class field.
     *
     * @throws UpgradeException
     *         If any errors occur during configuration fetching.
     */
    protected abstract void computeAliasMappings() throws UpgradeException;

    /**
     * Gets an instance of {@link ServiceSchemaManager}.
     *
     * @return an {@link ServiceSchemaManager} instance for a specific serviceName.
     * @throws UpgradeException
     *         If any errors occur.
     */
    protected ServiceSchemaManager getServiceSchemaManager() throws UpgradeException {
        // Uses the service name fixed at construction.
        return getServiceSchemaManager(serviceName);
    }

    /**
     * Gets or creates global {@link KeyStoreSecretStore}.
     *
     * @return {@link KeyStoreSecretStore} instance global scope.
     * @throws SMSException
     *         If any errors occur.
     * @throws SSOException
     *         If any errors occur.
     * @throws IOException
     *         If any errors occur.
     */
    protected KeyStoreSecretStore getOrCreateGlobalKeyStore() throws SMSException, SSOException, IOException {
        // An existing global keystore is reused and a new one is created only when none exists, so
        // repeated calls add to one store.
        return SecretsUpgradeUtils.getOrCreateGlobalKeyStore(serviceRegistry);
    }

    /**
     * Adds secretId to alias mapping in a key/secret store instance.
     *
     * @param keySecretStore
     *         {@link KeyStoreSecretStore} instance.
     * @param secretId
     *         secretId key
     * @param alias
     *         alias value associated with the secretId.
     * @throws SMSException
     *         If any errors occur.
     * @throws SSOException
     *         If any errors occur.
     */
    protected void addSecretMapping(KeyStoreSecretStore keySecretStore, String secretId, String alias)
            throws SMSException, SSOException {
        // Each call maps exactly one alias to the secret ID. The secret ID is both the mapping key
        // and the purpose mapping's ID.
        keySecretStore
                .mappings()
                .add(secretId,
                        SecretsUtils.purposeMapping(secretId, Collections.singletonList(alias)));
    }

    /**
     * Removes obsolete attributes from the default configuration.
     *
     * @param serviceSchema
     *         The Service Schema which contains the attributes
     * @param attributeNames
     *         The attributes to be removed.
     * @throws SMSException
     *         If there is an error with the Service Management System.
     * @throws SSOException
     *         If there is an error with the users admin token.
     * @throws UpgradeException
     *         If any of the attributes are not valid for the default config.
     */
    protected void removeAttributesFromDefaultConfig(ServiceSchema serviceSchema,
            List<String> attributeNames) throws SMSException, SSOException, UpgradeException {

        // Attributes are handled one at a time. If one fails, those before it have already been
        // removed and stay removed.
        for (String attributeName : attributeNames) {
            // The attribute's value is removed from the default config while its schema still
            // exists, before the schema entry below is dropped.
            getDefaultConfigService().removeAttributeFromService(serviceSchema, attributeName);
            // Remove the old attribute from the default subschema if it's there.
            UpgradeUtils.removeAttributeSchema(serviceSchema, attributeName);
        }
    }
}
