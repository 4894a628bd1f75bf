/*
 * Unassigns the sunFAMSAML2Configuration service from each realm that has it assigned. initialize
 * walks the realm names and asks each realm's OrganizationConfigManager for its assigned services.
 * It collects the realms where that list includes the SAML2 service. isApplicable, perform and the
 * detailed report all read this collected set, so initialize must run first. perform creates a new
 * manager for each collected realm, unassigns the service, and reports start and end progress for
 * each realm.
 */
package org.braledex.openam.upgrade.steps;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.OrganizationConfigManagerFactory;
import com.sun.identity.sm.SMSException;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This upgrade step removes the SAML2 realm configurations.</p>
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.secrets.Saml2SecretsApiStep")
public class RemoveSaml2RealmConfigStep extends AbstractUpgradeStep {
    private static final Logger logger = LoggerFactory.getLogger(RemoveSaml2RealmConfigStep.class);
    private static final String DATA = "%DATA%";
    /**
     * A HashSet, so realms are visited in no defined order and duplicate names collapse into one;
     * it is not cleared if initialize runs again.
     */
    private final Set<String> realmsToUpdate = new HashSet<>();
    private final OrganizationConfigManagerFactory configFactory;

    /**
     * Creates the upgrade instance.
     *
     * @param adminTokenAction The admin token.
     * @param factory A non-null connection factory.
     * @param configFactory A config factory instance.
     */
    @Inject
    public RemoveSaml2RealmConfigStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory,
            OrganizationConfigManagerFactory configFactory) {
        super(adminTokenAction, factory);
        this.configFactory = configFactory;
    }

    @Override
    public boolean isApplicable() {
        // The step applies only when initialize found at least one realm with the SAML2 service
        // assigned.
        return !realmsToUpdate.isEmpty();
    }

    @Override
    public void initialize() throws UpgradeException {
        for (String realmName : getRealmNames()) {
            try {
                OrganizationConfigManager ocm = configFactory.create(getAdminToken(), realmName);
                if (ocm.getAssignedServices().contains("sunFAMSAML2Configuration")) {
                    realmsToUpdate.add(realmName);
                }
            } catch (SMSException ex) {
                // A failure on any realm stops initialize; realms found before it remain in the
                // set.
                throw new UpgradeException("Unable to check if realm has SAML2 config service configured", ex);
            }
        }
        logger.debug("Realms that had SAML2 service configured: {}", realmsToUpdate);
    }

    @Override
    public void perform() throws UpgradeException {
        // Processing stops at the first failing realm. Realms handled before it have already had
        // unassignService called, and later realms are left untouched.
        for (String realmName : realmsToUpdate) {
            try {
                UpgradeProgress.reportStart("remove.saml2.realm.config.start", realmName);
                OrganizationConfigManager ocm = configFactory.create(getAdminToken(), realmName);
                logger.trace("Trying to unassign SAML2 service in realm {}", realmName);
                ocm.unassignService("sunFAMSAML2Configuration");
                UpgradeProgress.reportEnd("upgrade.success");
            } catch (SMSException ex) {
                UpgradeProgress.reportEnd("upgrade.failed");
                throw new UpgradeException("An error occurred while removing the SAML2 config service instances", ex);
            }
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("remove.saml2.realm.config.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();
        // For example, realms "/" and "/sub" with delimiter "\n" produce "* /\n* /sub\n" in either
        // order, which fills the %DATA% tag.
        for (String realmName : realmsToUpdate) {
            sb.append("* ").append(realmName).append(delimiter);
        }
        tags.put(DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "remove.saml2.realm.config.detailed");
    }
}
