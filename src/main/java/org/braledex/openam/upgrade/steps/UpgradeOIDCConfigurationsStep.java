/*
 * Fills in empty encryptedIdTokens and issuer attributes on existing OpenID Connect provider
 * configurations of the social identity provider service. initialize gets the service's config
 * manager and records each realm whose oidcconfig subconfig has at least one named entry.
 * isApplicable needs both that realm set to be non-empty and the version check against AM_7_1_0 to
 * pass, so it returns false before initialize runs. perform rewrites each configuration in those
 * realms that has both a client ID and a client secret, and adds one ReportContents entry per
 * attribute it fills. The detailed report is built from those entries, so it lists changes only
 * after perform has run. The issuer is read from the configured well-known document over HTTP,
 * with a value derived from the endpoint URL as a fallback.
 */
package org.braledex.openam.upgrade.steps;

import com.google.api.client.util.Lists;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.HttpURLConnectionManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceNotFoundException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step for adding new attributes to existing {@code OpenID Connect Configurations}.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep"
)
public class UpgradeOIDCConfigurationsStep extends AbstractUpgradeStep {
    /**
     * Name of the subconfig, under each realm's organization config, that holds the individual
     * OIDC provider configurations by name.
     */
    private static final String OIDC_CONFIG = "oidcconfig";
    private static final String SOCIAL_ID_PROVIDER_SERVICE_NAME = "socialidentityproviders";
    /**
     * The two attributes this step fills in, and only when the key is present with an empty value
     * set.
     */
    private static final String ENCRYPTED_ID_TOKENS = "encryptedIdTokens";
    private static final String ISSUER = "issuer";
    private static final String WELL_KNOWN_ENDPOINT = "wellKnownEndpoint";
    private static final String CLIENT_ID = "clientId";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final Logger logger = LoggerFactory.getLogger(UpgradeOIDCConfigurationsStep.class);

    /**
     * Filled only by initialize; a realm appears once however many configurations it holds.
     */
    private final Set<String> realmsToUpdate = new HashSet<>();
    /**
     * Set in initialize and reused by perform; it stays null if the service lookup throws, and
     * then no realm is recorded.
     */
    private ServiceConfigManager scm;
    private final CoreWrapper coreWrapper;
    /**
     * A set, so a repeated (realm, configuration, attribute) triple is reported once; this relies
     * on ReportContents equality.
     */
    private Set<ReportContents> reportEntries = new HashSet<>();

    /**
     * Constructs the UpgradeOIDCConfigurationsStep with its dependencies.
     *
     * @param adminTokenAction privileged admin token.
     * @param factory the connection factory.
     * @param coreWrapper the core wrapper.
     */
    @Inject
    public UpgradeOIDCConfigurationsStep(PrivilegedAction<SSOToken> adminTokenAction, @DataLayer(
            ConnectionType.DATA_LAYER) ConnectionFactory factory, CoreWrapper coreWrapper) {
        super(adminTokenAction, factory);
        this.coreWrapper = coreWrapper;
    }

