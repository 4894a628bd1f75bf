/*
 * Migrates each data store under the data store service's global container from separate host and
 * port attributes to a single server URL list attribute. initialize runs first: it returns early
 * outside the version range it checks, otherwise reads every data store sub-configuration, builds
 * one "[0]=host:port" string per store name in serverUrls, and marks the step applicable when that
 * map is non-empty. perform then re-reads the same container, writes each stored string as the new
 * attribute and deletes the two old ones, so it depends on initialize having filled the map for
 * the same store names.
 */
package org.braledex.openam.upgrade.steps.datastore;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.sm.ServiceConfigManagerFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the long-standing "serverHostname" and "serverPort" attributes of external data stores
 * with the "serverUrls" attribute.
 *
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class MigrateExternalDataStoreConnectionUrlStep extends AbstractUpgradeStep {

    private final static Logger DEBUG = LoggerFactory.getLogger(MigrateExternalDataStoreConnectionUrlStep.class);

    /**
     * Service name plus the attribute and sub-config names read and written; the service is opened
     * at version "1.0" in both initialize and perform.
     */
    private final static String AM_DATA_STORE_SERVICE = "amDataStoreService";
    private final static String HOSTNAME = "serverHostname";
    private final static String PORT = "serverPort";
    private final static String DATA_STORE_CONTAINER = "dataStoreContainer";
    private final static String SERVER_URLS = "serverUrls";

    private final ServiceConfigManagerFactory serviceConfigManagerFactory;
    /**
     * Set only by initialize; it stays false when the version check returns early or no data
     * stores are found, so isApplicable reports false in those cases.
     */
    private boolean applicable = false;
    /**
     * Keyed by data store sub-config name and shared from initialize to perform; for example host
     * "h1" and port "389" are stored as "[0]=h1:389".
     */
    private Map<String, String> serverUrls = new HashMap<>();

    /**
     * Constructor for an upgrade step.
     *
     * @param adminTokenAction    A priviledged action for obtaining an admin token.
     * @param connectionFactory  Factory for accessing an SMS data layer.
     * @param serviceConfigManagerFactory Factory for creating a ServiceConfigManager instance.
     */
    @Inject
    public MigrateExternalDataStoreConnectionUrlStep(final PrivilegedAction<SSOToken> adminTokenAction,
                                                     @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory
                                                             connectionFactory,
                                                     final ServiceConfigManagerFactory serviceConfigManagerFactory) {
        super(adminTokenAction, connectionFactory);
        this.serviceConfigManagerFactory = serviceConfigManagerFactory;
    }

    @Override
    public boolean isApplicable() {
        return applicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        //only applies when upgrading from a version at least 6.5 but below 6.5.1
        if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6_5, false)
                || VersionUtils.isCurrentVersionGreaterThanOrEqualsTo(VersionUtils.VersionNumber.AM_6_5_1, false)) {
            // Returning here without an error leaves applicable false, so the step is not
            // applicable rather than failing.
            return;
        }

        try {
            DEBUG.debug("AddConnectionUrlStep: checking global data store configuration");
            final ServiceConfigManager configManager = serviceConfigManagerFactory.create(
                    AM_DATA_STORE_SERVICE, "1.0");
            ServiceConfig globalConfig = configManager.getGlobalConfig(null);

            // A missing or non-existent global config leaves serverUrls empty, which makes the
            // step not applicable.
            if (globalConfig != null && globalConfig.exists()) {
                final ServiceConfig containerConfig = globalConfig.getSubConfig(DATA_STORE_CONTAINER);
                // Each sub-config name is one data store; perform looks the same names up again
                // and uses them as keys into serverUrls.
                final Set<String> dataStoreNames = containerConfig.getSubConfigNames();

                for (String dataStoreName : dataStoreNames) {
                    ServiceConfig dataStoreConfig = containerConfig.getSubConfig(dataStoreName);
                    // getMapAttr takes a single value from the attribute's value set, since host
                    // and port are single-valued here.
                    String host = CollectionHelper.getMapAttr(dataStoreConfig.getAttributes(), HOSTNAME);
                    String port = CollectionHelper.getMapAttr(dataStoreConfig.getAttributes(), PORT);

                    // The "[0]=" prefix makes the URL the first entry of an indexed list value;
                    // sub-config names come from a Set, so each key is written once.
                    serverUrls.put(dataStoreName, "[0]=" + host + ":" + port);
                }
            }
            applicable = serverUrls.size() > 0;

        } catch (SMSException | SSOException e) {
            DEBUG.error("Unable to upgrade DataStoreService", e);
            // SMS and SSO failures both become an UpgradeException instead of leaving the step
            // quietly not applicable.
            throw new UpgradeException("An error occurred while trying to find if DataStoreService needs upgrade", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        // Paired with exactly one reportEnd: success after the try block or failed in the catch.
        UpgradeProgress.reportStart("upgrade.data.store.remove.hostname.start");

        try {
            final ServiceConfigManager configManager = serviceConfigManagerFactory.create(
                    AM_DATA_STORE_SERVICE, "1.0");
            ServiceConfig globalConfig = configManager.getGlobalConfig(null);

            if (globalConfig.exists()) {
                final ServiceConfig containerConfig = globalConfig.getSubConfig(DATA_STORE_CONTAINER);
                final Set<String> dataStoreNames = containerConfig.getSubConfigNames();

                for (String dataStoreName : dataStoreNames) {
                    ServiceConfig dataStoreConfig = containerConfig.getSubConfig(dataStoreName);

                    // The new attribute is added before the old ones are removed, so a failure
                    // part way leaves a store holding both forms rather than neither; the single
                    // string becomes a one-element set.
                    dataStoreConfig.addAttribute(SERVER_URLS, new HashSet<>(
                            Arrays.asList(serverUrls.get(dataStoreName))));
                    dataStoreConfig.removeAttribute(HOSTNAME);
                    dataStoreConfig.removeAttribute(PORT);
                }
            }
        } catch (Exception e) {
            // Any exception, including runtime ones, is reported as a failure, logged, and
            // rethrown with its cause.
            UpgradeProgress.reportEnd("upgrade.failed");
            DEBUG.error("AddConnectionUrlStep: an error prevented upgrade completing", e);
            throw new UpgradeException("Unable to upgrade data store service configuration", e);
    }

        UpgradeProgress.reportEnd("upgrade.success");
    }

    @Override
    public String getShortReport(String delimiter) {
        // The short report is one bundle message plus the delimiter, whatever number of stores
        // were migrated.
        return BUNDLE.getString("upgrade.data.store.remove.hostname.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Only the %LF% tag in the bundle message is replaced, by the delimiter; no store names
        // are listed.
        return UpgradeServices.tagSwapReport(Collections.singletonMap("%LF%", delimiter),
                "upgrade.data.store.remove.hostname.detailed");
    }
}
