/*
 * Migrates the Session service's client-based signing and encryption key-alias attributes into
 * Secrets API secret mappings. computeAliasMappings loads the global schema and records, for each
 * configured attribute-to-secret-ID pair, the alias currently set. On AM 7 or later it reads that
 * alias from the global configuration, and on older versions from the schema's attribute defaults.
 * perform then writes a mapping into the global default keystore secret store for each alias
 * found, and removes the listed alias attributes from the default configuration. The collected
 * list and the global schema are shared state, so computeAliasMappings must run before perform or
 * getDetailedReport.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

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
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.ReportBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms any required default or custom key-aliases from the Session service into the equivalent secret for use
 * with the Secrets API.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep")
public class SessionServiceSecretsApiStep extends KeyAliasMigrationUpgradeStep {

    /**
     * The log.
     */
    private static final Logger logger = LoggerFactory.getLogger(SessionServiceSecretsApiStep.class);
    /**
     * Column widths for the detailed report. Attribute names are right-padded to 57 characters and
     * secret IDs to 49, so the alias values that follow line up.
     */
    private static final int ATTRIBUTE_PADDING_SIZE = 57;
    private static final int SECRET_ID_PADDING_SIZE = 49;
    /**
     * Holds one entry per configured alias attribute, in constructor order. An entry whose alias
     * was unset holds null and is skipped when mappings are added and when the report is built,
     * but its attribute name is still passed for removal.
     */
    private final List<KeyToAliasMapping> keyToAliasMappings = new ArrayList<>();
    /**
     * Set by computeAliasMappings and reused by perform when stripping attributes; it stays null
     * until then.
     */
    private ServiceSchema globalSchema;

    /**
     * Pairs a configured attribute-to-secret-ID mapping with the alias value found for it, or with
     * null when no alias was set.
     */
    private static class KeyToAliasMapping {
        final KeyAliasToSecretIdMapping aliasToSecretIdMapping;
        final String aliasValue;

        KeyToAliasMapping(KeyAliasToSecretIdMapping aliasToSecretIdMapping, String aliasValue) {
            this.aliasToSecretIdMapping = aliasToSecretIdMapping;
            this.aliasValue = aliasValue;
        }
    }

    /**
     * Initialise an upgrade step to migrate any non-default or custom Session Service key-aliases to the equivalent
     * secrets for use with the Secrets API.
     */
    @Inject
    public SessionServiceSecretsApiStep(
            PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
            AnnotatedServiceRegistry serviceRegistry,
            @UpgradeGuiceModule.SessionServiceConfigManager ServiceConfigManager scm) {
        // The signing alias attribute maps to the client-based signing secret ID, and the
        // encryption alias attribute maps to the client-based encryption secret ID.
        super(
                adminTokenAction,
                connectionFactory,
                serviceRegistry,
                scm,
                "iPlanetAMSessionService",
                "upgrade.session.secrets.short",
                List.of(
                        new KeyAliasToSecretIdMapping(
                                KeyAliasToSecretIdMapping.KeyAliasPurpose.SIGNING,
                                "openam-session-stateless-signing-rsa-certificate-alias",
                                "am.global.services.session.clientbased.signing"
                        ),
                        new KeyAliasToSecretIdMapping(
                                KeyAliasToSecretIdMapping.KeyAliasPurpose.ENCRYPTION,
                                "openam-session-stateless-encryption-rsa-certificate-alias",
                                "am.global.services.session.clientbased.encryption"
                        )
                )
        );
    }

    @Override
    protected void computeAliasMappings() throws UpgradeException {
        try {
            // The schema has to be loaded before the mappings are built, because the pre-AM 7
            // branch reads attribute defaults from it.
            globalSchema = getServiceSchemaManager().getGlobalSchema();
        } catch (SMSException e) {
            throw new UpgradeException("Unable to load global schema for Session Service.", e);
        }

        // From AM 7 on, the alias comes from the stored global configuration. Older versions
        // consult only the schema's default values.
        if (VersionUtils.isCurrentVersionGreaterThanOrEqualsTo(VersionUtils.VersionNumber.AM_7, false)) {
            keyToAliasMappings.addAll(getMappingsFromGlobalConfig());
        } else {
            keyToAliasMappings.addAll(getMappingsFromAttributeDefaults());
        }
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.session.secrets.start");

        try {
            // Add the mappings for used aliases
            addSecretMappings();

            //remove the attributes from the global service config
            removeAliasKeyAttributesFromGlobalService(globalSchema);
        } catch (SMSException | IOException | SSOException e) {
            // A failure in either stage (adding mappings or removing attributes) is reported as
            // failed and wrapped in an UpgradeException.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to upgrade Session Service to secrets API.", e);
        }
        UpgradeProgress.reportEnd("upgrade.success");
    }

    @Override
    public String getDetailedReport(String delimiter) {
        final Map<String, String> tags = new HashMap<>();
        final ReportBuilder reportBuilder = new ReportBuilder(delimiter);

        // Rebuilt on every call from keyToAliasMappings, so the report reflects whatever
        // computeAliasMappings collected.
        buildReport(reportBuilder);

        tags.put("%LF%", delimiter);
        // The bundle template for the detailed report places the per-alias lines at %SESSION_DATA%
        // and the delimiter at %LF%.
        tags.put("%SESSION_DATA%", reportBuilder.toString());

        return UpgradeServices.tagSwapReport(tags, "upgrade.session.secrets.detailed");
    }

    private void buildReport(ReportBuilder reportBuilder) {
        reportBuilder.append("* ")
                .appendBundleValue("upgrade.session.secrets.summary");

        boolean aliasesAreDefined = false;

        for (KeyToAliasMapping keyToAliasMapping : keyToAliasMappings) {
            // Each set alias produces one tab-indented line: the padded attribute name, then the
            // padded secret ID, then the alias value.
            if (keyToAliasMapping.aliasValue != null) {
                reportBuilder.append("\t")
                        .appendRightPad(keyToAliasMapping.aliasToSecretIdMapping.getAttributeName(),
                                ATTRIBUTE_PADDING_SIZE)
                        .appendRightPad(keyToAliasMapping.aliasToSecretIdMapping.getSecretId(),
                                SECRET_ID_PADDING_SIZE)
                        .appendDelimited(keyToAliasMapping.aliasValue);
                aliasesAreDefined = true;
            }
        }

        // When no alias was set at all, a single "none" line keeps the section from being empty.
        if (!aliasesAreDefined) {
            reportBuilder.append("\t").appendBundleValue("upgrade.none");
        }
    }

    private List<KeyToAliasMapping> getMappingsFromGlobalConfig() throws UpgradeException {
        List<KeyToAliasMapping> mappings = new ArrayList<>();
        try {
            ServiceConfig globalConfig = scm.getGlobalConfig(null);
            for (KeyAliasToSecretIdMapping keyAliasToSecretIdMapping : getKeyAliasMappings()) {
                // A missing or empty attribute gives a null alias rather than an error.
                String aliasValue = getAttributeValue(globalConfig, keyAliasToSecretIdMapping.getAttributeName());
                mappings.add(new KeyToAliasMapping(keyAliasToSecretIdMapping, aliasValue));
            }
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("An error occurred while retrieving the global key aliases for Session Service.",
                    e);
        }
        return mappings;
    }

    private List<KeyToAliasMapping> getMappingsFromAttributeDefaults() {
        List<KeyToAliasMapping> mappings = new ArrayList<>();
        Map<String, Set<String>> defaultValues = globalSchema.getAttributeDefaults();
        for (KeyAliasToSecretIdMapping keyAliasToSecretIdMapping : getKeyAliasMappings()) {
            // Reads the attribute from the schema's default values, not from any stored
            // configuration.
            String aliasValue = UpgradeUtils.getAttributeString(keyAliasToSecretIdMapping.getAttributeName(),
                    defaultValues);
            mappings.add(new KeyToAliasMapping(keyAliasToSecretIdMapping, aliasValue));
        }
        return mappings;
    }

    private String getAttributeValue(ServiceConfig config, String attribute) {
        // Returns the first element of the attribute's value set, or null when the attribute is
        // absent or has no values.
        return Optional.ofNullable(config.getAttributeValue(attribute))
                .flatMap(value -> value.stream().findFirst())
                .orElse(null);
    }

    private void addSecretMappings() throws SMSException, IOException, SSOException {
        for (KeyToAliasMapping keyToAliasMapping : keyToAliasMappings) {
            if (keyToAliasMapping.aliasValue != null) {
                String secretId = keyToAliasMapping.aliasToSecretIdMapping.getSecretId();
                logger.debug("Add secret mapping for {} in global default keystore secret store with alias {}",
                        secretId , keyToAliasMapping.aliasValue);
                // The keystore is looked up again through getOrCreateGlobalKeyStore for each
                // alias, and all mappings go into the store it returns.
                addSecretMapping(getOrCreateGlobalKeyStore(), secretId, keyToAliasMapping.aliasValue);
            }
        }
    }

    private void removeAliasKeyAttributesFromGlobalService(ServiceSchema schema) throws SMSException, SSOException,
            UpgradeException {
        // Every configured attribute name is collected, including those whose alias was null, so
        // all old key-alias attributes are passed for removal.
        List<String> attributeNames = keyToAliasMappings.stream()
                .map(m -> m.aliasToSecretIdMapping.getAttributeName())
                .collect(Collectors.toList());
        removeAttributesFromDefaultConfig(schema, attributeNames);
    }
}
