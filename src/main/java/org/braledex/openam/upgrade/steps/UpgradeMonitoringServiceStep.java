/*
 * Upgrade step that makes sure the monitoring service has a global configuration containing
 * graphite, prometheus and crest container subconfigurations. initialize() reads the current
 * global config and stores in the applicable flag whether anything is missing; isApplicable() only
 * returns that flag, so initialize() must run first. perform() checks the global config again:
 * when it does not exist, the whole service definition is loaded from the amMonitoring.xml
 * resource; otherwise only the missing containers are added. The prometheus and crest containers
 * also get a child instance of the same name. Both reports are fixed bundle messages.
 */
package org.braledex.openam.upgrade.steps;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.setup.ServicesDefaultValues;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add monitoringInstance configurations.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep"
)
public class UpgradeMonitoringServiceStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeMonitoringServiceStep.class);

    private static final String MONITORING_SERVICE_NAME = "iPlanetAMMonitoringService";
    private static final String GRAPHITE_CONTAINER_SCHEMA_NAME = "graphiteContainer";
    private static final String PROMETHEUS_CONTAINER_SCHEMA_NAME = "prometheusContainer";
    private static final String CREST_CONTAINER_SCHEMA_NAME = "crestContainer";
    private static final String PROMETHEUS_INSTANCE_NAME = "prometheus";
    private static final String CREST_INSTANCE_NAME = "crest";

    /**
     * Stays false unless initialize() finds something missing, so without initialize() the step is
     * never applicable.
     */
    private boolean applicable = false;

    /**
     * Constructor.
     *
     * @param adminTokenAction
     *            Used to get an admin token.
     * @param factory
     *            A LDAP connection factory.
     */
    @Inject
    public UpgradeMonitoringServiceStep(PrivilegedAction<SSOToken> adminTokenAction,
                                        @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
    }

    @Override
    public boolean isApplicable() {
        return this.applicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            final ServiceConfigManager configManager =
                    new ServiceConfigManager(MONITORING_SERVICE_NAME, getAdminToken());
            final ServiceConfig globalConfig = configManager.getGlobalConfig(null);
            final Set<String> subConfigNames = globalConfig.getSubConfigNames();
            // Any one missing piece makes the step applicable; only an existing global config that
            // holds all three containers makes it inapplicable.
            this.applicable = !globalConfig.exists()
                    || !subConfigNames.contains(GRAPHITE_CONTAINER_SCHEMA_NAME)
                    || !subConfigNames.contains(PROMETHEUS_CONTAINER_SCHEMA_NAME)
                    || !subConfigNames.contains(CREST_CONTAINER_SCHEMA_NAME);
        } catch (SMSException | SSOException e) {
            logger.error("Unable to upgrade MonitoringService", e);
            throw new UpgradeException(
                    "An error occurred while trying to determine if MonitoringService requires upgrade", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("upgrade.monitoringservice.start");
            final ServiceConfigManager configManager =
                    new ServiceConfigManager(MONITORING_SERVICE_NAME, getAdminToken());
            final ServiceConfig globalConfig = configManager.getGlobalConfig(null);
            // The branches below mirror the conditions tested in initialize(), evaluated again at
            // this point instead of reusing the stored flag.
            if (!globalConfig.exists()) {
                /* Service doesn't exist at this point in the upgrade, lets add it. */
                String strXML = IOUtils.readStream(getClass().getClassLoader().getResourceAsStream(
                        "amMonitoring.xml"));
                // Placeholders in the service XML are replaced with installation default values
                // before the definition is loaded.
                strXML = ServicesDefaultValues.tagSwap(strXML, true);
                final InputStream serviceStream = new ByteArrayInputStream(strXML.getBytes());
                configManager.addConfiguration(serviceStream);

                /* Get newly created global config. */
                configManager.getGlobalConfig(null);
            } else {
                final Set<String> subConfigNames = globalConfig.getSubConfigNames();
                // The graphite container is added empty; unlike prometheus and crest it gets no
                // child instance here.
                if (!subConfigNames.contains(GRAPHITE_CONTAINER_SCHEMA_NAME)) {
                    globalConfig.addSubConfig(GRAPHITE_CONTAINER_SCHEMA_NAME, null, 0, Collections.emptyMap());
                }
                if (!subConfigNames.contains(PROMETHEUS_CONTAINER_SCHEMA_NAME)) {
                    globalConfig.addSubConfig(PROMETHEUS_CONTAINER_SCHEMA_NAME, null, 0, Collections.emptyMap());
                    // The container must be added before this lookup, because the instance is
                    // created under it. The instance uses "prometheus" both as its name and as its
                    // id.
                    globalConfig.getSubConfig(PROMETHEUS_CONTAINER_SCHEMA_NAME)
                            .addSubConfig(PROMETHEUS_INSTANCE_NAME, PROMETHEUS_INSTANCE_NAME, 0, Collections.emptyMap());
                }
                if (!subConfigNames.contains(CREST_CONTAINER_SCHEMA_NAME)) {
                    globalConfig.addSubConfig(CREST_CONTAINER_SCHEMA_NAME, null, 0, Collections.emptyMap());
                    // Same pattern as prometheus: container first, then an instance named and
                    // identified "crest" beneath it.
                    globalConfig.getSubConfig(CREST_CONTAINER_SCHEMA_NAME)
                            .addSubConfig(CREST_INSTANCE_NAME, CREST_INSTANCE_NAME, 0, Collections.emptyMap());
                }
            }
            // Closes the progress entry opened by reportStart at the top of perform().
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (SMSException | SSOException | IOException e) {
            // IOException here comes from reading the amMonitoring.xml resource; all three failure
            // types are logged, reported as failed and rethrown wrapped.
            logger.error("Unable to upgrade MonitoringService", e);
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("An error occurred while trying to upgrade MonitoringService", e);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // The same message is returned whichever pieces were missing, with no details of what was
        // added.
        return BUNDLE.getString("upgrade.monitoringservice.short")
                + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // The only tag replaced in the detailed template is the line break, mapped to the caller's
        // delimiter.
        return UpgradeServices.tagSwapReport(ImmutableMap.of("%LF%", delimiter), "upgrade.monitoringservice.detailed");
    }
}
