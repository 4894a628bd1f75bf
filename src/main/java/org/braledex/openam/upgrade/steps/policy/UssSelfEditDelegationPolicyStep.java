/*
 * Adds the default delegation policies for user self-service attribute writes when a policy named
 * UssSelfWriteAttributes is absent from the hidden delegation permissions realm. initialize
 * queries that realm and caches whether the policy is missing, isApplicable reports that cached
 * answer, and perform builds the policies from an XML template. initialize must therefore run
 * before isApplicable is meaningful. perform brackets its work with progress start and end
 * reports.
 */
package org.braledex.openam.upgrade.steps.policy;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.PolicyUtils;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.setup.ServicesDefaultValues;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * Add missing default USS policy.
 */
@UpgradeStepInfo
public class UssSelfEditDelegationPolicyStep extends AbstractUpgradeStep {
    private static final String POLICY_NAME = "UssSelfWriteAttributes";
    private static final String XML_FILE = "/WEB-INF/template/sms/ussDelegationPolicies.xml";
    /**
     * Short report identifier.
     */
    public static final String SHORT_REPORT = "upgrade.ussDelegation.short";
    private static final String SM_CONFIG_ROOT_SUFFIX_TAG = "@SM_CONFIG_ROOT_SUFFIX@";
    /**
     * Set only by initialize and false by default, so the step reports itself inapplicable if
     * initialize was never called.
     */
    private boolean upgradeNeeded;

    /**
     * Create an instance of UssSelfEditDelegationPolicyStep.
     *
     * @param adminTokenAction The action to run to generate the admin token.
     * @param connectionFactory Connection factory for LDAP connections.
     */
    @Inject
    public UssSelfEditDelegationPolicyStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {

        super(adminTokenAction, connectionFactory);
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            PolicyManager manager = new PolicyManager(getAdminToken(),
                    "/sunamhiddenrealmdelegationservicepermissions");
            // An empty result means no matching policy exists, so the step must run; any existing
            // match skips the step, regardless of that policy's content.
            upgradeNeeded = manager.getPolicyNames(POLICY_NAME).isEmpty();
        } catch (SSOException | PolicyException e) {
            throw new UpgradeException(e);
        }
    }

    @Override
    public boolean isApplicable() {
        return upgradeNeeded;
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart(SHORT_REPORT);
            // The template's root suffix tag is replaced with the deployment's normalized
            // organization base before parsing, so the policy XML refers to this installation's
            // configuration root.
            String rootSuffix = ServicesDefaultValues.getDefaultValues().get("NORMALIZED_ORGBASE");
            String content = AMSetupServlet.readFile(XML_FILE).replaceAll(SM_CONFIG_ROOT_SUFFIX_TAG, rootSuffix);
            PolicyUtils.createPolicies(new PolicyManager(getAdminToken(),
                    "/sunamhiddenrealmdelegationservicepermissions"),
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (PolicyException | SSOException | IOException e) {
            // Closing the started progress entry with a failure status keeps the report consistent
            // before the exception propagates to the upgrade framework.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException(e);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // The delimiter is appended so successive short reports from different steps stay
        // separated.
        return BUNDLE.getString(SHORT_REPORT) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Every %LF% placeholder in the detailed message becomes the caller's delimiter.
        return UpgradeServices.tagSwapReport(Collections.singletonMap("%LF%", delimiter),
                "upgrade.ussDelegation.detailed");
    }
}