    @Override
    public boolean isApplicable() {
        return VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7_1_0, true)
                && !realmsToUpdate.isEmpty();
    }

    @Override
    public void initialize() throws UpgradeException {
        SSOToken token = getAdminToken();
        try {
            // A missing service raises ServiceNotFoundException, which is logged at debug level
            // below; the realm set then stays empty and the step is skipped rather than failing.
            scm = coreWrapper.getServiceConfigManager(SOCIAL_ID_PROVIDER_SERVICE_NAME, token);
            realmsToUpdate.addAll(findRealmsWithOIDCConfig());
        } catch (ServiceNotFoundException snfe) {
            logger.debug("SocialIdentityProviders service not found. Nothing to upgrade: "
                    + ExceptionUtils.getStackTrace(snfe));
        } catch (Exception e) {
            // Any other failure, including SMS or SSO errors from the realm scan, aborts the
            // upgrade.
            throw new UpgradeException("Unable to create Service Config.", e);
        }
    }

    /**
     * A realm is included when its oidcconfig subconfig lists at least one name; realms with no
     * provider configurations are left out.
     */
    private Set<String> findRealmsWithOIDCConfig() throws SMSException, SSOException, UpgradeException {
        Set<String> realms = new HashSet<>();

        for (String realm : getRealmNames()) {
            ServiceConfig serviceConfig = scm.getOrganizationConfig(realm, null);
            ServiceConfig oidcConfigs = serviceConfig.getSubConfig(OIDC_CONFIG);

            if (!oidcConfigs.getSubConfigNames().isEmpty()) {
                realms.add(realm);
            }
        }
        return realms;
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            // The first failing realm stops the loop and is wrapped below; realms handled before
            // it keep their written changes, and the failing realm gets no end report.
            for (String realm : realmsToUpdate) {
                UpgradeProgress.reportStart("upgrade.oidcconfig.start", realm);
                addNewOidcConfiguration(realm);
                UpgradeProgress.reportEnd("upgrade.oidcconfig.success");
            }
        } catch (Exception e) {
            throw new UpgradeException("Unable to upgrade OIDC configurations.", e);
        }
    }

    /**
     * Re-reads the configurations at perform time instead of reusing anything from initialize.
     * Example: a configuration "p1" with client ID and secret set, and issuer present but empty,
     * gets the issuer from its well-known document and adds the entry (realm, "p1", "issuer").
     */
    private void addNewOidcConfiguration(String realm) throws SMSException, SSOException, UpgradeException {
        ServiceConfig serviceConfig = scm.getOrganizationConfig(realm, null);
        ServiceConfig oidcConfigs = serviceConfig.getSubConfig(OIDC_CONFIG);

        for (String name : oidcConfigs.getSubConfigNames()) {
            ServiceConfig oidcConfig = oidcConfigs.getSubConfig(name);
            // Configurations missing a client ID or a client secret are skipped entirely, so
            // neither attribute is filled for them.
            if (requiresUpgrade(oidcConfig)) {
                Map<String, Set<String>> oidcConfigAttributes = oidcConfig.getAttributes();
                if (oidcConfigAttributes.containsKey(ENCRYPTED_ID_TOKENS)
                        && oidcConfigAttributes.get(ENCRYPTED_ID_TOKENS).isEmpty()) {
                    // An empty encryptedIdTokens value is set to "false".
                    oidcConfigAttributes.put(ENCRYPTED_ID_TOKENS, Set.of("false"));
                    reportEntries.add(new ReportContents(realm, name, ENCRYPTED_ID_TOKENS));
                }
                if (oidcConfigAttributes.containsKey(ISSUER) && oidcConfigAttributes.get(ISSUER).isEmpty()) {
                    // The lookup throws UpgradeException unless exactly one well-known endpoint is
                    // configured; that exception passes through perform and stops the upgrade.
                    oidcConfigAttributes.put(ISSUER, Set.of(getIssuerFromWellKnownOrElseDefault(oidcConfig)));
                    reportEntries.add(new ReportContents(realm, name, ISSUER));
                }
                // The whole attribute map is written back whenever the configuration qualifies,
                // even if neither attribute was changed.
                oidcConfig.setAttributes(oidcConfigAttributes);
            }
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // A fixed bundle message, whatever the number of report entries.
        return BUNDLE.getString("upgrade.oidcconfig.short.report") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        ReportBuilder reportBuilder = new ReportBuilder(delimiter);
        // buildReport marks line breaks as %LF%; they are swapped for the delimiter here, before
        // the text is placed under %REPORT% in the template. Entry order follows HashSet
        // iteration.
        buildReport(reportBuilder);
        tags.put("%REPORT%", reportBuilder.toString().replace("%LF%", delimiter));
        tags.put("%LF%", delimiter);
        return UpgradeServices.tagSwapReport(tags, "upgrade.oidcconfig.detailed.report");
    }

    private String getIssuerFromWellKnownOrElseDefault(ServiceConfig oidcConfig) throws UpgradeException {
        String issuer;
        Set<String> configuredWellKnown = oidcConfig.getAttributeValue(WELL_KNOWN_ENDPOINT);
        // A null or multi-valued well-known attribute throws below; with exactly one value, that
        // value is taken as the endpoint.
        if (configuredWellKnown != null && configuredWellKnown.size() == 1) {
            String wellKnownEndpoint = Lists.newArrayList(configuredWellKnown).get(0);
            try {
                issuer = getIssuerFromWellKnown(wellKnownEndpoint);
            } catch (Exception e) {
                // Any failure of the HTTP lookup, such as a malformed URL, a non-200 status or
                // unparsable JSON, falls back to deriving the issuer from the endpoint string.
                issuer = determineIssuerFromConfig(wellKnownEndpoint, oidcConfig);
            }
        } else {
            throw new UpgradeException("Expecting exactly one configured well-known endpoint");
        }
        return issuer;
    }

    private String getIssuerFromWellKnown(String wellKnownEndpoint) throws Exception {
        URL wellKnownUrl = new URL(wellKnownEndpoint);
        HttpURLConnection conn = HttpURLConnectionManager.getConnection(wellKnownUrl);
        // Only HTTP 200 is parsed; any other status throws below and triggers the caller's
        // fallback.
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb  = new StringBuilder();
                String line;
                // The body is read line by line and rejoined with newlines before parsing; the
                // issuer member of the resulting JSON object is returned as a string.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                JsonValue wellKnownJson = JsonValue.json(Json.readJson(sb.toString()));
                return wellKnownJson.get(ISSUER).asString();
            }
        } else {
            throw new Exception("Unexpected error code from well-known endpoint: " + wellKnownEndpoint);
        }
    }

    private String determineIssuerFromConfig(String wellKnownEndpoint, ServiceConfig oidcConfig) {
        String issuer;
        // Endpoints containing this host substring get a fixed issuer instead of one cut from the
        // URL.
        if (wellKnownEndpoint.contains("yahoo")) {
            issuer = "https://api.login.yahoo.com";
        } else {
            // Keeps everything before the first "/.well-known". Example:
            // "host/path/.well-known/openid-configuration" gives "host/path"; an endpoint without
            // that segment is returned whole as the issuer.
            issuer = wellKnownEndpoint.split("/.well-known")[0];
        }
        return issuer;
    }

    private boolean requiresUpgrade(ServiceConfig oidcConfig) {
        // A configuration qualifies only when both the client ID and the client secret hold at
        // least one value.
        Set<String> clientIdValue = oidcConfig.getAttributeValue(CLIENT_ID);
        Set<String> clientSecretValue = oidcConfig.getAttributeValue(CLIENT_SECRET);
        return CollectionUtils.isNotEmpty(clientIdValue) && CollectionUtils.isNotEmpty(clientSecretValue);
    }

    private void buildReport(ReportBuilder reportBuilder) {
        // Each entry produces a blank line followed by three lines: realm, configuration name and
        // added attribute. All breaks are written as %LF% for later substitution.
        reportEntries.forEach(reportContents -> {
            reportBuilder.append("%LF%");
            reportBuilder.append("For realm name: " +  reportContents.getRealm() + "%LF%");
            reportBuilder.append("socialidentityproviders OIDC configuration: "
                            + reportContents.getOidcConfigName() + "%LF%");
            reportBuilder.append("* Added new attribute: " + reportContents.getAttribute() + "%LF%");
        });
    }

    /**
     * An immutable (realm, configuration name, attribute) triple recording one filled attribute.
     */
    private class ReportContents {

        private final String realm;
        private final String oidcConfigName;
        private final String attribute;

        private ReportContents(String realm, String oidcConfigName, String attribute) {
            this.realm = realm;
            this.oidcConfigName = oidcConfigName;
            this.attribute = attribute;
        }

        public String getRealm() {
            return realm;
        }

        public String getOidcConfigName() {
            return oidcConfigName;
        }

        public String getAttribute() {
            return attribute;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The exact-class check means only ReportContents instances can compare equal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ReportContents that = (ReportContents) o;
            // Equality and the hash use all three fields, so the report set collapses exact
            // duplicates only.
            return this.realm.equals(that.realm) && this.oidcConfigName.equals(that.oidcConfigName)
                    && this.attribute.equals(that.attribute);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.realm, this.oidcConfigName, this.attribute);
        }
    }

}
