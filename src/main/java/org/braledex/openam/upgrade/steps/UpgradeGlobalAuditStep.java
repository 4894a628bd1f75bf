/*
 * Copies the AuditService global config attributes into the global schema defaults when upgrading
 * from a version below OPENAM_14. initialize reads the global config and drops fieldFilterPolicy
 * from it. The map stays null on newer versions or when the service is missing, and isApplicable
 * is true only when the map was filled. perform then passes the map to the default config service
 * for the global schema, so initialize must run first.
 */
package org.braledex.openam.upgrade.steps;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.ServiceSchema;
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
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step for the global Audit Service settings. The existing global config attributes, except
 * fieldFilterPolicy, are written as the defaults of the global schema.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeGlobalAuditStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeGlobalAuditStep.class);

    private static final String AUDIT_SERVICE_NAME = "AuditService";
    private static final String OLD_FIELD_FILTER_POLICY_ATTR_NAME = "fieldFilterPolicy";

    /**
     * Null means there is nothing to upgrade; otherwise it holds the attributes to write as global
     * schema defaults.
     */
    private Map<String, Set<String>> globalConfigAttributes = null;

    /**
     * Standard constructor.
     */
    @Inject
    public UpgradeGlobalAuditStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {

        super(adminTokenAction, connectionFactory);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isApplicable() {
        return globalConfigAttributes != null;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize() throws UpgradeException {
        // From OPENAM_14 on, initialize returns here and leaves the map null, so isApplicable is
        // false.
        if (!VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.OPENAM_14, true)) {
            return;
        }
        try {
            ServiceConfig globalConfig = new ServiceConfigManager(AUDIT_SERVICE_NAME, getAdminToken())
                    .getGlobalConfig(null);
            globalConfigAttributes = globalConfig.getAttributes();
            // fieldFilterPolicy is left out of the defaults written here.
            // UpgradeAuditFieldFilterPolicyStep, which depends on this step, moves its custom
            // values into blacklistFieldFilters.
            globalConfigAttributes.remove(OLD_FIELD_FILTER_POLICY_ATTR_NAME);
        } catch (ServiceNotFoundException e) {
            // A missing service is only logged, and the map stays null.
            logger.debug("Audit service not found. Nothing to upgrade", e);
        } catch (SMSException | SSOException e) {
            logger.error("An error occurred while trying to look for upgradable global Audit settings", e);
            throw new UpgradeException("Unable to retrieve global Audit settings", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.audit.global.start");
        try {
            ServiceSchema schema = new ServiceSchemaManager(AUDIT_SERVICE_NAME, getAdminToken()).getGlobalSchema();

            // The service name, service type and schema all come from the global schema just read,
            // so the defaults are written to the global AuditService schema.
            getDefaultConfigService().setDefaultsForService(schema.getServiceName(), globalConfigAttributes,
                    schema.getServiceType(), schema);
        } catch (SMSException | SSOException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("An error occurred while trying to look for upgradable global Audit settings", e);
            throw new UpgradeException("Unable to retrieve global Audit settings", e);
        }
        // Success is reported only after setDefaultsForService returns without throwing.
        UpgradeProgress.reportEnd("upgrade.success");
    }

    /** {@inheritDoc} */
    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("upgrade.audit.global.short") + delimiter;
    }

    /** {@inheritDoc} */
    @Override
    public String getDetailedReport(String delimiter) {
        return BUNDLE.getString("upgrade.audit.global.detailed") + delimiter;
    }
}
