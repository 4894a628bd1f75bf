/*
 * Adds a fixed "OAuth2 Scope" resource type and an "oauth2Scopes" application to every realm
 * except the root, but only when VersionUtils reports a version below AM_6. initialize builds the
 * realm set and both objects once. isApplicable then tells whether any realm remains. perform
 * walks the realms and saves the resource type before the application in each one, so the
 * application's resource-type UUID already exists in that realm. Each save is reported as
 * progress, and the first failure stops the loop with an UpgradeException. Both reports describe
 * the same realm set.
 */
package org.braledex.openam.upgrade.steps.policy;

import com.iplanet.sso.SSOToken;
import com.sun.identity.entitlement.Application;
import com.sun.identity.entitlement.ApplicationType;
import com.sun.identity.entitlement.ApplicationTypeManager;
import com.sun.identity.entitlement.DenyOverride;
import com.sun.identity.entitlement.EntitlementException;
import com.sun.identity.entitlement.opensso.SubjectUtils;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.security.auth.Subject;

import org.braledex.openam.entitlement.ResourceType;
import org.braledex.openam.entitlement.service.ApplicationService;
import org.braledex.openam.entitlement.service.ApplicationServiceFactory;
import org.braledex.openam.entitlement.service.ResourceTypeService;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAM 6 includes a new resource type 'OAuth2 Scope' which should be created into every realm.
 * Also an application to be created for each realm to allow OAUth2 scope authorization
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.policy.UpgradeResourceTypeStep"
)
public class CreateOAuthScopeResourceTypeAndApplication extends AbstractEntitlementUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(CreateOAuthScopeResourceTypeAndApplication.class);

    private static final String CREATE_RESOURCE_TYPES_START = "upgrade.entitlement.create.resourcetype.start";
    private static final String CREATE_POLICYSET_START = "upgrade.entitlement.create.application.start";
    private static final String SHORT_REPORT = "upgrade.oauth.policies.short";
    private static final String DETAILED_REPORT = "upgrade.oauth.policies.detailed";
    /**
     * Placeholder in the detailed report template that receives the bulleted realm list built in
     * getDetailedReport.
     */
    private static final String DETAILED_DATA_TAG = "%DEFAULT_RESOURCE_AND_APPS_DATA%";

    private final ApplicationServiceFactory applicationServiceFactory;
    /**
     * Resolves an application type from an admin token and a type name; it is swappable so the
     * static ApplicationTypeManager lookup can be replaced.
     */
    private final BiFunction<SSOToken, String, ApplicationType> applicationTypeLoader;
    private final ResourceTypeService resourceTypeService;

    /**
     * Starts empty, so if initialize skips its work (version at or above AM_6), isApplicable is
     * false and the short report counts zero realms.
     */
    private Set<String> upgradeableRealms = Collections.emptySet();
    /**
     * Built once in initialize and then saved unchanged into every realm; it stays null if
     * initialize did nothing.
     */
    private Application application;
    private ResourceType resourceType;

    /**
     * Constructs a new CreateOAuthScopeResourceTypeAndApplication upgrade step.
     *
     * @param resourceTypeService         An instance of the ResourceTypeService.
     * @param adminTokenAction            An instance of the {@code PrivilegedAction<SSOToken>}.
     * @param connectionFactory           An instance of the {@code ConnectionFactory} type.
     * @param applicationServiceFactory   An instance of the {@code ApplicationServiceFactory} type.
     *
     */
    @Inject
    public CreateOAuthScopeResourceTypeAndApplication(final ResourceTypeService resourceTypeService,
                                      final PrivilegedAction<SSOToken> adminTokenAction,
                                      @DataLayer(ConnectionType.DATA_LAYER) final ConnectionFactory connectionFactory,
                                      final ApplicationServiceFactory applicationServiceFactory) {
        // The default loader turns the admin token into a Subject before the lookup, and a null
        // token passes a null Subject.
        this(resourceTypeService, adminTokenAction, connectionFactory, applicationServiceFactory,
                (token, name) -> ApplicationTypeManager.getAppplicationType(
                        token == null ? null : SubjectUtils.createSubject(token), name));
    }

    @VisibleForTesting
    CreateOAuthScopeResourceTypeAndApplication(final ResourceTypeService resourceTypeService,
                                               final PrivilegedAction<SSOToken> adminTokenAction,
                                               @DataLayer(ConnectionType.DATA_LAYER) final ConnectionFactory connectionFactory,
                                               final ApplicationServiceFactory applicationServiceFactory,
                                               BiFunction<SSOToken, String, ApplicationType> applicationTypeLoader) {
        super(adminTokenAction, connectionFactory);
        this.resourceTypeService = resourceTypeService;
        this.applicationServiceFactory = applicationServiceFactory;
        this.applicationTypeLoader = applicationTypeLoader;
    }

    @Override
    public void initialize() throws UpgradeException {
        if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6, true)) {
            this.upgradeableRealms = getRealmNamesFromSuperClass();
            // The root realm is excluded, so it gets neither object and is left out of both
            // reports.
            upgradeableRealms.remove("/");
            resourceType = getResourceType();
            application = getApplication();
        }
    }

    private ResourceType getResourceType() {
        // This UUID must match the literal passed to addResourceTypeUuid in getApplication, or the
        // application would reference a different resource type.
        return ResourceType.builder()
                .setName("OAuth2 Scope")
                .setUUID("d60b7a71-1dc6-44a5-8e48-e4b9d92dee8b")
                .setDescription("The built-in OAuth2 Scope Resource Type for OAuth2 policy-provided scope.")
                .setPatterns(Arrays.asList("*", "*://*:*/*", "*://*:*/*?*"))
                .setActions(Collections.singletonMap("GRANT", true))
                .build();
    }

    private Application getApplication() {
        final Application application = new Application();
        application.setName("oauth2Scopes");
        application.setDisplayName("Default OAuth2 Scopes Policy Set");
        application.setDescription("The built-in Application used by the OAuth2 scope authorization process.");
        // The type is resolved through applicationTypeLoader with the admin token at initialize
        // time, not per realm.
        application.setApplicationType(applicationTypeLoader.apply(getAdminToken(), "iPlanetAMWebAgentService"));
        application.addResourceTypeUuid("d60b7a71-1dc6-44a5-8e48-e4b9d92dee8b");
        application.setSubjects(CollectionUtils.asSet("AND", "OR", "NOT", "AuthenticatedUsers",
                "Identity", "JwtClaim", "NONE"));
        application.setConditions(CollectionUtils.asSet("AND", "OR", "NOT", "AMIdentityMembership",
                "AuthLevel", "LEAuthLevel", "AuthScheme", "AuthenticateToRealm",
                "AuthenticateToService", "IPv4", "IPv6", "LDAPFilter", "OAuth2Scope",
                "ResourceEnvIP", "Session", "SessionProperty", "SimpleTime", "Script", "Transaction"));
        // With DenyOverride, a deny decision wins over allows when entitlements are combined.
        application.setEntitlementCombinerName(DenyOverride.class);
        return application;
    }

    @Override
    public boolean isApplicable() {
        // True only after initialize ran on an older version and found at least one realm other
        // than "/".
        return CollectionUtils.isNotEmpty(upgradeableRealms);
    }

    @Override
    public void perform() throws UpgradeException {
        // A single super-admin subject is shared by every save in the loop.
        final Subject adminSubject = SubjectUtils.createSuperAdminSubject();
        // Realms are processed in set iteration order. If realm N fails, the realms before it keep
        // their new objects and later realms are not touched.
        for (String realm : upgradeableRealms) {
            createDefaultResourceTypeForRealm(realm, adminSubject);
            createDefaultApplicationForRealm(realm, adminSubject);
        }
    }

    private void createDefaultResourceTypeForRealm(String realm, Subject adminSubject) throws UpgradeException {
        try {
            UpgradeProgress.reportStart(CREATE_RESOURCE_TYPES_START, realm);
            logger.debug("Adding resource type {} to realm {}", resourceType, realm);
            // The realm is normalised to an absolute path first, for example "sub" becomes "/sub".
            resourceTypeService.saveResourceType(adminSubject, getSubRealmFullPath(realm), resourceType);
            UpgradeProgress.reportEnd("upgrade.success");

        } catch (EntitlementException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Could not add resource type to realm  " + realm + ": " + e.getMessage(), e);
        }
    }

    private void createDefaultApplicationForRealm(String realm, Subject adminSubject) throws UpgradeException {
        // The service is created outside the try, so an error while creating it is not reported as
        // a failed progress step.
        ApplicationService service = applicationServiceFactory.create(adminSubject, getSubRealmFullPath(realm));

        try {
            UpgradeProgress.reportStart(CREATE_POLICYSET_START, realm);
            logger.debug("Adding policy set {} to realm {}", application, realm);
            service.saveApplication(application);
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (EntitlementException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Could not add the application type oauth2Scopes for realm  " + realm + ": "
                    + e.getMessage(), e);
        }
    }

    private String getSubRealmFullPath(String subrealm) {
        // A leading slash is added only when missing: "/a" stays "/a", and "a" becomes "/a".
        return (subrealm.startsWith("/") ? "" : "/") + subrealm;
    }

    /**
     * Kept separate and overridable so the realm lookup can be replaced without a live data layer.
     */
    protected Set<String> getRealmNamesFromSuperClass() throws UpgradeException {
        return getRealmNames();
    }

    @Override
    public String getShortReport(String delimiter) {
        // The realm count is passed as the first MessageFormat argument of the bundle text.
        return MessageFormat.format(BUNDLE.getString(SHORT_REPORT), upgradeableRealms.size()) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        final Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        tags.put("%INDENT%", "\t");
        tags.put("%BULLET%", "* ");
        // For realms {a, b} this yields "%LF%%INDENT%%BULLET%a%LF%%INDENT%%BULLET%b%LF%". An empty
        // set still yields the prefix followed by the suffix.
        final String realms = upgradeableRealms.stream().collect(Collectors.joining(
                "%LF%%INDENT%%BULLET%", "%LF%%INDENT%%BULLET%", "%LF%"));

        // Placeholders inside the realm list are swapped first. The result is then inserted under
        // the tag used by the detailed report template.
        tags.put(DETAILED_DATA_TAG, UpgradeServices.tagSwap(tags, realms));

        return UpgradeServices.tagSwapReport(tags, DETAILED_REPORT);
    }
}
