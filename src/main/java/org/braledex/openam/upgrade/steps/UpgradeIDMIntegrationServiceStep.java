/*
 * Creates the IdmIntegrationService global config from existing realm-level settings. initialize
 * returns early whenever isCurrentVersionLessThan(AM_5_5, true) is true, so the step only does
 * work when that check is false. Otherwise initialize starts from the organization schema's realm
 * defaults. If those have enabled set to false, it switches to the attributes of the first realm
 * whose config is enabled. perform writes the chosen map with createGlobalConfig, using the
 * manager kept from initialize, so the two must run in that order.
 */
package org.braledex.openam.upgrade.steps;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;

/**
 * Performs the necessary steps to upgrade the IDM integration service by creating its global config
 * from the existing realm settings.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeIDMIntegrationServiceStep extends AbstractUpgradeStep {

    private static final String IDM_INTEGRATION_SERVICE_NAME = "IdmIntegrationService";
    private static final String SHORT_REPORT = "upgrade.idmintegration.short";
    private static final String LONG_REPORT = "upgrade.idmintegration.detailed";

    /**
     * Set in initialize and reused by perform; both fields stay null when initialize returns at
     * the version check.
     */
    private ServiceConfigManager scm;
    private Map<String, Set<String>> existingAttributes;

    /**
     * Constructs an instance of the UpgradeIDMIntegrationServiceStep.
     *
     * @param adminTokenAction An instance of the admin token action.
     * @param factory An instance of the ConnectionFactory.
     */
    @Inject
    public UpgradeIDMIntegrationServiceStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {

        super(adminTokenAction, factory);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isApplicable() {
        return existingAttributes != null;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize() throws UpgradeException {
        if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_5_5, true)) {
            return;
        }
        SSOToken token = getAdminToken();

        try {
            scm = new ServiceConfigManager(IDM_INTEGRATION_SERVICE_NAME, token);
            ServiceSchemaManager ssm = new ServiceSchemaManager(IDM_INTEGRATION_SERVICE_NAME, token);

            // Read the realm default attributes from the organization schema
            existingAttributes = getDefaultConfigService().getDefaultsForService(ssm.getOrganizationSchema());
            Set<String> enabledAttribute = existingAttributes.get("enabled");
            // Only an explicit false value starts the realm search; if enabled has no value, the
            // defaults are kept.
            if (enabledAttribute != null && enabledAttribute.contains("false")) {
                // The defaults are disabled, so use the attributes of the first realm that has the
                // service enabled.
                existingAttributes = getRealmNames().stream()
                        .map(realm ->  {
                            try {
                                return scm.getOrganizationConfig(realm, null)
                                        .getAttributes();
                            } catch (Exception e) {
                                return existingAttributes;
                            }
                        })
                        .filter(realmAttributes -> realmAttributes.get("enabled").contains("true"))
                        .findFirst()
                        .orElse(existingAttributes);
            } // Otherwise the realm default attributes are kept
        } catch (Exception e) {
            // Any failure here, including one raised while scanning realms, stops the upgrade with
            // an UpgradeException.
            throw new UpgradeException("Unable to create Service Config and Schema Managers.", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.idmintegration.start");

        try {
            // Writes the map chosen in initialize as the new global config of the service.
            scm.createGlobalConfig(existingAttributes);

            UpgradeProgress.reportEnd("upgrade.success");
        } catch (Exception e) {
            // Any exception from the write is reported as upgrade.failed and rethrown wrapped in
            // an UpgradeException.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("failed to upgrade idm integration service", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString(SHORT_REPORT) + delimiter;
    }

    /** {@inheritDoc} */
    @Override
    public String getDetailedReport(String delimiter) {
        // Only the %LF% tag is swapped, and it becomes the caller's delimiter in the detailed
        // report.
        return UpgradeServices.tagSwapReport(ImmutableMap.of(
                "%LF%", delimiter),
                LONG_REPORT);
    }
}
