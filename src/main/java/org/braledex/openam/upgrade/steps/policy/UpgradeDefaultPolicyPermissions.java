/*
 * Deletes the policy named AllUserReadableServices1 from the hidden delegation-permissions realm.
 * initialize runs only when the version is below AM_7. It asks PolicyManager for policy names
 * matching that name and records whether any came back. isApplicable returns that flag, and
 * perform removes the policy by name. Any SSO or policy error in either phase is rethrown as an
 * UpgradeException.
 */
package org.braledex.openam.upgrade.steps.policy;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.PolicyManager;

import java.security.PrivilegedAction;
import java.util.Collections;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.CollectionUtils;

/**
 * Removes the default open read delegation policy.
 */
@UpgradeStepInfo
public class UpgradeDefaultPolicyPermissions extends AbstractUpgradeStep {

    private static final String POLICY_NAME = "AllUserReadableServices1";
    private static final String HIDDEN_REALM = "/sunamhiddenrealmdelegationservicepermissions";

    public static final String SHORT_REPORT = "upgrade.removeOpenReadDelegation.short";
    public static final String DETAILED_REPORT = "upgrade.removeOpenReadDelegation.detailed";

    /**
     * Stays false unless initialize ran on a version below AM_7 and found the policy, so newer
     * installs skip the step.
     */
    private boolean upgradeNeeded;

    /**
     * Constructor.
     *
     * @param adminTokenAction An instance of the {@code PrivilegedAction<SSOToken>}.
     * @param connectionFactory An instance of the {@code ConnectionFactory} type.
     */
    @Inject
    public UpgradeDefaultPolicyPermissions(
            PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
    }

    @Override
    public boolean isApplicable() {
        return upgradeNeeded;
    }

    @Override
    public void initialize() throws UpgradeException {
        if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, true)) {
            try {
                // A non-empty result for this name means the policy is still present and must be
                // removed.
                upgradeNeeded = CollectionUtils.isNotEmpty(new PolicyManager(getAdminToken(), HIDDEN_REALM)
                        .getPolicyNames(POLICY_NAME));
            } catch (SSOException | PolicyException e) {
                throw new UpgradeException(e);
            }
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart(SHORT_REPORT);
            // perform builds its own PolicyManager and depends on initialize having found the
            // policy, since isApplicable gates this call.
            PolicyManager policyManager = new PolicyManager(getAdminToken(), HIDDEN_REALM);
            policyManager.removePolicy(POLICY_NAME);
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (PolicyException | SSOException e) {
            // Failure is reported before rethrowing so the progress output closes the step started
            // above.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException(e);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString(SHORT_REPORT) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // The detailed report template only needs the line-break tag replaced by the caller's
        // delimiter.
        return UpgradeServices.tagSwapReport(Collections.singletonMap("%LF%", delimiter), DETAILED_REPORT);
    }

}
