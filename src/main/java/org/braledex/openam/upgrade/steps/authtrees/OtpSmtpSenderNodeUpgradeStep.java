/*
 * Makes username and password optional in the OneTimePasswordSmtpSenderNode service schema, using
 * the shared logic of AbstractSmtpBaseConfigUpgradeStep. initialize must run first: it sets the
 * inherited serviceSchemaManager to the version 1.0 schema manager and computes isApplicable from
 * the inherited requirement check. perform then applies the inherited updateSchema, which removes
 * RequiredValueValidator from both attributes and adds IsOptional to the password. Progress is
 * reported around that call, and the report methods read their text from message keys.
 */
package org.braledex.openam.upgrade.steps.authtrees;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceNotFoundException;

import java.security.PrivilegedAction;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.braledex.openam.auth.nodes.OneTimePasswordSmtpSenderNode;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step responsible for ensuring OneTimePasswordSmtpSenderNode has proper configuration.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class OtpSmtpSenderNodeUpgradeStep extends AbstractSmtpBaseConfigUpgradeStep {
    private static final Logger logger = LoggerFactory.getLogger(OtpSmtpSenderNodeUpgradeStep.class);

    /**
     * The constructor where the admin token via the action and the connection factory are passed.
     * @param adminToken An admin SSOToken (as a {@code PrivilegedAction}).
     * @param connectionFactory A connection factory, used for table or directory based storage for the step.
     */
    @Inject
    public OtpSmtpSenderNodeUpgradeStep(final PrivilegedAction<SSOToken> adminToken,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminToken, connectionFactory);
    }

    @Override
    public void initialize() throws UpgradeException {
        SSOToken token = getAdminToken();
        try {
            ServiceManager serviceManager = new ServiceManager(token);
            // The lookup key is the node class's simple name at version 1.0. No other version is
            // tried.
            serviceSchemaManager =
                    serviceManager.getSchemaManager(OneTimePasswordSmtpSenderNode.class.getSimpleName(), "1.0");
            // This is false only when neither attribute has RequiredValueValidator and the
            // password is already optional. In that state the schema edit would change nothing.
            isApplicable = isUpgradeToUsernameAndPasswordRequired();
        } catch (ServiceNotFoundException e) {
            // A missing service leaves serviceSchemaManager null and isApplicable false. Even if
            // updateSchema were called anyway, the inherited method returns early on null.
            logger.debug("OneTimePasswordSmtpSenderNode not found. Nothing to upgrade: "
                    + ExceptionUtils.getStackTrace(e));
        } catch (Exception e) {
            // Any other failure, including the UpgradeException from reading the organization
            // sub-schema, is rewrapped here with a generic message.
            logger.error("An error occurred while trying to create Service Config and Schema Managers.", e);
            throw new UpgradeException("Unable to create Service Config and Schema Managers.", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.otpsendersmtpnode.start");
        try {
            updateSchema();
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (UpgradeException e) {
            // The failed end is reported before the exception leaves the method, closing the entry
            // opened by reportStart. The rethrown exception does not chain the cause; the cause is
            // only logged.
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("OneTimePasswordSmtpSenderNode upgrade failed", e);
            throw new UpgradeException("An error occurred while trying to upgrade OneTimePasswordSmtpSenderNode");
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // The bundle text is followed by the delimiter, so several short reports can be
        // concatenated.
        return BUNDLE.getString("upgrade.otpsendersmtpnode.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Passes the delimiter as the replacement for %LF% together with the detailed message key.
        return UpgradeServices.tagSwapReport(ImmutableMap.of("%LF%", delimiter),
                "upgrade.otpsendersmtpnode.detailed");
    }
}
