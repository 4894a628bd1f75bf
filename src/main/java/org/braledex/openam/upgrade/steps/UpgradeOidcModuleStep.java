/*
 * Moves an OpenID Connect auth module's crypto context value into its client secret attribute when
 * the context type is "client_secret". initialize scans the auth module instances of each realm
 * from getRealmNames. It keeps OpenIdConnect instances whose context type is client_secret and
 * whose context value is non-empty, recording realm to instance name. isApplicable is true once
 * anything is recorded. perform reloads each recorded module and, in one write, sets the client
 * secret to the current context value and empties the context value. The short report gives the
 * number of recorded modules, and the detailed report lists them by realm.
 */
package org.braledex.openam.upgrade.steps;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.config.AMAuthenticationInstance;
import com.sun.identity.authentication.config.AMAuthenticationManager;
import com.sun.identity.authentication.config.AMConfigurationException;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;

import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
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

@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeOidcModuleStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeOidcModuleStep.class);
    /**
     * Attribute names read from and written to each OIDC auth module instance.
     */
    private static final String CRYPTO_CONTEXT_TYPE =
            "openam-auth-openidconnect-crypto-context-type";
    private static final String CRYPTO_CONTEXT_VALUE =
            "openam-auth-openidconnect-crypto-context-value";
    private static final String CLIENT_SECRET_ATTR =
            "iplanet-am-auth-oauth-client-secret";
    /**
     * The context type value that marks a module for upgrade.
     */
    private static final String CLIENT_SECRET = "client_secret";
    /**
     * Template tag replaced with the per-realm module listing in the detailed report.
     */
    private static final String OIDC_UPGRADE_DATA = "%OIDC_UPGRADE_DATA%";

    /**
     * Realm to instance names, with set values so a name recorded twice for one realm is kept
     * once; iteration order is not defined.
     */
    private final Multimap<String, String> upgradableModules = MultimapBuilder.hashKeys().hashSetValues().build();

    /**
     * Constructs an instance of this UpgradeStep implementation.
     *
     * @param adminTokenAction privileged admin token
     */
    @Inject
    public UpgradeOidcModuleStep(final PrivilegedAction<SSOToken> adminTokenAction,
            final @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
    }

    @Override
    public boolean isApplicable() {
        // if we have any OIDC auth modules to upgrade, we need to apply the step
        return !upgradableModules.isEmpty();
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // An AMConfigurationException in any realm aborts the whole scan with an
            // UpgradeException. A null instance set skips that realm.
            for (String realm : getRealmNames()) {
                AMAuthenticationManager mgr = new AMAuthenticationManager(getAdminToken(), realm);
                Set<AMAuthenticationInstance> moduleInstances = mgr.getAuthenticationInstances();
                if (moduleInstances != null) {
                    for (AMAuthenticationInstance moduleInstance : moduleInstances) {
                        // The type match ignores case.
                        if (moduleInstance.getType().equalsIgnoreCase("OpenIdConnect")) {
                            String authInstanceName = moduleInstance.getName();
                            logger.debug("OpenIdConnect module configuration found under realm: {}: {}",
                                    realm, authInstanceName);
                            // Both crypto attributes are requested together; an empty result skips
                            // the module.
                            Map<String, Set<String>> attrs = moduleInstance.getAttributeValues(
                                    CollectionUtils.asSet(CRYPTO_CONTEXT_TYPE, CRYPTO_CONTEXT_VALUE));
                            if (CollectionUtils.isNotEmpty(attrs)) {
                                String contextType = CollectionHelper.getMapAttr(attrs, CRYPTO_CONTEXT_TYPE);
                                // The constant is compared first, so a missing context type is
                                // simply not a match. Example: type "client_secret" with a
                                // non-empty value is recorded; the same type with an empty value
                                // is not.
                                if (CLIENT_SECRET.equals(contextType)
                                        && StringUtils.isNotEmpty(
                                                CollectionHelper.getMapAttr(attrs, CRYPTO_CONTEXT_VALUE))) {
                                    logger.debug("OpenIdConnect auth module config {} in realm:"
                                            + " {} has crypto context: {}",
                                            authInstanceName, realm, contextType);
                                    upgradableModules.put(realm, authInstanceName);
                                }
                            }
                        }
                    }
                }
            }
        } catch (AMConfigurationException amce) {
            logger.error("An error occurred while trying to initialize UpgradeOidcModulesStep", amce);
            throw new UpgradeException("Unable to retrieve OpenIdConnect auth modules", amce);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        // Held outside the loop so the catch block can log which module and realm failed.
        String realm = null;
        String authInstanceName = null;
        try {
            for (Map.Entry<String, String> entry : upgradableModules.entries()) {
                realm = entry.getKey();
                authInstanceName = entry.getValue();
                UpgradeProgress.reportStart("upgrade.oidc.module.start", authInstanceName, realm);
                AMAuthenticationManager mgr = new AMAuthenticationManager(getAdminToken(), realm);
                AMAuthenticationInstance module = mgr.getAuthenticationInstance(authInstanceName);
                // The context value is read again here, not taken from initialize, so the current
                // stored value is what gets moved.
                Map<String, Set<String>> attrs = module.getAttributeValues(CollectionUtils.asSet(CRYPTO_CONTEXT_VALUE));
                // The context value becomes the only client secret value in the same call that
                // empties the context value, so both attributes change together.
                String contextValue = CollectionHelper.getMapAttr(attrs, CRYPTO_CONTEXT_VALUE);
                // clear the crypto context value
                module.setAttributeValues(ImmutableMap.<String, Set<String>>builder()
                        .put(CRYPTO_CONTEXT_VALUE, Collections.emptySet())
                        .put(CLIENT_SECRET_ATTR, CollectionUtils.asSet(contextValue))
                        .build());
                // Reported per module; a failure reports failed, logs and rethrows, leaving
                // modules handled earlier already changed.
                UpgradeProgress.reportEnd("upgrade.success");
            }
        } catch (AMConfigurationException | SMSException | SSOException ex) {
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("An error occurred while trying to upgrade Oidc auth module {} under realm {}",
                    authInstanceName, realm, ex);
            throw new UpgradeException("Unable to upgrade OpenIdConnect auth module", ex);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // Counts all recorded instance names across realms.
        return new StringBuilder(BUNDLE.getString("upgrade.oidc.module.short"))
                .append(" (")
                .append(upgradableModules.values().size())
                .append(')')
                .append(delimiter)
                .toString();
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();
        // asMap groups the names by realm for a single realm heading each.
        for (Map.Entry<String, Collection<String>> entry : upgradableModules.asMap().entrySet()) {
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(entry.getKey()).append(delimiter);
            for (String authInstanceName : entry.getValue()) {
                // Only the part after the last '/' is shown; a name with no '/' is shown whole
                // because lastIndexOf returns -1, giving index 0.
                sb.append("\t").append(authInstanceName.substring(authInstanceName.lastIndexOf('/') + 1))
                        .append(delimiter);
            }
        }
        tags.put(OIDC_UPGRADE_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.oidc.module.detailed");
    }
}
