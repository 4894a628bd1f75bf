/*
 * Moves custom audit field filters from the AuditService fieldFilterPolicy attribute into
 * blacklistFieldFilters during upgrade. initialize reads the old attribute from three places: the
 * global schema defaults (or the global config when the current version is below OPENAM_14), the
 * realm schema defaults, and each realm's config. It strips every value found in the fixed default
 * list and keeps what remains in instance fields. isApplicable reports whether any of those sets
 * is non-empty, and perform merges each non-empty set into the matching blacklistFieldFilters
 * defaults or realm config. initialize must run before perform and the reports, because all of
 * them read the fields it fills.
 */
package org.braledex.openam.upgrade.steps;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This upgrade step is responsible for migrating the AuditService's "fieldFilterPolicy" attribute to the new
 * "blacklistFieldFilters" attribute in both the global and realm schemas and configs.
 *
 * Only custom values are copied; values found in the old default fieldFilterPolicy list are left out.
 */
@UpgradeStepInfo(dependsOn = {"org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep",
        "org.braledex.openam.upgrade.steps.UpgradeGlobalAuditStep"})
public class UpgradeAuditFieldFilterPolicyStep extends AbstractUpgradeStep {

    private static final Logger logger =
            LoggerFactory.getLogger(UpgradeAuditFieldFilterPolicyStep.class);

    private static final String OLD_FIELD_FILTER_POLICY_ATTR_NAME = "fieldFilterPolicy";
    private static final String NEW_BLACKLIST_FIELD_FILTER_ATTR_NAME = "blacklistFieldFilters";
    // These values count as the old defaults, and getCustomFieldFilterPolicyValues removes them,
    // so only values outside this list are carried over. Matching is by exact string, including
    // letter case and placeholder tokens such as %AM_COOKIE_NAME%.
    private static final Set<String> OLD_FIELD_FILTER_POLICY_VALUES = CollectionUtils.asSet(
            "/access/http/request/cookies/%AM_COOKIE_NAME%",
            "/access/http/request/cookies/session-jwt",
            "/access/http/request/headers/accept-encoding",
            "/access/http/request/headers/accept-language",
            "/access/http/request/headers/%AM_COOKIE_NAME%",
            "/access/http/request/headers/%AM_AUTH_COOKIE_NAME%",
            "/access/http/request/headers/authorization",
            "/access/http/request/headers/cache-control",
            "/access/http/request/headers/connection",
            "/access/http/request/headers/content-length",
            "/access/http/request/headers/content-type",
            "/access/http/request/headers/proxy-authorization",
            "/access/http/request/headers/X-OpenAM-Password",
            "/access/http/request/headers/X-OpenIDM-Password",
            "/access/http/request/queryParameters/access_token",
            "/access/http/request/queryParameters/id_token_hint",
            "/access/http/request/queryParameters/IDToken1",
            "/access/http/request/queryParameters/Login.Token1",
            "/access/http/request/queryParameters/redirect_uri",
            "/access/http/request/queryParameters/requester",
            "/access/http/request/queryParameters/sessionUpgradeSSOTokenId",
            "/access/http/request/queryParameters/tokenId",
            "/access/http/response/headers/Authorization",
            "/access/http/response/headers/Set-Cookie",
            "/access/http/response/headers/X-OpenIDM-Password",
            "/activity/after/kbaInfo",
            "/activity/after/oathDeviceProfiles",
            "/activity/after/pushDeviceProfiles",
            "/activity/after/userPassword",
            "/activity/after/webauthnDeviceProfiles",
            "/activity/before/kbaInfo",
            "/activity/before/oathDeviceProfiles",
            "/activity/before/pushDeviceProfiles",
            "/activity/before/userPassword",
            "/activity/before/webauthnDeviceProfiles",
            "/config/after",
            "/config/before"
    );

    // Stays false until initialize finds at least one custom value, and a missing AuditService
    // leaves it false.
    private boolean applicable = false;
    // Filled by initialize and read by perform and getDetailedReport; an empty set means there is
    // nothing to migrate for the global schema.
    private Set<String> customGlobalFieldFilterPolicyValues = new HashSet<>();
    // Custom values found in the organization schema defaults, which are merged into the
    // organization schema's blacklistFieldFilters defaults.
    private Set<String> customRealmDefaultFieldFilterPolicyValues = new HashSet<>();
    // Keyed by each realm name from getRealmNames at initialize time, with an empty set for a
    // realm that has no config or no custom values.
    private Map<String, Set<String>> customFieldFilterPolicyValuesForRealms = new HashMap<>();

