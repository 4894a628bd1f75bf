/*
 * Removes provider sub-configurations that have no client secret from the social identity
 * providers service in the root realm. Only the provider types and ids in a fixed table are
 * checked. initialize obtains the service config manager with an admin token, and leaves it null
 * when the service does not exist. perform then walks the table, deletes each listed provider
 * whose clientSecret attribute is null or empty, and records its name. The detailed report lists
 * those recorded names, so it only shows removals after perform has run on the same instance.
 */
package org.braledex.openam.upgrade.steps;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceNotFoundException;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remove incomplete social identity providers from socialidentityprovider endpoint.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class RemoveRedundantSocialIdentityProvidersStep extends AbstractUpgradeStep {
    private static final Logger logger = LoggerFactory.getLogger(RemoveRedundantSocialIdentityProvidersStep.class);
    /**
     * Maps each provider-type sub-config name to the provider ids checked beneath it; for example
     * "oauth2Config" has six ids. Providers not listed here are never examined or removed.
     */
    private static final Map<String, List<String>> PROVIDERS = ImmutableMap.<String, List<String>>builder()
            .put("oidcconfig", ImmutableList.of("apple", "yahoo", "google"))
            .put("oauth2Config", ImmutableList.of("amazon", "facebook", "instagram", "salesforce", "microsoft",
                    "wordpress"))
            .put("linkedInConfig", ImmutableList.of("linkedin"))
            .put("twitterConfig", ImmutableList.of("twitter"))
            .put("vkConfig", ImmutableList.of("vkontakte"))
            .put("weChatConfig", ImmutableList.of("wechat"))
            .build();
    private static final String SOCIAL_ID_PROVIDER_SERVICE_NAME = "socialidentityproviders";
    /**
     * A provider counts as incomplete when this attribute is missing or has no values.
     */
    private static final String CLIENT_SECRET = "clientSecret";

    /**
     * Stays null when initialize finds no such service; deleteIncompleteSocialIdentityProviders
     * reads null as nothing to do.
     */
    private ServiceConfigManager scm;
    private final CoreWrapper coreWrapper;
    /**
     * Filled during perform and read by buildReport; it is never cleared, so a second perform on
     * the same instance adds to the earlier names.
     */
    private final List<String> removedServices = new ArrayList<>();

    /**
     * Constructs a new instance of {@link RemoveRedundantSocialIdentityProvidersStep}.
     *
     * @param adminTokenAction an admin token action
     * @param factory connection factory
     * @param coreWrapper the instance of {@link CoreWrapper}.
     */
    @Inject
    public RemoveRedundantSocialIdentityProvidersStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory, CoreWrapper coreWrapper) {
        super(adminTokenAction, factory);
        this.coreWrapper = coreWrapper;
    }

    @Override
    public boolean isApplicable() {
        // Applicability rests only on this version check, not on whether any incomplete provider
        // actually exists.
        return VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7_1_0, true);
    }

    @Override
    public void initialize() throws UpgradeException {
        SSOToken token = getAdminToken();
        try {
            scm = coreWrapper.getServiceConfigManager(SOCIAL_ID_PROVIDER_SERVICE_NAME, token);
        } catch (ServiceNotFoundException snfe) {
            logger.debug("SocialIdentityProviders service not found. Nothing to upgrade: {}",
                    ExceptionUtils.getStackTrace(snfe));
        } catch (Exception e) {
            // Any other lookup failure stops the step before perform runs.
            throw new UpgradeException("Unable to create Service Config.", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("remove.redundant.socialidp.start", getRootRealm());
            deleteIncompleteSocialIdentityProviders();
            UpgradeProgress.reportEnd("remove.redundant.socialidp.success");
        } catch (Exception e) {
            UpgradeProgress.reportEnd("remove.redundant.socialidp.failure");
            throw new UpgradeException("Unable remove redundant Social Identity Providers.", e);
        }
    }

    private void deleteIncompleteSocialIdentityProviders() throws SMSException, SSOException, UpgradeException {
        if (scm == null) {
            // The service was not found during initialization, so there is nothing to remove.
            return;
        }
        // Provider types are looked up as sub-configs of this root-realm organization config.
        ServiceConfig serviceConfig = scm.getOrganizationConfig(getRootRealm(), null);
        for (Map.Entry<String, List<String>> entry : PROVIDERS.entrySet()) {
            String serviceType = entry.getKey();
            List<String> serviceIds = entry.getValue();

            ServiceConfig serviceTypeConfig = serviceConfig.getSubConfig(serviceType);
            // A provider type with no sub-config in this realm is skipped.
            if (serviceTypeConfig != null) {
                for (String serviceId : serviceIds) {
                    ServiceConfig socialProviderConfig = serviceTypeConfig.getSubConfig(serviceId);
                    if (socialProviderConfig != null) {
                        Set<String> attributeValue =  socialProviderConfig.getAttributeValue(CLIENT_SECRET);
                        // For example, a "google" entry under "oidcconfig" with no clientSecret
                        // values is removed, while one that has a secret is kept.
                        if (attributeValue == null || attributeValue.isEmpty()) {
                            serviceTypeConfig.removeSubConfig(socialProviderConfig.getName());
                            removedServices.add(socialProviderConfig.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the root realm.
     */
    protected String getRootRealm() {
        return Realms.root().toString();
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("remove.redundant.socialidp.short.report") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        // buildReport uses only plain append, so its line breaks come from the %LF% markers rather
        // than from this delimiter.
        ReportBuilder reportBuilder = new ReportBuilder(delimiter);
        buildReport(reportBuilder);
        // The %LF% markers in the builder text are turned into the delimiter before the text
        // becomes the %REPORT% tag; %LF% is also mapped separately for the template's own markers.
        tags.put("%REPORT%", reportBuilder.toString().replace("%LF%", delimiter));
        tags.put("%LF%", delimiter);
        return UpgradeServices.tagSwapReport(tags, "remove.redundant.socialidp.detailed.report");
    }

    private void buildReport(ReportBuilder reportBuilder) {
        // For example, with removals "google" and "twitter" and delimiter "\n", the text is "\nFor
        // realm name: <root>\nRemoved: google\nRemoved: twitter\n".
        reportBuilder.append("%LF%");
        reportBuilder.append("For realm name: " + getRootRealm() + "%LF%");

        removedServices.forEach(removedService -> {
            reportBuilder.append("Removed: " + removedService + "%LF%");
        });
    }
}
