/*
 * Finds the web agent profiles in each realm of the agent service and, when the running version is
 * below 7, writes default values for a fixed set of agent properties that a profile does not
 * already hold. initialize must run first, because it fills the realm-to-agent-names map that
 * isApplicable, perform and both reports read. perform walks that map, opens each agent's
 * sub-configuration and calls addRequiredAttribute once per property, which writes only when the
 * stored value is blank. Service errors are wrapped in UpgradeException, and perform also reports
 * a failed end to the progress output.
 */
package org.braledex.openam.upgrade.steps;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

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
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade to add missing default or required properties.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeWebAgentsProfileLessThenSeven extends AbstractUpgradeStep {

    private final static Logger logger = LoggerFactory.getLogger(UpgradeWebAgentsProfileLessThenSeven.class);
    /**
     * Placeholder in the detailed report template that getDetailedReport replaces with the realm
     * and agent listing it builds.
     */
    private final static String AGENT_DATA = "%AGENT_DATA%";
    /**
     * Each property name below is paired with a *_VALUE constant, which is the value written only
     * when an agent profile holds no non-blank value for that name.
     */
    private static final String RESET_IDLE_TIMEOUT = "com.braledex.agents.call.session.refresh";
    private static final String RESET_IDLE_TIMEOUT_VALUE = "false";
    private static final String JWT_AUDIENCE_DISABLED = "com.braledex.agents.jwt.aud.disable";
    private static final String JWT_AUDIENCE_DISABLED_VALUE = "false";
    private static final String REGEX_FOR_NEU =
            "com.braledex.agents.notenforced.url.regex.enable";
    private static final String REGEX_FOR_NEU_VALUE = "false";
    private static final String REGEX_FOR_NEIP =
            "org.braledex.agents.config.notenforced.ext.regex.enable";
    private static final String REGEX_FOR_NEIP_VALUE = "false";
    private static final String ADVICE_CLEANUP_DISABLE =
            "org.braledex.agents.config.cdsso.advice.cleanup.disable";
    private static final String ADVICE_CLEANUP_DISABLE_VALUE = "false";
    private static final String HTTP_ONLY =
            "com.sun.identity.cookie.httponly";
    private static final String HTTP_ONLY_VALUE = "true";
    private static final String PERSISTENT_JWT =
            "org.braledex.agents.config.cdsso.persistent.cookie.enable";
    private static final String PERSISTENT_JWT_VALUE = "false";
    private static final String ACCEPT_SSO_TOKEN =
            "com.braledex.agents.accept.sso.token";
    private static final String ACCEPT_SSO_TOKEN_VALUE = "false";
    private static final String MULTIVALUE_PRE_AUTHN_COOKIE =
            "org.braledex.openam.agents.config.multivalue.pre.authn.cookies";
    private static final String MULTIVALUE_PRE_AUTHN_COOKIE_VALUE = "false";
    private static final String CUSTOM_LOGIN =
            "org.braledex.openam.agents.config.allow.custom.login";
    private static final String CUSTOM_LOGIN_VALUE = "0";
    private static final String REGEX_FOR_LOGOUT =
            "org.braledex.agents.config.logout.regex.enable";
    private static final String REGEX_FOR_LOGOUT_VALUE = "false";
    private static final String LOGOUT_REDIRECT =
            "com.braledex.agents.config.logout.redirect.disable";
    private static final String LOGOUT_REDIRECT_VALUE = "false";
    private static final String LOGOUT_SESSION_INVALIDATION =
            "org.braledex.agents.config.logout.session.invalidate";
    private static final String LOGOUT_SESSION_INVALIDATION_VALUE = "true";
    private static final String COMPOSITE_ADVICE_ENCODE =
            "com.braledex.agents.advice.b64.url.encode";
    private static final String COMPOSITE_ADVICE_ENCODE_VALUE = "false";
    private static final String CACHE_CONTROL_HEADER =
            "com.braledex.agents.cache_control_header.enable";
    private static final String CACHE_CONTROL_HEADER_VALUE = "false";
    private static final String COMPOSITE_ADVICE_HANDLING =
            "com.sun.am.use_redirect_for_advice";
    private static final String COMPOSITE_ADVICE_HANDLING_VALUE = "false";
    private static final String INVERT_JSON_RESPONSE =
            "org.braledex.agents.config.json.url.invert";
    private static final String INVERT_JSON_RESPONSE_VALUE = "false";
    private static final String JSON_RESPONSE_CODE =
            "org.braledex.agents.config.json.response.code";
    private static final String JSON_RESPONSE_CODE_VALUE = "202";
    private static final String HEADER_MIME_ENCODE =
            "com.braledex.agents.header.mime.encode";
    private static final String HEADER_MIME_ENCODE_VALUE = "0";
    private static final String PDP_LB_MODE =
            "com.sun.identity.agents.config.postdata.preserve.stickysession.mode";
    private static final String PDP_LB_MODE_VALUE = "off";
    private static final String PDP_JAVASCRIPT =
            "org.braledex.agents.pdp.javascript.repost";
    private static final String PDP_JAVASCRIPT_VALUE = "false";

    /* Instance variables for creating the report. */
    private final Map<String, Set<String>> upgradableWebAgents;

    /**
     * Constructor.
     *
     * @param adminTokenAction The admin token action.
     * @param factory The connection factory.
     */
    @Inject
    public UpgradeWebAgentsProfileLessThenSeven(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
        // Keys are realm names and values are the names of that realm's web agents. Only
        // initialize adds entries, so the map stays empty until it has run.
        this.upgradableWebAgents = new HashMap<>();
    }

    @Override
    public boolean isApplicable() {
        // An empty map makes the step not applicable even on an older version, so this result is
        // only meaningful after initialize.
        return upgradableWebAgents.size() > 0
                && VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, true);
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // Iterate through the Agent Realms, making note of the agents present
            ServiceConfigManager scm = new ServiceConfigManager(getAdminToken(), "AgentService", "1.0");
            // The agent service organization config is read once per realm, and each realm's web
            // agent names are gathered into the shared map.
            for (String realm : getRealmNames()) {
                ServiceConfig orgConfig = scm.getOrganizationConfig(realm, null);
                findUpgradableWebAgentConfigs(realm, orgConfig, upgradableWebAgents);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("The following Web agents needs to be upgraded: " + upgradableWebAgents);
            }
        } catch (SMSException | SSOException e) {
            // Both service and session failures are logged and then rethrown as UpgradeException,
            // so a lookup failure stops the step instead of leaving a partial map.
            logger.error("An error occurred while trying to look for Web Agents to upgrade", e);
            throw new UpgradeException("Unable to get Web Agents for upgrade", e);
        }
    }

    private void findUpgradableWebAgentConfigs(String realm, ServiceConfig orgConfig,
            Map<String, Set<String>> upgradableAgents) throws SMSException {
        // Every sub-configuration of type WebAgent matched by the wildcard is recorded without
        // checking its attributes. The reports therefore count all web agents, not only those that
        // will change.
        Set<String> agentNames = orgConfig.getSubConfigNames("*", "WebAgent");
        for (String agentName : agentNames) {
                // The realm's set is created only when the first agent name arrives, so realms
                // with no web agents get no key. For example, no web agents in any realm leaves
                // the map empty and isApplicable false.
                Set<String> agents = upgradableAgents.get(realm);
                if (agents == null) {
                    agents = new HashSet<>();
                    upgradableAgents.put(realm, agents);
                }
                agents.add(agentName);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            // The organization config is fetched again here rather than kept from initialize, so
            // writes go to the current stored config of each recorded realm.
            ServiceConfigManager scm = new ServiceConfigManager(getAdminToken(), "AgentService", "1.0");
            for (Map.Entry<String, Set<String>> entry : upgradableWebAgents.entrySet()) {
                String realm = entry.getKey();
                Set<String> agents = entry.getValue();
                ServiceConfig orgConfig = scm.getOrganizationConfig(realm, null);
                for (String agent : agents) {
                    // Each agent gets a start report, and the matching success end is reported
                    // only after all 21 property calls for it complete.
                    UpgradeProgress.reportStart("upgrade.web.agents.default.values.start", agent);
                    // The agent name comes from the map built by initialize and is used to open
                    // that agent's own sub-configuration, which the property calls then update.
                    ServiceConfig agentConfig = orgConfig.getSubConfig(agent);
                    // Add required attributes with their default values where they are missing
                    addRequiredAttribute(agentConfig, RESET_IDLE_TIMEOUT, RESET_IDLE_TIMEOUT_VALUE);
                    // The property calls are independent of one another, because each checks and
                    // writes only its own attribute, so their order does not change the outcome.
                    addRequiredAttribute(agentConfig, JWT_AUDIENCE_DISABLED, JWT_AUDIENCE_DISABLED_VALUE);
                    addRequiredAttribute(agentConfig, REGEX_FOR_NEU, REGEX_FOR_NEU_VALUE);
                    addRequiredAttribute(agentConfig, REGEX_FOR_NEIP, REGEX_FOR_NEIP_VALUE);
                    addRequiredAttribute(agentConfig, ADVICE_CLEANUP_DISABLE, ADVICE_CLEANUP_DISABLE_VALUE);
                    addRequiredAttribute(agentConfig, HTTP_ONLY, HTTP_ONLY_VALUE);
                    addRequiredAttribute(agentConfig, PERSISTENT_JWT, PERSISTENT_JWT_VALUE);
                    addRequiredAttribute(agentConfig, ACCEPT_SSO_TOKEN, ACCEPT_SSO_TOKEN_VALUE);
                    addRequiredAttribute(agentConfig, MULTIVALUE_PRE_AUTHN_COOKIE, MULTIVALUE_PRE_AUTHN_COOKIE_VALUE);
                    addRequiredAttribute(agentConfig, CUSTOM_LOGIN, CUSTOM_LOGIN_VALUE);
                    addRequiredAttribute(agentConfig, REGEX_FOR_LOGOUT, REGEX_FOR_LOGOUT_VALUE);
                    addRequiredAttribute(agentConfig, LOGOUT_REDIRECT, LOGOUT_REDIRECT_VALUE);
                    addRequiredAttribute(agentConfig, LOGOUT_SESSION_INVALIDATION, LOGOUT_SESSION_INVALIDATION_VALUE);
                    addRequiredAttribute(agentConfig, COMPOSITE_ADVICE_ENCODE, COMPOSITE_ADVICE_ENCODE_VALUE);
                    addRequiredAttribute(agentConfig, CACHE_CONTROL_HEADER, CACHE_CONTROL_HEADER_VALUE);
                    addRequiredAttribute(agentConfig, COMPOSITE_ADVICE_HANDLING, COMPOSITE_ADVICE_HANDLING_VALUE);
                    addRequiredAttribute(agentConfig, INVERT_JSON_RESPONSE, INVERT_JSON_RESPONSE_VALUE);
                    addRequiredAttribute(agentConfig, JSON_RESPONSE_CODE, JSON_RESPONSE_CODE_VALUE);
                    addRequiredAttribute(agentConfig, HEADER_MIME_ENCODE, HEADER_MIME_ENCODE_VALUE);
                    addRequiredAttribute(agentConfig, PDP_LB_MODE, PDP_LB_MODE_VALUE);
                    addRequiredAttribute(agentConfig, PDP_JAVASCRIPT, PDP_JAVASCRIPT_VALUE);

                    // Report that the agent has been successfully upgraded.
                    UpgradeProgress.reportEnd("upgrade.web.agents.default.values.success");
                }
            }
        } catch (SMSException | SSOException e) {
            // A failure partway through leaves the attributes already written on earlier agents,
            // and on the current one, in place. Only a failed end is reported before the exception
            // propagates.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to perform agent required properties upgrade", e);
        }
    }

    private void addRequiredAttribute(ServiceConfig agentConfig, String attrName, String attrValue)
            throws SSOException, SMSException {
        // Attributes are re-read on every call and exclude schema defaults, so a value supplied
        // only by a default counts as missing and gets written explicitly.
        Map<String, Set<String>> attrs = agentConfig.getAttributesWithoutDefaults();
        // A single value is read from the set stored under the property name, and this is what
        // decides whether the profile already holds the property.
        String value = CollectionHelper.getMapAttr(attrs, attrName);

        // Only a missing or blank value triggers a write, so an existing setting is preserved. For
        // example, a profile with com.sun.identity.cookie.httponly set to false keeps false, while
        // a profile lacking it gets "true".
        if (StringUtils.isBlank(value)) {
            // A one-entry map limits setAttributes to this single attribute and leaves the agent's
            // other attributes untouched.
            Map<String, Set<String>> attr = new HashMap<>(1);
            attr.put(attrName, CollectionUtils.asSet(attrValue));
            agentConfig.setAttributes(attr);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // Counts agents across all realms. For example, realm "/" with two agents and realm "/sub"
        // with one gives 3, producing the bundle text followed by " (3)" and the delimiter.
        int webAgentCount = 0;
        for (Set<String> agents : upgradableWebAgents.values()) {
            webAgentCount += agents.size();
        }

        final StringBuilder sb = new StringBuilder();
        // With no recorded agents the short report is an empty string rather than a zero count.
        if (webAgentCount != 0) {
            sb.append(BUNDLE.getString("upgrade.web.agents.default.values"))
                    .append(" (")
                    .append(webAgentCount)
                    .append(')')
                    .append(delimiter);
        }
        return sb.toString();
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // %LF% is mapped to the caller's delimiter so that line breaks in the template match the
        // output format.
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);

        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : upgradableWebAgents.entrySet()) {
            // Each realm contributes a labelled line followed by one tab-indented line per agent,
            // each ended by the delimiter. The order follows HashMap and HashSet iteration, so it
            // is not sorted.
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(entry.getKey()).append(delimiter);
            for (String agent : entry.getValue()) {
                sb.append("\t").append(agent).append(delimiter);
            }
        }

        tags.put(AGENT_DATA, sb.toString());

        // The tags are substituted into the bundle template named by the key, which yields the
        // final detailed report text.
        return UpgradeServices.tagSwapReport(tags, "upgrade.web.agents.default.values.detailed");
    }
}
