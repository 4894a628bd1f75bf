/*
 * Finds OAuth2 client agents and client agent groups, in every realm, whose grant types attribute
 * has no explicitly set value, and writes a fixed default list of grant types into them.
 * initialize opens the AgentService config manager with the admin token and, realm by realm,
 * records matching sub-config names in two maps, one for clients and one for groups. perform walks
 * those maps and sets the attribute on each recorded sub-config, so it relies on initialize having
 * set scm and filled the maps. getDetailedReport lists the same names grouped by realm.
 */
package org.braledex.openam.upgrade.steps.oauth2client;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step to add the Grant Types property to OAuth2 Clients and Client groups that don't already have them.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeOAuth2ClientGrantTypesStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeOAuth2ClientGrantTypesStep.class);

    /**
     * Tag in the detailed report message that is replaced by the realm and name listing built in
     * getDetailedReport.
     */
    private static final String OAUTH2_DATA = "%OAUTH2_DATA%";
    private static final String GRANT_TYPES_PROPERTY_NAME = "com.braledex.openam.oauth2provider.grantTypes";
    /**
     * Values use the indexed list form "[n]=value", nine entries in all; every upgraded client and
     * group receives this same full set.
     */
    private static final List<String> DEFAULT_GRANT_TYPES = Arrays.asList("[0]=authorization_code", "[1]=implicit",
            "[2]=password", "[3]=client_credentials", "[4]=refresh_token",
            "[5]=urn:ietf:params:oauth:grant-type:uma-ticket",
            "[6]=urn:ietf:params:oauth:grant-type:device_code",
            "[7]=urn:ietf:params:oauth:grant-type:saml2-bearer",
            "[8]=urn:ietf:params:oauth:grant-type:jwt-bearer");

    /**
     * Realm name to the OAuth2 client sub-config names lacking explicit grant types; filled by
     * initialize, read by perform and both reports. The map below holds the same for groups.
     */
    private Map<String, Set<String>> clientsToUpgrade = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> groupsToUpgrade = new HashMap<String, Set<String>>();

    /**
     * Created in initialize and used by getServiceConfig, which perform also calls, so initialize
     * must run before perform.
     */
    private ServiceConfigManager scm;

    /**
     * Constructor for an upgrade step.
     * @param adminTokenAction    A privileged action for obtaining an admin token.
     * @param connectionFactory  Factory for accessing an SMS data layer.
     */
    @Inject
    public UpgradeOAuth2ClientGrantTypesStep(final PrivilegedAction<SSOToken> adminTokenAction,
                                             @DataLayer(ConnectionType.DATA_LAYER)
                                             ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
    }

    @Override
    public boolean isApplicable() {
        // True when at least one client or group in any realm needs the attribute.
        return !(clientsToUpgrade.isEmpty() && groupsToUpgrade.isEmpty());
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            scm = new ServiceConfigManager("AgentService", getAdminToken());
            for (String realm : getRealmNames()) {
                findConfigsToUpgrade(realm, clientsToUpgrade, AgentType.AGENT);
                findConfigsToUpgrade(realm, groupsToUpgrade, AgentType.GROUP);
            }
        } catch (Exception e) {
            // Failure is reported and logged with its cause; the thrown UpgradeException is built
            // without the cause, so the stack trace appears only in the log.
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("An error occurred while trying to upgrade an OAuth2 client grant types", e);
            throw new UpgradeException("Unable to upgrade OAuth2 client grant types");
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("upgrade.oath2.client.grantTypes.start");
            updateConfig(clientsToUpgrade, AgentType.AGENT);
            updateConfig(groupsToUpgrade, AgentType.GROUP);
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (Exception e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("An error occurred while trying to upgrade an OAuth2 client grant types", e);
            throw new UpgradeException("Unable to upgrade OAuth2 client grant types");
        }
    }

    /**
     * Records OAuth2Client sub-configs whose grant types are missing among explicitly set
     * attributes, so values that come only from schema defaults do not count as present.
     */
    private void findConfigsToUpgrade(String realm, Map<String, Set<String>> configsToUpgrade, AgentType type)
            throws SMSException, SSOException {

        ServiceConfig serviceConfig = getServiceConfig(realm, type);

        if (null != serviceConfig && serviceConfig.exists()) {
            // The "*" pattern with the "OAuth2Client" id selects sub-configs of that type only,
            // leaving other agent kinds in the realm untouched.
            Set<String> subConfigNames = serviceConfig.getSubConfigNames("*", "OAuth2Client");
            for (String subConfigName : subConfigNames) {
                ServiceConfig subConfig = serviceConfig.getSubConfig(subConfigName);
                Map<String, Set<String>> attributes = subConfig.getAttributesWithoutDefaults();
                Set<String> values = attributes.get(GRANT_TYPES_PROPERTY_NAME);
                // An absent attribute (null) and an empty set are treated alike; a client whose
                // grant types set is empty is recorded too.
                if (values == null || values.isEmpty()) {
                    // The realm's set is created on first match, so realms with no matches never
                    // become keys and are left out of perform and the reports.
                    if (configsToUpgrade.get(realm) == null) {
                        configsToUpgrade.put(realm, new HashSet<String>());
                    }
                    configsToUpgrade.get(realm).add(subConfigName);
                }
            }
        }
    }

    /**
     * For each recorded name, re-reads the explicitly set attributes, adds the grant types entry
     * and writes the whole map back.
     */
    private void updateConfig(Map<String, Set<String>> configsToUpgrade, AgentType type)
            throws SMSException, SSOException {

        Set<String> realms = configsToUpgrade.keySet();
        for (String realm : realms) {
            ServiceConfig serviceConfig = getServiceConfig(realm, type);
            if (null != serviceConfig && serviceConfig.exists()) {
                Set<String> subConfigNames = configsToUpgrade.get(realm);
                for (String subConfigName : subConfigNames) {
                    ServiceConfig subConfig = serviceConfig.getSubConfig(subConfigName);
                    Map<String, Set<String>> attributes = subConfig.getAttributesWithoutDefaults();
                    // put replaces any value present by perform time; the fresh HashSet keeps each
                    // store from sharing the constant list.
                    attributes.put(GRANT_TYPES_PROPERTY_NAME, new HashSet<String>(DEFAULT_GRANT_TYPES));
                    subConfig.setAttributes(attributes);
                }
            } else {
                // When a realm's configuration is missing at perform time the method returns, so
                // realms later in the key set iteration are not updated.
                return;
            }
        }
    }

    /**
     * A missing instance ("sms-no-such-instance") is tolerated only for groups and then yields
     * null, which callers treat as nothing to do; any other SMS error, or a missing client
     * instance, propagates.
     */
    private ServiceConfig getServiceConfig(String realm, AgentType type) throws SSOException, SMSException {
        ServiceConfig serviceConfig = null;
        try {
            serviceConfig = scm.getOrganizationConfig(realm, type.instanceName);
        } catch (SMSException smse) {
            if ("sms-no-such-instance".equals(smse.getErrorCode())
                    && AgentType.GROUP.equals(type)) {
                logger.debug("Unable to find agentgroup in the configuration: " + smse.getMessage());
            } else {
                throw smse;
            }
        }
        return serviceConfig;
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("upgrade.oath2.client.grantTypes.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // The report message uses %LF% for line breaks and %OAUTH2_DATA% for the listing built
        // below.
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("%LF%", delimiter);

        StringBuilder sb = new StringBuilder();
        // Each realm gets a heading line followed by its names indented by two tabs; a realm with
        // both clients and groups gets two headings, one from each map.
        for (String realm : clientsToUpgrade.keySet()) {
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(realm).append(delimiter);
            for (String subConfig : clientsToUpgrade.get(realm)) {
                sb.append("\t").append("\t").append(subConfig).append(delimiter);
            }
        }
        for (String realm : groupsToUpgrade.keySet()) {
            sb.append(BUNDLE.getString("upgrade.realm")).append(": ").append(realm).append(delimiter);
            for (String subConfig : groupsToUpgrade.get(realm)) {
                sb.append("\t").append("\t").append(subConfig).append(delimiter);
            }
        }

        // The listing is empty when neither map has entries, leaving only the message text.
        tags.put(OAUTH2_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.oauth2report");
    }

}
