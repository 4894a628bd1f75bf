/*
 * Clears the global default values of the MonSAML1Class attribute in the sunFAMFederationCommon
 * service schema. initialize reads the service's global schema defaults with an admin token. It
 * marks the step applicable only when that attribute has at least one default value. perform then
 * removes all of the attribute's defaults through UpgradeUtils. Both reports are built from
 * resource bundle entries and do not depend on what was removed.
 */
package org.braledex.openam.upgrade.steps;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;
import java.util.HashMap;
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
import org.braledex.openam.upgrade.UpgradeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step to remove SAML1 attributes from the global config.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class RemoveSaml1UpgradeStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(RemoveSaml1UpgradeStep.class);
    private static final String REPORT_DATA = "%REPORT_DATA%";
    private static final String SERVICE_NAME = "sunFAMFederationCommon";
    private static final String SAML1_MONITORING_CLASS_ATTRIBUTE_NAME = "MonSAML1Class";

    /**
     * Set only by initialize, so isApplicable returns false until initialize has run.
     */
    private boolean isApplicable;

    /**
     * Constructs a new RemoveSaml1UpgradeStep.
     *
     * @param adminTokenAction The admin token.
     * @param factory A non-null connection factory.
     */
    @Inject
    public RemoveSaml1UpgradeStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
    }

    @Override
    public void initialize() throws UpgradeException {
        SSOToken token = getAdminToken();
        try {
            ServiceSchemaManager ssm = new ServiceSchemaManager(SERVICE_NAME, token);
            ServiceSchema serviceSchema = ssm.getGlobalSchema();
            Set<String> existingMonSAML1Class =
                    getDefaultConfigService().getDefaultsForService(serviceSchema).get(SAML1_MONITORING_CLASS_ATTRIBUTE_NAME);
            // Either case means there is nothing to remove: a null result (the attribute is absent
            // from the defaults) or an empty set.
            isApplicable = existingMonSAML1Class != null && !existingMonSAML1Class.isEmpty();
        } catch (SMSException | SSOException e) {
            logger.error("An error occurred while trying to create Service Config and Schema Managers.", e);
            throw new UpgradeException("Unable to create Service Config and Schema Managers.", e);
        }
    }

    @Override
    public boolean isApplicable() {
        return isApplicable;
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            // Removes every default value of the attribute from the service's GLOBAL schema,
            // acting as the admin token.
            UpgradeUtils.removeAllAttributeDefaultValues(SERVICE_NAME, SchemaType.GLOBAL, SAML1_MONITORING_CLASS_ATTRIBUTE_NAME, null, getAdminToken());
        } catch (Exception e) {
            // Any failure is marked on the progress output, logged, and wrapped so the caller sees
            // an UpgradeException.
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("An error occurred while trying to upgrade global defaults", e);
            throw new UpgradeException("Unable to upgrade Federation config.", e);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("upgrade.saml1.remove.detail") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();
        // The detailed report reuses the short report's bundle text as %REPORT_DATA%, and %LF%
        // markers in the template become the delimiter.
        sb.append(BUNDLE.getString("upgrade.saml1.remove.detail")).append(delimiter);
        tags.put(REPORT_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.saml1.remove.report");
    }

}
