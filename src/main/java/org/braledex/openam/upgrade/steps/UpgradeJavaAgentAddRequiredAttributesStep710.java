/*
 * Upgrade step that gives every J2EEAgent subconfiguration of the AgentService, in every realm, a
 * default value for eight agent properties that the agent does not yet hold. initialize() scans
 * each realm's organization config and fills upgradableJavaAgents with realm-to-agent-name
 * entries. isApplicable(), perform() and both report methods only read that map, so initialize()
 * must run before any of them or they see no agents. perform() writes each property separately and
 * leaves any property that already holds a non-blank value unchanged.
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
 * The purpose of this class is to automatically add default agent configuration attributes, applied by default when
 * creating a new agent post 7.1.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep"
)
public class UpgradeJavaAgentAddRequiredAttributesStep710 extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeJavaAgentAddRequiredAttributesStep710.class);
    /**
     * Placeholder in the detailed report template; getDetailedReport replaces it with the realm
     * and agent listing it builds.
     */
    private static final String AGENT_DATA = "%AGENT_DATA%";
    private static final String JAVA_EXPIRED_SESSION_CACHE_TTL = "org.braledex.agents.sso.expired.session.cache.ttl.minutes";
    private static final String JAVA_EXPIRED_SESSION_CACHE_TTL_VALUE = "20";
    private static final String JAVA_EXPIRED_SESSION_CACHE_SIZE = "org.braledex.agents.expired.session.cache.size";
    private static final String JAVA_EXPIRED_SESSION_CACHE_SIZE_VALUE = "500";
    private static final String JAVA_HTTP_302_REDIRECT_ENABLED = "org.braledex.agents.302.redirects.enabled";
    private static final String JAVA_HTTP_302_REDIRECT_ENABLED_VALUE = "true";
    private static final String JAVA_HTTP_302_REDIRECT_HTTP_CODE = "org.braledex.agents.302.redirect.http.status.code";
    private static final String JAVA_HTTP_302_REDIRECT_HTTP_CODE_VALUE = "200";
    private static final String JAVA_HTTP_302_REDIRECT_CONTENT = "org.braledex.agents.302.redirect.http.content.type";
    private static final String JAVA_HTTP_302_REDIRECT_CONTENT_VALUE = "application/json";
    private static final String JAVA_HTTP_302_REDIRECT_DATA = "org.braledex.agents.302.redirect.http.data";
    private static final String JAVA_HTTP_302_REDIRECT_DATA_VALUE = "{redirect:{requestUri:%REQUEST_URI%,requestUrl:%REQUEST_URL%,targetUrl:%TARGET%}}";
    private static final String JAVA_LB_COOKIE_NAME = "org.braledex.agents.load.balancer.cookie.name";
    private static final String JAVA_LB_COOKIE_NAME_VALUE = "amlbcookie";
    private static final String JAVA_CLIENT_IP_VALIDATION = "org.braledex.agents.original.ip.check.mode.map";
    private static final String JAVA_CLIENT_IP_VALIDATION_VALUE = "OFF";

    /**
     * Realm name to the agent names found there. A realm gets a key only when it has at least one
     * agent, because entries are created inside the per-agent loop.
     */
    private final Map<String, Set<String>> upgradableJavaAgents = new HashMap<>();

    /**
     * Constructs a new instance of this upgrade step.
     *
     * @param adminTokenAction An action used to get an administration token.
     * @param factory A LDAP connection factory.
     */
    @Inject
    public UpgradeJavaAgentAddRequiredAttributesStep710(
            PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {

        super(adminTokenAction, factory);
    }

    @Override
    public boolean isApplicable() {
        // Needs both at least one agent found by initialize() and a current version below 7.1.0;
        // an empty map makes the step inapplicable whatever the version.
        return upgradableJavaAgents.size() > 0
                && VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7_1_0, true);
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // perform() builds its own manager with the same service name and version, so nothing
            // but the agent map carries over between the two calls.
            ServiceConfigManager scm = new ServiceConfigManager(getAdminToken(), "AgentService", "1.0");
            for (String realm : getRealmNames()) {
                ServiceConfig orgConfig = scm.getOrganizationConfig(realm, null);
                findUpgradableJavaAgentConfigs(realm, orgConfig, upgradableJavaAgents);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("The following Java agents needs to be upgraded: " + upgradableJavaAgents);
            }

        } catch (SMSException | SSOException e) {
            // The map may already hold entries for realms scanned before the failure; the step
            // stops here with an UpgradeException.
            logger.error("An error occurred while trying to look for JavaAgents to upgrade", e);
            throw new UpgradeException("Unable to get JavaAgents for upgrade", e);
        }
    }

    private void findUpgradableJavaAgentConfigs(String realm, ServiceConfig orgConfig,
            Map<String, Set<String>> upgradableAgents) throws SMSException {

        // The "*" pattern keeps every subconfig name, but only those of the J2EEAgent schema, so
        // other agent types in the realm are ignored.
        Set<String> agentNames = orgConfig.getSubConfigNames("*", "J2EEAgent");
        for (String agentName : agentNames) {
            // The set is created lazily on the first agent of a realm; being a HashSet, a repeated
            // name is stored once.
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
            ServiceConfigManager scm = new ServiceConfigManager(getAdminToken(), "AgentService", "1.0");
            for (Map.Entry<String, Set<String>> entry : upgradableJavaAgents.entrySet()) {
                String realm = entry.getKey();
                Set<String> agents = entry.getValue();
                ServiceConfig orgConfig = scm.getOrganizationConfig(realm, null);
                for (String agent : agents) {
                    UpgradeProgress.reportStart("upgrade.java.agents.default.values.start", agent);

                    // Looked up by the name collected in initialize(), so an agent added after
                    // that scan is not processed.
                    ServiceConfig agentConfig = orgConfig.getSubConfig(agent);

                    // Each call rereads the agent's attributes and writes at most one attribute,
                    // so these eight calls are independent and their order does not matter.
                    addRequiredAttribute(agentConfig, JAVA_EXPIRED_SESSION_CACHE_TTL,
                                         JAVA_EXPIRED_SESSION_CACHE_TTL_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_EXPIRED_SESSION_CACHE_SIZE,
                                         JAVA_EXPIRED_SESSION_CACHE_SIZE_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_HTTP_302_REDIRECT_ENABLED,
                                         JAVA_HTTP_302_REDIRECT_ENABLED_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_HTTP_302_REDIRECT_HTTP_CODE,
                                         JAVA_HTTP_302_REDIRECT_HTTP_CODE_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_HTTP_302_REDIRECT_CONTENT,
                                         JAVA_HTTP_302_REDIRECT_CONTENT_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_HTTP_302_REDIRECT_DATA,
                                         JAVA_HTTP_302_REDIRECT_DATA_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_LB_COOKIE_NAME, JAVA_LB_COOKIE_NAME_VALUE);

                    addRequiredAttribute(agentConfig, JAVA_CLIENT_IP_VALIDATION, JAVA_CLIENT_IP_VALIDATION_VALUE);

                    UpgradeProgress.reportEnd("upgrade.java.agents.default.values.success");
                }
            }
        } catch (SMSException | SSOException e) {
            // A failure on any agent ends the whole step; attributes already written to earlier
            // agents stay written, and the start reported for the current agent is closed with the
            // failure message.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to perform agent required properties upgrade", e);
        }
    }

    private void addRequiredAttribute(ServiceConfig agentConfig, String attrName, String attrValue)
            throws SSOException, SMSException {

        // Attributes are read without schema defaults, so a property that has only a schema
        // default and no stored value still counts as missing and gets written.
        Map<String, Set<String>> attrs = agentConfig.getAttributesWithoutDefaults();
        String value = CollectionHelper.getMapAttr(attrs, attrName);
        // A missing, empty or blank value is replaced; a non-blank value is kept, e.g. a cache
        // size already set to "1000" stays "1000" instead of becoming "500".
        if (StringUtils.isBlank(value)) {
            // A one-entry map, so setAttributes changes only this property and leaves the agent's
            // other attributes as they are.
            Map<String, Set<String>> attr = new HashMap<>(1);
            attr.put(attrName, CollectionUtils.asSet(attrValue));
            agentConfig.setAttributes(attr);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // Total agents across all realms, e.g. 2 in one realm and 3 in another gives "(5)" in the
        // short report.
        int javaAgentCount = 0;
        for (Set<String> agents : upgradableJavaAgents.values()) {
            javaAgentCount += agents.size();
        }

        StringBuilder sb = new StringBuilder();
        // With no agents the report is an empty string rather than a line with a count of zero.
        if (javaAgentCount != 0) {
            sb.append(BUNDLE.getString("upgrade.java.agents.default.values")).append(" (").append(javaAgentCount).append(')').append(delimiter);
        }
        return sb.toString();
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        // The template's line-break tag becomes the caller's delimiter, the same one used between
        // realm and agent lines below.
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : upgradableJavaAgents.entrySet()) {
            // One heading line per realm, followed by one tab-indented line per agent in that
            // realm.
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(entry.getKey()).append(delimiter);
            for (String agent : entry.getValue()) {
                sb.append("\t").append(agent).append(delimiter);
            }
        }
        tags.put(AGENT_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.java.agents.default.values.detailed");
    }
}
