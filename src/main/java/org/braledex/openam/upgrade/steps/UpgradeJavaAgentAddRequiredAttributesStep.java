/*
 * Fills in default values for a fixed list of required Java agent properties on every J2EEAgent
 * configuration in the AgentService, across all realms. initialize walks each realm's AgentService
 * organization config and records agent names per realm in upgradableJavaAgents. That map is the
 * only shared state: isApplicable, perform and both report methods read it, so initialize must run
 * before any of them or they see no agents. perform reopens each agent config and passes each
 * property name and default to addRequiredAttribute, which writes the default only where the agent
 * has no usable value of its own.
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
 * Adds the Java Agent Required Attributes in AgentService XML.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeJavaAgentAddRequiredAttributesStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(
            UpgradeJavaAgentAddRequiredAttributesStep.class);

    /**
     * Placeholder key in the tag map built by getDetailedReport; its text is the realm and agent
     * listing assembled there.
     */
    private static final String AGENT_DATA = "%AGENT_DATA%";

    /**
     * Each property name below is paired with the constant of the same name plus _VALUE, which is
     * the string written when that property is missing or blank on an agent; values are stored as
     * single-element string sets.
     */
    private static final String JAVA_JWT_CACHE_TTL = "org.braledex.openam.agents.config.jwt.cache.ttl.minutes";
    private static final String JAVA_JWT_CACHE_TTL_VALUE = "30";
    private static final String JAVA_SSO_EXCHANGE_CACHE_TTL = "org.braledex.agents.sso.exchange.cache.ttl.minutes";
    private static final String JAVA_SSO_EXCHANGE_CACHE_TTL_VALUE = "5";
    private static final String JAVA_PDP_CACHE_TTL = "org.braledex.agents.pdp.cache.ttl.minutes";
    private static final String JAVA_PDP_CACHE_TTL_VALUE = "5";
    private static final String JAVA_SESSION_CACHE_TTL = "org.braledex.openam.agents.config.active.session.cache.ttl.minutes";
    private static final String JAVA_SESSION_CACHE_TTL_VALUE = "15";
    private static final String JAVA_JWT_CACHE_SIZE = "org.braledex.openam.agents.config.jwt.cache.size";
    private static final String JAVA_JWT_CACHE_SIZE_VALUE = "5000";
    private static final String JAVA_SSO_EXCHANGE_CACHE_SIZE = "org.braledex.agents.sso.exchange.cache.size";
    private static final String JAVA_SSO_EXCHANGE_CACHE_SIZE_VALUE = "100";
    private static final String JAVA_POLICY_CACHE_SIZE = "org.braledex.agents.policy.cache.session.size";
    private static final String JAVA_POLICY_CACHE_SIZE_VALUE = "5000";
    private static final String JAVA_POLICY_CACHE_SIZE_PER_USER = "org.braledex.agents.policy.cache.per.session.size";
    private static final String JAVA_POLICY_CACHE_SIZE_PER_USER_VALUE = "50";
    private static final String JAVA_MONITORING_CSV = "org.braledex.agents.config.monitoring.to.csv";
    private static final String JAVA_MONITORING_CSV_VALUE = "false";
    private static final String JAVA_IDLE_TIME_REFRESH = "org.braledex.agents.idle.time.window.minutes";
    private static final String JAVA_IDLE_TIME_REFRESH_VALUE = "1";
    private static final String JAVA_CUSTOM_LOGIN = "org.braledex.openam.agents.config.allow.custom.login";
    private static final String JAVA_CUSTOM_LOGIN_VALUE = "false";
    private static final String JAVA_ADVICE_ENCODE = "com.braledex.agents.advice.b64.url.encode";
    private static final String JAVA_ADVICE_ENCODE_VALUE = "false";
    private static final String JAVA_SUCESS_AUTH_URL = "org.braledex.agents.authn.success.redirect.session.url.enabled";
    private static final String JAVA_SUCESS_AUTH_URL_VALUE = "false";
    private static final String JAVA_NEU_FAVICON = "org.braledex.agents.auto.not.enforce.favicon";
    private static final String JAVA_NEU_FAVICON_VALUE = "true";
    private static final String JAVA_DEBUG_LOG_SUFFIX = "org.braledex.openam.debug.suffix";
    private static final String JAVA_DEBUG_LOG_SUFFIX_VALUE = "-yyyy.MM.dd-HH.mm.ss";
    private static final String JAVA_DEBUG_LOGFILE_SIZE = "org.braledex.openam.debug.rotation.maxsize";
    /**
     * 52428800 is 50 × 1024 × 1024.
     */
    private static final String JAVA_DEBUG_LOGFILE_SIZE_VALUE = "52428800";
    private static final String JAVA_DEBUG_ROTATION_MIN = "org.braledex.openam.debug.rotation";
    private static final String JAVA_DEBUG_ROTATION_MIN_VALUE = "-1";
    private static final String JAVA_DEBUG_ROTATION_COUNT = "org.braledex.agents.debug.retention.count";
    private static final String JAVA_DEBUG_ROTATION_COUNT_VALUE = "-1";
    private static final String JAVA_AUDIT_RETENTION_COUNT = "org.braledex.agents.local.audit.log.retention.count";
    private static final String JAVA_AUDIT_RETENTION_COUNT_VALUE = "-1";
    private static final String JAVA_SESSION_LOGOUT_NOTIFICATION = "org.braledex.agents.session.change.notifications.enabled";
    private static final String JAVA_SESSION_LOGOUT_NOTIFICATION_VALUE = "true";
    private static final String JAVA_PREAUTH_COOKIE_NAME = "com.sun.identity.agents.config.cdsso.cookie.name";
    private static final String JAVA_PREAUTH_COOKIE_NAME_VALUE = "amFilterCDSSORequest";
    private static final String JAVA_PREAUTH_COOKIE_AGE = "org.braledex.agents.authn.cookie.max.age.seconds";
    private static final String JAVA_PREAUTH_COOKIE_AGE_VALUE = "300";
    private static final String JAVA_REDIRECT_ATTEMPT_LIMIT_COOKIE_NAME = "com.sun.identity.agents.config.redirect.cookie.name";
    private static final String JAVA_REDIRECT_ATTEMPT_LIMIT_COOKIE_NAME_VALUE = "amFilterRDParam";
    private static final String JAVA_LOGIN_ATTEMPT_LIMIT_COOKIE_NAME = "com.sun.identity.agents.config.login.counter.name";
    private static final String JAVA_LOGIN_ATTEMPT_LIMIT_COOKIE_NAME_VALUE = "amFilterParam";
    private static final String JAVA_ACCEPT_IPDP = "com.braledex.agents.accept.ipdp.cookie";
    private static final String JAVA_ACCEPT_IPDP_VALUE = "false";
    private static final String JAVA_HTTP_ONLY = "com.sun.identity.cookie.httponly";
    private static final String JAVA_HTTP_ONLY_VALUE = "true";
    private static final String JAVA_ENCODE_COOKIE = "com.iplanet.am.cookie.encode";
    private static final String JAVA_ENCODE_COOKIE_VALUE = "false";
    private static final String JAVA_SECURE_COOKIE = "org.braledex.agents.jwt.cookie.secure.enabled";
    private static final String JAVA_SECURE_COOKIE_VALUE = "false";

    /**
     * Realm name to the set of J2EEAgent config names in that realm. A realm is added as a key
     * only when it has at least one agent, so a non-empty map means at least one agent; the Set
     * drops repeated names within a realm.
     */
    private final Map<String, Set<String>> upgradableJavaAgents = new HashMap<>();

    /**
     * Creates the upgrade step.
     *
     * @param adminTokenAction   Admin Token.
     * @param connectionFactory  Connection Factory.
     */
    @Inject
    public UpgradeJavaAgentAddRequiredAttributesStep(final PrivilegedAction<SSOToken> adminTokenAction,
                                          @DataLayer(ConnectionType.DATA_LAYER) final ConnectionFactory connectionFactory) {
        // The base class supplies getAdminToken and getRealmNames, which initialize and perform
        // use to reach the AgentService.
        super(adminTokenAction, connectionFactory);
    }

    /**
     * Only applicable if there are Java agents to upgrade and the current version is older than AM 7.
     *
     * @return <code>true</code> if the upgrade is required, <code>false</code> otherwise.
     */
    @Override
    public boolean isApplicable() {
        // Both conditions must hold: with agents found in two realms but a current version at or
        // above AM_7 the step is skipped, and on an older version with no agents found it is
        // skipped too.
        return upgradableJavaAgents.size() > 0
                && VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, true);
    }

    /**
     * Looks for Java agent configurations in each realm and stores them for later use.
     *
     * @throws UpgradeException If access to AgentService SMS failed.
     */
    @Override
    public void initialize() throws UpgradeException {
        try {
            // One manager for the AgentService at version 1.0 serves every realm in the loop
            // below.
            ServiceConfigManager scm = new ServiceConfigManager(getAdminToken(), "AgentService", "1.0");
            for (String realm : getRealmNames()) {
                ServiceConfig orgConfig = scm.getOrganizationConfig(realm, null);
                // Results accumulate into the shared field, so after the loop it holds agents from
                // all realms that have any.
                findUpgradableJavaAgentConfigs(realm, orgConfig, upgradableJavaAgents);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("The following Java agents needs to be upgraded: " + upgradableJavaAgents);
            }
        } catch (SMSException | SSOException e) {
            // Either SMS or session failure aborts the whole scan; the map may already hold agents
            // from realms read before the failure.
            logger.error("An error occurred while trying to look for JavaAgents to upgrade", e);
            throw new UpgradeException("Unable to get JavaAgents for upgrade", e);
        }
    }

    /**
     * Adds the names of all J2EEAgent subconfigs in one realm to upgradableAgents under that
     * realm's key. The realm's set is created lazily inside the loop, so a realm with no Java
     * agents leaves no empty entry behind, which keeps isApplicable and the report counts
     * accurate.
     */
    private void findUpgradableJavaAgentConfigs(String realm,
                                                ServiceConfig orgConfig,
                                                Map<String, Set<String>> upgradableAgents) throws SMSException {
        Set<String> agentNames = orgConfig.getSubConfigNames("*", "J2EEAgent");
        for (String agentName : agentNames) {
            Set<String> agents = upgradableAgents.get(realm);
            if (agents == null) {
                agents = new HashSet<>();
                upgradableAgents.put(realm, agents);
            }
            agents.add(agentName);
        }
    }

    /**
     * Upgrades Java agent configs.
     *
     * Each required attribute that has no value yet is set to its default value.
     *
     * @throws UpgradeException If access to AgentService SMS failed or the upgrade had severe failures.
     */
    @Override
    public void perform() throws UpgradeException {
        try {
            ServiceConfigManager scm = new ServiceConfigManager(getAdminToken(), "AgentService", "1.0");
            for (Map.Entry<String, Set<String>> entry : upgradableJavaAgents.entrySet()) {
                String realm = entry.getKey();
                Set<String> agents = entry.getValue();
                // The organization config is fetched again rather than kept from initialize, so
                // perform works on current SMS state.
                ServiceConfig orgConfig = scm.getOrganizationConfig(realm, null);
                for (String agent : agents) {
                    // Each agent gets its own start and success pair in the progress output, keyed
                    // by the agent name.
                    UpgradeProgress.reportStart("upgrade.java.agents.default.values.start", agent);
                    ServiceConfig agentConfig = orgConfig.getSubConfig(agent);

                    // Every call reads and writes the agent config independently, so a property
                    // already set by an administrator, for example a JWT cache TTL of 10, is kept,
                    // while a missing one becomes 30; re-running the step writes nothing for
                    // properties it has already filled.
                    addRequiredAttribute(agentConfig, JAVA_JWT_CACHE_TTL, JAVA_JWT_CACHE_TTL_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SSO_EXCHANGE_CACHE_TTL, JAVA_SSO_EXCHANGE_CACHE_TTL_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SSO_EXCHANGE_CACHE_TTL, JAVA_SSO_EXCHANGE_CACHE_TTL_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_PDP_CACHE_TTL, JAVA_PDP_CACHE_TTL_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SESSION_CACHE_TTL, JAVA_SESSION_CACHE_TTL_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_JWT_CACHE_SIZE, JAVA_JWT_CACHE_SIZE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SSO_EXCHANGE_CACHE_SIZE, JAVA_SSO_EXCHANGE_CACHE_SIZE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_POLICY_CACHE_SIZE, JAVA_POLICY_CACHE_SIZE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_POLICY_CACHE_SIZE_PER_USER, JAVA_POLICY_CACHE_SIZE_PER_USER_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_MONITORING_CSV, JAVA_MONITORING_CSV_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_IDLE_TIME_REFRESH, JAVA_IDLE_TIME_REFRESH_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_CUSTOM_LOGIN, JAVA_CUSTOM_LOGIN_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_ADVICE_ENCODE, JAVA_ADVICE_ENCODE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SUCESS_AUTH_URL, JAVA_SUCESS_AUTH_URL_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_NEU_FAVICON, JAVA_NEU_FAVICON_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_DEBUG_LOG_SUFFIX, JAVA_DEBUG_LOG_SUFFIX_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_DEBUG_LOGFILE_SIZE, JAVA_DEBUG_LOGFILE_SIZE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_DEBUG_ROTATION_MIN, JAVA_DEBUG_ROTATION_MIN_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_DEBUG_ROTATION_COUNT, JAVA_DEBUG_ROTATION_COUNT_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_AUDIT_RETENTION_COUNT, JAVA_AUDIT_RETENTION_COUNT_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SESSION_LOGOUT_NOTIFICATION, JAVA_SESSION_LOGOUT_NOTIFICATION_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_PREAUTH_COOKIE_NAME, JAVA_PREAUTH_COOKIE_NAME_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_PREAUTH_COOKIE_AGE, JAVA_PREAUTH_COOKIE_AGE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_REDIRECT_ATTEMPT_LIMIT_COOKIE_NAME, JAVA_REDIRECT_ATTEMPT_LIMIT_COOKIE_NAME_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_LOGIN_ATTEMPT_LIMIT_COOKIE_NAME, JAVA_LOGIN_ATTEMPT_LIMIT_COOKIE_NAME_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_ACCEPT_IPDP, JAVA_ACCEPT_IPDP_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_HTTP_ONLY, JAVA_HTTP_ONLY_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_ENCODE_COOKIE, JAVA_ENCODE_COOKIE_VALUE);
                    addRequiredAttribute(agentConfig, JAVA_SECURE_COOKIE, JAVA_SECURE_COOKIE_VALUE);

                    UpgradeProgress.reportEnd("upgrade.java.agents.default.values.success");
                }
            }
        } catch (SMSException | SSOException e) {
            // Closes the progress line opened by reportStart before rethrowing. Agents handled
            // before the failure keep the values already written to them, since nothing here
            // reverts earlier setAttributes calls.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to perform agent required properties upgrade", e);
        }
    }

    /**
     * Reads only the values stored on the agent itself, not schema defaults, so a property that
     * exists only as a schema default still counts as missing and is written explicitly.
     * CollectionHelper.getMapAttr yields a single value from the set, and a name absent from the
     * map yields no value, which isBlank treats as missing.
     */
    private void addRequiredAttribute(ServiceConfig agentConfig, final String attrName, final String attrValue) throws SSOException, SMSException {

        Map<String, Set<String>> attrs = agentConfig.getAttributesWithoutDefaults();
        String value = CollectionHelper.getMapAttr(attrs, attrName);

            // A blank value, such as an attribute saved with an empty string, is overwritten with
            // the default just like an absent one.
            if (StringUtils.isBlank(value)) {
                // Only this one attribute is passed to setAttributes, so the agent's other
                // attributes are left as they are.
                Map<String, Set<String>> attr = new HashMap<>(1);
                attr.put(attrName, CollectionUtils.asSet(attrValue));
                agentConfig.setAttributes(attr);
            }
    }

    /**
     * Sums agents over all realms, for example two agents in one realm and one in another gives a
     * count of 3, shown as the bundle label followed by " (3)" and the delimiter. With no agents
     * the result is an empty string, so the summary adds nothing for this step.
     */
    @Override
    public String getShortReport(String delimiter) {
        int javaAgentCount = 0;
        for (Set<String> agents : upgradableJavaAgents.values()) {
            javaAgentCount += agents.size();
        }

        StringBuilder sb = new StringBuilder();
        if (javaAgentCount != 0) {
            // BUNDLE comes from the base class; the label text lives in the resource bundle, not
            // here.
            sb.append(BUNDLE.getString("upgrade.java.agents.default.values"))
                    .append(" (").append(javaAgentCount).append(')').append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Builds one realm line per map entry followed by a tab-indented line per agent, each ending
     * in the caller's delimiter, and puts that text under the AGENT_DATA tag. The delimiter is
     * also stored under %LF% so that line breaks inside the bundle template match the ones in the
     * agent list.
     */
    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();
        // Realm and agent order follow HashMap and HashSet iteration, so it is not sorted and may
        // differ between runs.
        for (Map.Entry<String, Set<String>> entry : upgradableJavaAgents.entrySet()) {
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(entry.getKey())
                    .append(delimiter);
            for (String agent : entry.getValue()) {
                sb.append("\t").append(agent).append(delimiter);
            }
        }
        tags.put(AGENT_DATA, sb.toString());
        // The template key selects the bundle text; the tags map pairs each placeholder in it with
        // its replacement.
        return UpgradeServices.tagSwapReport(tags, "upgrade.java.agents.default.values.detailed");
    }
}
