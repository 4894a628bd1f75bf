/*
 * Upgrade step that, for installs older than AM 7, copies each existing service's schema attribute
 * defaults into the default configuration service, one schema type at a time. initialize fills
 * serviceNames only when the version check passes, and isApplicable needs that set to be
 * non-empty. perform walks each service across six schema types and records how many defaults each
 * service had, which the detailed report then lists.
 */
package org.braledex.openam.upgrade.steps.servicexml;

import com.google.common.collect.Maps;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.UpgradeUtils;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * Restructure some aspects of the way default service values are stored.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class ServiceDefaultsUpgradeStep extends AbstractUpgradeStep {

    /**
     * Both message patterns are loaded from the bundle when the class is initialised, not when a
     * report is built.
     */
    public static final String SHORT_DESCRIPTION = BUNDLE.getString("upgrade.service.defaults.short");
    public static final String DETAILED_DESCRIPTION = BUNDLE.getString("upgrade.service.defaults.detailed");
    private Set<String> serviceNames;
    /**
     * Insertion order is kept, so the detailed report lists services in the order perform first
     * found defaults for them. Services without any defaults never appear.
     */
    private Map<String, Integer> upgradeReport = Maps.newLinkedHashMap();
    private static final List<SchemaType> SCHEMA_TYPES = Arrays.asList(
            SchemaType.ORGANIZATION,
            SchemaType.GLOBAL,
            SchemaType.USER,
            SchemaType.POLICY,
            SchemaType.DYNAMIC,
            SchemaType.DOMAIN
    );

    /**
     * Creates the upgrade step with the provided ssotoken and datalayer connection.
     * @param adminTokenAction Privileged ssotoken action, not {@code null}.
     * @param connectionFactory Connection factory for the datalayer, not {@code null}.
     */
    @Inject
    public ServiceDefaultsUpgradeStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
    }

    @Override
    public void initialize() throws UpgradeException {
        // On AM 7 or later serviceNames stays null, which makes isApplicable return false.
        if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, true)) {
            serviceNames = UpgradeUtils.getExistingServiceNames(getAdminToken());
        }
    }

    @Override
    public boolean isApplicable() {
        return serviceNames != null && !serviceNames.isEmpty();
    }

    @Override
    public void perform() throws UpgradeException {
        for (String serviceName : serviceNames) {
            for (SchemaType type : SCHEMA_TYPES) {
                // A null schema returned here is skipped by updateServiceDefaults, and so is a
                // schema with no attribute defaults.
                ServiceSchema serviceSchema = UpgradeUtils.getServiceSchema(serviceName, null, type, getAdminToken());
                updateServiceDefaults(serviceName, type, serviceSchema);
            }
        }
    }

    private void updateServiceDefaults(String serviceName, SchemaType type, ServiceSchema serviceSchema)
            throws UpgradeException {
        try {
            if (serviceSchema != null) {
                Map<String, Set<String>> attributeDefaults = serviceSchema.getAttributeDefaults();
                if (!attributeDefaults.isEmpty()) {
                    getDefaultConfigService().setDefaultsForService(serviceName, attributeDefaults,
                            type, serviceSchema);
                    // The counts of all types of a service add up. For example, ORGANIZATION with
                    // 5 defaults followed by GLOBAL with 3 leaves 8 in the report.
                    upgradeReport.merge(serviceName, attributeDefaults.size(), Integer::sum);
                }
            }
        } catch (SSOException | SMSException e) {
            // The first failure ends perform, and defaults already written for earlier services
            // and types are not reverted here.
            throw new UpgradeException(e);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // Counts every existing service found by initialize, including services with no defaults,
        // so initialize must have set serviceNames first.
        return MessageFormat.format(SHORT_DESCRIPTION, serviceNames.size()) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Each entry becomes one line. For example, services A with 8 and B with 2 give "* A : 8",
        // then the delimiter, then "* B : 2".
        String report = upgradeReport.entrySet().stream()
                .map(e -> "* " + e.getKey() + " : " + e.getValue())
                .collect(Collectors.joining(delimiter));
        return MessageFormat.format(DETAILED_DESCRIPTION, report);
    }
}
