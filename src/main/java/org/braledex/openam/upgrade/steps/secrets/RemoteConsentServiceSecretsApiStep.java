/*
 * Moves the Remote Consent Service signing and encryption key aliases out of service configuration
 * and into secret mappings on keystore secret stores. computeAliasMappings reads the global
 * defaults and each realm's organization config, and fills two maps that the object keeps. perform
 * then writes those aliases as secret mappings, first in the global keystore and then in per-realm
 * keystores. It also strips the old alias attributes from realm configs and from the global
 * defaults. getDetailedReport renders the same two maps, so it is only meaningful after the maps
 * are computed.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeGuiceModule;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.UpgradeUtils;
import org.braledex.openam.upgrade.steps.ReportBuilder;
import org.braledex.util.LambdaExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step to migrate the RCS signing and encryption aliases from the service configuration
 * to the secrets API.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep"
)
public class RemoteConsentServiceSecretsApiStep extends KeyAliasMigrationUpgradeStep {

    /**
     * Only used for debug messages that trace each secret mapping as it is added.
     */
    private static final Logger logger = LoggerFactory.getLogger(RemoteConsentServiceSecretsApiStep.class);

    private static final String REMOTE_CONSENT_SERVICE = "RemoteConsentService";
    private static final String RCS_DATA = "%RCS_DATA%";
    /**
     * Column widths passed to appendRightPad in the report: 25 for the realm column, 19 for the
     * attribute name and 56 for the secret id.
     */
    private static final int PADDING_SIZE = 25;
    private static final int KEY_PADDING_SIZE = 19;
    private static final int PURPOSE_PADDING_SIZE = 56;
    /**
     * Global default attributes of the organization schema, set by computeAliasMappings before any
     * default alias is looked up.
     */
    private Map<String, Set<String>> defaultConfigAttributes;
    /**
     * Secret mapping to default alias; a mapping whose default attribute has no value has no entry
     * here.
     */
    private final Map<KeyAliasToSecretIdMapping, String> defaultAliasValues = new HashMap<>();
    /**
     * Secret mapping to a map of realm to alias; an inner map can be empty when realms have config
     * but none set the attribute.
     */
    private final Map<KeyAliasToSecretIdMapping, Map<String, String>> realmToAliasMappings = new HashMap<>();

    /**
     * Inject the relevant dependencies and configure the RCS specific attributes of this step.
     *
     * @param adminTokenAction      Represents the admin token.
     * @param factory               The connection factory.
     * @param serviceRegistry       The annotated service registry.
     * @param scm                   The RCS-specific Service Config Manager.
     */
    @Inject
    public RemoteConsentServiceSecretsApiStep(PrivilegedAction<SSOToken> adminTokenAction,
                                              @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory,
                                              AnnotatedServiceRegistry serviceRegistry,
                                              @UpgradeGuiceModule.RemoteConsentServiceConfigManager
                                              ServiceConfigManager scm) {
        // Two mappings are registered: signingKeyAlias to the RSA response signing secret id, and
        // encryptionKeyAlias to the request encryption secret id.
        super(adminTokenAction,
              factory,
              serviceRegistry,
              scm,
              REMOTE_CONSENT_SERVICE,
              "upgrade.rcs.secrets.short",
              List.of(
                      new KeyAliasToSecretIdMapping(KeyAliasToSecretIdMapping.KeyAliasPurpose.SIGNING,
                                                    "signingKeyAlias",
                                                    "am.services.oauth2.remote.consent.response.signing.RSA"),
                      new KeyAliasToSecretIdMapping(KeyAliasToSecretIdMapping.KeyAliasPurpose.ENCRYPTION,
                                                    "encryptionKeyAlias",
                                                    "am.services.oauth2.remote.consent.request.encryption")));
    }

    @Override
    protected void computeAliasMappings() throws UpgradeException {
        try {
            // Loaded first because computeDefaultAliases reads this field through
            // getOptionalDefaultStringAttribute.
            defaultConfigAttributes = getDefaultConfigAttributes();
            for (KeyAliasToSecretIdMapping keyAliasToSecretIdMapping : getKeyAliasMappings()) {
                computeDefaultAliases(defaultAliasValues, keyAliasToSecretIdMapping);
                computeRealmAliases(realmToAliasMappings, keyAliasToSecretIdMapping);
            }
        } catch (SMSException e) {
            // The SMSException is appended to the message text rather than passed as the cause.
            throw new UpgradeException("An error occurred while retrieving the signing keys for Remote Consent Service."
                    + e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.rcs.secrets.start");
        try {
            // Order matters: realm aliases are migrated before the global default attributes are
            // removed from the schema.
            upgradeDefaultKeys();
            upgradeRealmKeys();
            // Attribute removal is the last step, after both the default and realm aliases have
            // been copied into secret stores.
            removeAliasKeyAttributesFromGlobalService(getServiceSchemaManager().getOrganizationSchema());
        } catch (SMSException | SSOException | IOException | RealmLookupException e) {
            // Any failure ends the progress line with the failure key before the exception is
            // rethrown, so success is reported only when all three steps complete.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to upgrade Remote Consent Service to secrets API.", e);
        }
        UpgradeProgress.reportEnd("upgrade.success");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        ReportBuilder rb = new ReportBuilder(delimiter);

        buildGlobalKeysReport(rb);
        buildRealmKeysReport(rb);
        // %LF% in the report template is replaced by the caller's delimiter, and RCS_DATA by the
        // assembled key tables.
        tags.put("%LF%", delimiter);
        tags.put(RCS_DATA, rb.toString());

        return UpgradeServices.tagSwapReport(tags, "upgrade.rcs.secrets.default.report");
    }

    private void buildGlobalKeysReport(ReportBuilder rb) {
        rb.append("* ").appendBundleValue("upgrade.rcs.secrets.global.summary");
        // Prints the "none" marker when no default alias was found, which leaves the loop below
        // with nothing to add.
        if (defaultAliasValues.isEmpty()) {
            rb.append("\t").appendBundleValue("upgrade.none");
        }
        for (Map.Entry<KeyAliasToSecretIdMapping, String> defaultAliasValue : defaultAliasValues.entrySet()) {
            KeyAliasToSecretIdMapping mapping = defaultAliasValue.getKey();
            rb.append("\t").appendRightPad(mapping.getAttributeName(), KEY_PADDING_SIZE).
                    appendRightPad(mapping.getSecretId(), PURPOSE_PADDING_SIZE).
                    appendDelimited(defaultAliasValue.getValue());
        }
    }

    private void buildRealmKeysReport(ReportBuilder rb) {
        rb.append("* ").appendBundleValue("upgrade.rcs.secrets.realm.summary");
        // Checks the inner maps rather than the outer one, because a mapping key can hold an empty
        // realm map.
        if (!aliasMappingValuesPresent(realmToAliasMappings)) {
            rb.append("\t").appendBundleValue("upgrade.none");
        }
        // Writes one row for each realm holding an alias, for example signingKeyAlias, then its
        // secret id, then realm /a, then alias k1.
        realmToAliasMappings.forEach((mapping, realmAliases) -> realmAliases.forEach((realm, aliasValue) ->
                rb.append("\t").
                        appendRightPad(mapping.getAttributeName(), KEY_PADDING_SIZE).
                        appendRightPad(mapping.getSecretId(), PURPOSE_PADDING_SIZE).
                        appendRightPad(realm, PADDING_SIZE).
                        appendDelimited(aliasValue)
        ));
    }

    private void computeDefaultAliases(Map<KeyAliasToSecretIdMapping, String> defaultAliasValues,
                                       KeyAliasToSecretIdMapping keyAliasToSecretIdMapping) {
        // If the default attribute is missing, the lambda returns null and computeIfAbsent leaves
        // no entry, so that mapping is neither reported nor migrated.
        defaultAliasValues.computeIfAbsent(keyAliasToSecretIdMapping, k ->
                getOptionalDefaultStringAttribute(keyAliasToSecretIdMapping).orElse(null));
    }

    private void computeRealmAliases(Map<KeyAliasToSecretIdMapping, Map<String, String>> realmToAliasMappings,
                                     KeyAliasToSecretIdMapping keyAliasToSecretIdMapping) throws UpgradeException {
        // rethrowFunction lets the checked UpgradeException from computeRealmToAliasMappings pass
        // through computeIfAbsent; a null result adds no entry.
        realmToAliasMappings.computeIfAbsent(keyAliasToSecretIdMapping,
                LambdaExceptionUtils.rethrowFunction(
                        k -> computeRealmToAliasMappings(keyAliasToSecretIdMapping).orElse(null)));
    }

    private Map<String, Set<String>> getDefaultConfigAttributes() throws UpgradeException, SMSException {
        ServiceSchema serviceSchema = getServiceSchemaManager().getOrganizationSchema();
        return getDefaultConfigService().getDefaultsForService(serviceSchema);
    }

    private Optional<String> getOptionalStringAttribute(Map<String, Set<String>> attributes, String attributeName) {
        // ofNullable turns a missing attribute value into an empty Optional instead of a null.
        return Optional.ofNullable(UpgradeUtils.getAttributeString(attributeName, attributes));
    }

    private Optional<String> getOptionalDefaultStringAttribute(KeyAliasToSecretIdMapping mapping) {
        return getOptionalStringAttribute(defaultConfigAttributes, mapping.getAttributeName());
    }

    private Optional<Map<String, String>> computeRealmToAliasMappings(KeyAliasToSecretIdMapping mapping)
            throws UpgradeException {
        // Stays empty unless at least one realm has an existing organization config, which makes
        // the caller skip this mapping entirely.
        Optional<Map<String, String>> realmAliasMappings = Optional.empty();
        for (String realm : getRealmNames()) {
            ServiceConfig organizationConfig = getServiceConfig(realm);
            // Realms without the service configured are skipped, so they get no keystore and no
            // secret mapping.
            if (organizationConfig != null && organizationConfig.exists()) {
                // The map is created only when the first configured realm is found.
                if (realmAliasMappings.isEmpty()) {
                    realmAliasMappings = Optional.of(new HashMap<>());
                }
                // A realm whose config lacks the attribute maps to null and is not added. For
                // example, /a with signingKeyAlias k1 and /b without it give {/a=k1}.
                realmAliasMappings.get().computeIfAbsent(realm, s ->
                        getOptionalStringAttribute(organizationConfig.getAttributes(),
                                mapping.getAttributeName()).orElse(null));
            }
        }
        return realmAliasMappings;
    }

    private boolean aliasMappingValuesPresent(Map<KeyAliasToSecretIdMapping, Map<String, String>> mappings) {
        // True if any mapping has at least one realm alias, and false for an empty outer map.
        return mappings.entrySet().stream().anyMatch(e -> !e.getValue().isEmpty());
    }

    private ServiceConfig getServiceConfig(String realm) throws UpgradeException {
        try {
            // Looks up the realm's organization config with a null config name; SMS and SSO
            // failures become UpgradeException with the realm in the message.
            return scm.getOrganizationConfig(realm, null);
        } catch (SMSException | SSOException e) {
            throw new UpgradeException(String.format("Failed to retrieve organization config for realm %s", realm), e);
        }
    }

    private void upgradeDefaultKeys() throws SMSException, IOException, SSOException {
        for (Map.Entry<KeyAliasToSecretIdMapping, String> entry : defaultAliasValues.entrySet()) {
            KeyAliasToSecretIdMapping mapping = entry.getKey();
            logger.debug("Add secret mapping for {} in global default keystore secret store with alias {}",
                         mapping.getSecretId(), entry.getValue());
            // Each default alias becomes a mapping from the secret id to that alias in the global
            // keystore secret store, which getOrCreateGlobalKeyStore supplies.
            addSecretMapping(getOrCreateGlobalKeyStore(), mapping.getSecretId(), entry.getValue());
        }
    }

    private void upgradeRealmKeys() throws SMSException, RealmLookupException, SSOException, UpgradeException {
        for (Map.Entry<KeyAliasToSecretIdMapping, Map<String, String>> entry : realmToAliasMappings.entrySet()) {
            KeyAliasToSecretIdMapping mapping = entry.getKey();
            for (Map.Entry<String, String> realmKey : entry.getValue().entrySet()) {
                String realmPath = realmKey.getKey();
                // Obtained once per realm and mapping pair, so a realm holding both aliases
                // reaches this call twice.
                KeyStoreSecretStore realmKeySecretStore = SecretsUpgradeUtils.createRealmKeyStore(serviceRegistry,
                                                                                                  realmPath);
                String keyAlias = realmKey.getValue();
                logger.debug("Add secret mapping for {} in realm {} with alias {}",
                             mapping.getSecretId(), realmPath, keyAlias);
                addSecretMapping(realmKeySecretStore, mapping.getSecretId(), keyAlias);
                // The realm attribute is removed only after its secret mapping has been added, and
                // the config is fetched again from the manager rather than reused.
                getServiceConfig(realmPath).removeAttribute(mapping.getAttributeName());
            }
        }
    }

    private void removeAliasKeyAttributesFromGlobalService(ServiceSchema schema) throws SMSException, SSOException,
                                                                                        UpgradeException {
        // Both attribute names are removed from the global defaults, whether or not they held a
        // value.
        List<String> attributeNames = getKeyAliasMappings().stream()
                .map(KeyAliasToSecretIdMapping::getAttributeName).collect(Collectors.toList());
        removeAttributesFromDefaultConfig(schema, attributeNames);
    }
}
