/*
 * Moves the authentication level of Push auth modules from the old attribute to the new one.
 * initialize lists the AuthenticatorPush instance names in each realm from getRealmNames. It
 * records every instance whose old attribute holds a non-empty level, keyed by realm and then by
 * instance name. isApplicable is true once anything is recorded. perform writes each captured
 * level to the new attribute and then removes the old attribute, realm by realm. The short report
 * gives the instance count, and the detailed report lists each instance with the attribute removed
 * and the attribute and value added.
 */
package org.braledex.openam.upgrade.steps;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.config.AMAuthenticationInstance;
import com.sun.identity.authentication.config.AMAuthenticationManager;
import com.sun.identity.authentication.config.AMConfigurationException;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;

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
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades existing Push Auth modules. The authentication level is moved from the previous
 * attribute, which is removed, to the new attribute.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradePushModulesStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradePushModulesStep.class);
    /**
     * Old and new attribute names; the level moves from the first to the second.
     */
    private static final String OLD_AUTH_LEVEL_ATTR = "braledex-am-auth-push-auth-level";
    private static final String NEW_AUTH_LEVEL_ATTR = "braledex-am-auth-authenticatorpush-auth-level";
    /**
     * Template tag replaced with the per-realm listing in the detailed report.
     */
    private static final String PUSH_UPGRADE_DATA = "%PUSH_UPGRADE_DATA%";

    /**
     * Realm to (instance name to captured level). A realm appears only if at least one of its
     * instances has a non-empty old level.
     */
    private final Map<String, Map<String, String>> modulesToUpgrade = new HashMap<>();

    /**
     * Constructs an instance of this UpgradeStep implementation.
     *
     * @param adminTokenAction privileged admin token.
     * @param connectionFactory defines the context for its JSON connections.
     */
    @Inject
    public UpgradePushModulesStep(PrivilegedAction<SSOToken> adminTokenAction,
                                  @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
    }

    @Override
    public boolean isApplicable() {
        return !modulesToUpgrade.isEmpty();
    }

    @Override
    public void initialize() throws UpgradeException {
        // A configuration error in any realm aborts the whole scan with an UpgradeException.
        for (String realm : getRealmNames()) {
            try {
                AMAuthenticationManager authManager = new AMAuthenticationManager(getAdminToken(), realm);
                Set<String> pushModuleInstances = authManager.getModuleInstanceNames("AuthenticatorPush");
                // A realm with a null or empty set of push instances is skipped.
                if (CollectionUtils.isEmpty(pushModuleInstances)) {
                    continue;
                }
                for (String pushModuleInstance : pushModuleInstances) {
                    AMAuthenticationInstance instance = authManager.getAuthenticationInstance(pushModuleInstance);
                    Map<String, Set<String>> attrs =
                            instance.getAttributeValues(CollectionUtils.asSet(OLD_AUTH_LEVEL_ATTR));
                    // The single level value is taken from the attribute's set; an instance with
                    // an empty or missing level is not recorded.
                    String authLevel = CollectionHelper.getMapAttr(attrs, OLD_AUTH_LEVEL_ATTR);
                    if (StringUtils.isNotEmpty(authLevel)) {
                        // Get-or-create for the realm's inner map; putting it back is only needed
                        // when it was just created, and is harmless otherwise.
                        Map<String, String> moduleMap = modulesToUpgrade.get(realm);
                        if (moduleMap == null) {
                            moduleMap = new HashMap<>();
                        }
                        moduleMap.put(pushModuleInstance, authLevel);
                        modulesToUpgrade.put(realm, moduleMap);
                    }
                }
            } catch (AMConfigurationException amce) {
                logger.error("Unable to check if push auth modules needed to be upgraded", amce);
                throw new UpgradeException("Unable to check if push auth modules needed to be upgraded", amce);
            }
        }
    }

    @Override
    public void perform() throws UpgradeException {
        for (Map.Entry<String, Map<String, String>> entry : modulesToUpgrade.entrySet()) {
            String realm = entry.getKey();
            // Progress is reported per realm. All of a realm's instances are handled in one try,
            // so a failure reports failed and stops the upgrade, while earlier realms stay
            // upgraded.
            UpgradeProgress.reportStart("upgrade.auth.instances.push.start", realm);
            try {
                // One manager is built per realm and reused for each instance in it.
                AMAuthenticationManager authManager = new AMAuthenticationManager(getAdminToken(), realm);
                for (Map.Entry<String, String> moduleEntry : entry.getValue().entrySet()) {
                    AMAuthenticationInstance instance = authManager.getAuthenticationInstance(moduleEntry.getKey());
                    // The new attribute is written before the old one is removed, so a failed write
                    // keeps the level. The level carried over is the one captured during
                    // initialize, not a fresh read.
                    instance.getServiceConfig().setAttributes(ImmutableMap.of(NEW_AUTH_LEVEL_ATTR,
                            CollectionUtils.asSet(moduleEntry.getValue())));
                    // Removing only after the new attribute is set keeps the level stored on at
                    // least one attribute throughout.
                    instance.getServiceConfig().removeAttribute(OLD_AUTH_LEVEL_ATTR);
                }
            } catch (AMConfigurationException | SMSException | SSOException ex) {
                UpgradeProgress.reportEnd("upgrade.failed");
                logger.error("Unable to upgrade push auth module instances in realm: {}", entry.getKey(), ex);
                throw new UpgradeException("Unable to upgrade push auth module instances", ex);
            }
            // Success is reported once per realm, after all of its instances are done.
            UpgradeProgress.reportEnd("upgrade.success");
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // Sums instances across realms. Example: two instances in one realm and one in another
        // gives "(3)".
        int count = 0;
        for (Map<String, String> moduleMap : modulesToUpgrade.values()) {
            count += moduleMap.size();
        }
        return new StringBuilder(BUNDLE.getString("upgrade.auth.instances.push.short"))
                .append(" (")
                .append(count)
                .append(')')
                .append(delimiter)
                .toString();
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();
        // Each instance adds four lines and a blank line: its short name, the removed attribute,
        // and the added attribute with its value. Example: level "5" shows as
        // NEW_AUTH_LEVEL_ATTR=5.
        for (Map.Entry<String, Map<String, String>> entry : modulesToUpgrade.entrySet()) {
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(entry.getKey()).append(delimiter);
            for (Map.Entry<String, String> instance : entry.getValue().entrySet()) {
                String authInstanceName = instance.getKey();
                sb.append("\t").append(BUNDLE.getString("upgrade.auth.instance")).append(": ");
                // Only the part after the last '/' is shown; a name without '/' is shown whole.
                sb.append(authInstanceName.substring(authInstanceName.lastIndexOf('/') + 1)).append(delimiter);
                sb.append("\t").append(BUNDLE.getString("upgrade.delattr")).append(": ");
                sb.append(OLD_AUTH_LEVEL_ATTR).append(delimiter);
                sb.append("\t").append(BUNDLE.getString("upgrade.addattr")).append(": ");
                sb.append(NEW_AUTH_LEVEL_ATTR).append("=").append(instance.getValue()).append(delimiter);
                sb.append(delimiter);
            }
        }
        tags.put(PUSH_UPGRADE_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.auth.instances.push.detailed");
    }

}