    @Inject
    public UpgradeAuditFieldFilterPolicyStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
    }

    @Override
    public boolean isApplicable() {
        return applicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            SSOToken adminToken = getAdminToken();
            // When isCurrentVersionLessThan reports a version below OPENAM_14, the global values
            // are read from the global config; otherwise they are read from the global schema
            // defaults.
            customGlobalFieldFilterPolicyValues =
                    VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.OPENAM_14, true)
                            ? getCustomFieldFilterPolicyValuesFromGlobalConfig(adminToken)
                            : getCustomFieldFilterPolicyValuesFromGlobalSchema(adminToken);
            customRealmDefaultFieldFilterPolicyValues =
                    getCustomFieldFilterPolicyValuesFromRealmDefaults(adminToken);
            customFieldFilterPolicyValuesForRealms =
                    getCustomFieldFilterPolicyValuesForRealms(adminToken);

            // This step is applicable if there are custom values for either the global or realm schemas OR
            // for any realm configuration
            applicable = !customGlobalFieldFilterPolicyValues.isEmpty() ||
                    !customRealmDefaultFieldFilterPolicyValues.isEmpty() ||
                    customFieldFilterPolicyValuesForRealms.values().stream()
                            .anyMatch(values -> !values.isEmpty());

        } catch (ServiceNotFoundException e) {
            // A missing AuditService is not treated as an error: the step is just marked not
            // applicable.
            logger.debug("Audit service not found. Nothing to upgrade", e);
            applicable = false;
        } catch (SMSException | SSOException e) {
            // Any other SMS or SSO failure stops the upgrade check instead of quietly skipping the
            // step.
            throw new UpgradeException(
                    "An error occurred while trying to determine if AuditService requires upgrade", e);
        }
    }

    private Set<String> getCustomFieldFilterPolicyValuesFromGlobalSchema(SSOToken adminToken) throws SMSException, SSOException {
        logger.debug("Reading schema from global Audit Service");
        ServiceSchemaManager ssm = new ServiceSchemaManager("AuditService", adminToken);
        ServiceSchema globalSchema = ssm.getGlobalSchema();

        return getCustomFieldFilterPolicyValuesFromServiceSchema(globalSchema);
    }

    private Set<String> getCustomFieldFilterPolicyValuesFromRealmDefaults(SSOToken adminToken) throws SMSException, SSOException {
        logger.debug("Reading realm schema from global Audit Service");
        ServiceSchemaManager ssm = new ServiceSchemaManager("AuditService", adminToken);
        ServiceSchema organizationSchema = ssm.getOrganizationSchema();

        return getCustomFieldFilterPolicyValuesFromServiceSchema(organizationSchema);
    }

    private Set<String> getCustomFieldFilterPolicyValuesFromServiceSchema(ServiceSchema serviceSchema) {
        // Only the schema's default values are examined here; values set in a realm's own config
        // are collected separately by getCustomFieldFilterPolicyValuesForRealms.
        AttributeSchema fieldFilterPolicy = serviceSchema.getAttributeSchema(OLD_FIELD_FILTER_POLICY_ATTR_NAME);
        // A schema without the old attribute yields an empty set, which counts as nothing to
        // migrate.
        if (fieldFilterPolicy == null) {
            logger.debug("{} attribute not present", OLD_FIELD_FILTER_POLICY_ATTR_NAME);
            return Collections.emptySet();
        }

        Set<String> attributeValue = fieldFilterPolicy.getDefaultValues();
        return getCustomFieldFilterPolicyValues(attributeValue);
    }

    private Set<String> getCustomFieldFilterPolicyValuesFromGlobalConfig(SSOToken adminToken) throws SSOException, SMSException {
        logger.debug("Reading config from global Audit Service");
        ServiceConfigManager configManager = new ServiceConfigManager("AuditService", adminToken);
        ServiceConfig globalConfig = configManager.getGlobalConfig(null);

        return getCustomFieldFilterPolicyValuesFromServiceConfig(globalConfig);
    }

    private Map<String, Set<String>> getCustomFieldFilterPolicyValuesForRealms(
            SSOToken adminToken) throws UpgradeException, SSOException, SMSException {
        ServiceConfigManager configManager = new ServiceConfigManager("AuditService", adminToken);
        Map<String, Set<String>> customFieldFilterPolicyValues = new HashMap<>();
        for (String realmName : getRealmNames()) {
            logger.debug("Reading config from {} realm Audit Service", realmName);
            ServiceConfig realmConfig = configManager.getOrganizationConfig(realmName, null);
            // Every realm gets a key, even one without an AuditService config, so later lookups by
            // realm name find a set rather than null.
            customFieldFilterPolicyValues.put(realmName, realmConfig == null ? Collections.emptySet()
                    : getCustomFieldFilterPolicyValuesFromServiceConfig(realmConfig));
        }

        return customFieldFilterPolicyValues;
    }

    private Set<String> getCustomFieldFilterPolicyValuesFromServiceConfig(ServiceConfig serviceConfig) {
        Set<String> attributeValue = serviceConfig.getAttributeValue(OLD_FIELD_FILTER_POLICY_ATTR_NAME);
        return getCustomFieldFilterPolicyValues(attributeValue);
    }

    private Set<String> getCustomFieldFilterPolicyValues(Set<String> attributeValue) {
        // An attribute with no value set is treated the same as one holding only defaults.
        if (attributeValue == null) {
            logger.debug("{} attribute not present", OLD_FIELD_FILTER_POLICY_ATTR_NAME);
            return Collections.emptySet();
        }

        // The values are copied into a new HashSet before the defaults are removed, so the set
        // passed in is left unchanged. Example: {"/config/after",
        // "/access/http/request/headers/x-trace"} becomes
        // {"/access/http/request/headers/x-trace"}, and a set holding only default entries becomes
        // empty.
        Set<String> customFieldFilterPolicyValues = new HashSet<>(attributeValue);
        customFieldFilterPolicyValues.removeAll(OLD_FIELD_FILTER_POLICY_VALUES);

        logger.debug("Identified {} custom filters", customFieldFilterPolicyValues.size());
        return customFieldFilterPolicyValues;
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.auditservice.fieldFilterPolicy.start");
        try {
            SSOToken adminToken = getAdminToken();
            ServiceSchemaManager schemaManager = new ServiceSchemaManager("AuditService", adminToken);
            ServiceConfigManager configManager = new ServiceConfigManager("AuditService", adminToken);

            /*
             * Update global
             */

            UpgradeProgress.reportEnd("upgrade.blank");

            // Updates run in a fixed order: global schema defaults, then realm schema defaults,
            // then each realm's config. Each helper returns early when the set that initialize
            // stored for it is empty.
            upgradeGlobalSchema(schemaManager);
            upgradeRealmDefaultsSchema(schemaManager);

            // getRealmNames is called again here, so each name it returns must also be a key in
            // the map filled by initialize.
            for (String realmName : getRealmNames()) {
                upgradeRealmConfig(configManager, realmName);
            }
        } catch (SMSException | SSOException e) {
            // Any SMS or SSO failure ends the progress line with upgrade.failed. Writes already
            // made by earlier helpers are not reverted in this method.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("An error occurred while trying to upgrade AuditService", e);
        }
    }

    private void upgradeGlobalSchema(ServiceSchemaManager schemaManager) throws SSOException, SMSException {
        logger.debug("Updating schema for global Audit Service");
        // Returning on an empty set skips both the progress line and the schema write.
        if (customGlobalFieldFilterPolicyValues.isEmpty()) {
            return;
        }

        UpgradeProgress.reportStart("upgrade.auditservice.fieldFilterPolicy.progress.global.schema.start");
        ServiceSchema globalSchema = schemaManager.getGlobalSchema();

        upgradeSchema(globalSchema, customGlobalFieldFilterPolicyValues);
        UpgradeProgress.reportEnd("upgrade.success");
    }

    private void upgradeRealmDefaultsSchema(ServiceSchemaManager schemaManager) throws SSOException, SMSException {
        logger.debug("Updating realm schema for global Audit Service");
        if (customRealmDefaultFieldFilterPolicyValues.isEmpty()) {
            return;
        }

        UpgradeProgress.reportStart("upgrade.auditservice.fieldFilterPolicy.progress.realm.schema.start");
        ServiceSchema organizationSchema = schemaManager.getOrganizationSchema();

        upgradeSchema(organizationSchema, customRealmDefaultFieldFilterPolicyValues);
        UpgradeProgress.reportEnd("upgrade.success");
    }

    private void upgradeSchema(ServiceSchema serviceSchema, Set<String> customFieldFilterPolicyValues)
            throws SSOException, SMSException {
        // The schema must already define blacklistFieldFilters, because its attribute schema is
        // used here without a null check.
        AttributeSchema blacklistFieldFilters = serviceSchema.getAttributeSchema(NEW_BLACKLIST_FIELD_FILTER_ATTR_NAME);
        // The update merges rather than replaces: current defaults are copied into a new set and
        // the custom values are added, so duplicates collapse. Example: defaults {a, b} plus
        // custom {b, c} become {a, b, c}.
        Set<String> defaultValues = new HashSet<>(blacklistFieldFilters.getDefaultValues());
        defaultValues.addAll(customFieldFilterPolicyValues);
        blacklistFieldFilters.setDefaultValues(defaultValues);
    }

    private void upgradeRealmConfig(ServiceConfigManager configManager, String realmName)
            throws SSOException, SMSException {
        logger.debug("Updating config for {} realm Audit Service", realmName);
        // The stored set is copied, so nothing done here changes what getDetailedReport later
        // prints for this realm.
        Set<String> customAttributeValues = new HashSet<>(customFieldFilterPolicyValuesForRealms.get(realmName));
        if (customAttributeValues.isEmpty()) {
            return;
        }

        ServiceConfig serviceConfig = configManager.getOrganizationConfig(realmName, null);
        // Only an existing realm config is written; in any other case the realm is skipped with no
        // progress line.
        if (serviceConfig != null && serviceConfig.exists()) {
            UpgradeProgress.reportStart("upgrade.auditservice.fieldFilterPolicy.progress.realm.config.start",
                    realmName);
            Set<String> newAttributeValues = serviceConfig.getAttributeValue(NEW_BLACKLIST_FIELD_FILTER_ATTR_NAME);

            // Values from the parent config are not included in the realm config.
            if (newAttributeValues == null) {
                // With no value of its own for the new attribute, the realm receives the custom
                // values as the whole attribute.
                serviceConfig.addAttribute(NEW_BLACKLIST_FIELD_FILTER_ATTR_NAME, customAttributeValues);
            } else {
                // Otherwise the realm's current values and the custom values are merged and
                // written back. Example: existing {x} and custom {x, y} are written as {x, y}.
                Set<String> combinedValues = new HashSet<>();
                combinedValues.addAll(newAttributeValues);
                combinedValues.addAll(customAttributeValues);

                serviceConfig.replaceAttributeValues(
                        NEW_BLACKLIST_FIELD_FILTER_ATTR_NAME,
                        Collections.emptySet(),
                        combinedValues
                );
            }

            UpgradeProgress.reportEnd("upgrade.success");
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // The short report is the same fixed bundle text whatever values were found.
        return BUNDLE.getString("upgrade.auditservice.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // When tags are swapped into bundle text, %LF% becomes the caller's delimiter and %INDENT%
        // becomes a tab.
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        tags.put("%INDENT%", "\t");

        // Each custom global value becomes a tab-indented entry, and entries are joined with the
        // %LF% token. An empty set gives an empty string.
        String globalCustomFilters = customGlobalFieldFilterPolicyValues.stream()
                .map(v -> "\t" + v)
                .collect(Collectors.joining("%LF%"));
        String realmDefaultsCustomFilters = customRealmDefaultFieldFilterPolicyValues.stream()
                .map(v -> "\t" + v)
                .collect(Collectors.joining("%LF%"));

        StringBuilder allRealmCustomFilters = new StringBuilder();
        // Tags in the realm heading are swapped once, before the loop; MessageFormat then puts
        // each realm name into placeholder {0}.
        String realmHeading = UpgradeServices.tagSwap(
                tags,
                BUNDLE.getString("upgrade.auditservice.fieldFilterPolicy.detailed.realm.heading")
        );
        // Every realm in the map gets a heading, including realms with no custom values; for
        // those, only the delimiter follows the heading.
        for (String realmName : customFieldFilterPolicyValuesForRealms.keySet()) {
            allRealmCustomFilters.append(MessageFormat.format(realmHeading, realmName));

            // Realm entries are indented with two tabs and joined with the delimiter itself rather
            // than the %LF% token.
            String realmCustomFilters = customFieldFilterPolicyValuesForRealms.get(realmName).stream()
                    .map(v -> "\t\t" + v)
                    .collect(Collectors.joining(delimiter));
            allRealmCustomFilters.append(realmCustomFilters + delimiter);
        }

        tags.put("%GLOBAL_SCHEMA_CUSTOM_FILTERS%", globalCustomFilters);
        tags.put("%REALM_SCHEMA_CUSTOM_FILTERS%", realmDefaultsCustomFilters);
        tags.put("%REALM_CUSTOM_FILTERS%", allRealmCustomFilters.toString());

        // The three filter lists and the line tags are substituted into the detailed report text
        // in one call.
        return UpgradeServices.tagSwapReport(tags, "upgrade.auditservice.fieldFilterPolicy.detailed");
    }
}
