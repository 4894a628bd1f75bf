/*
 * Upgrade step that removes the protocol handler package setting from the server-default
 * properties and, when the setting still holds the old handler package, adds a property naming
 * AmSslConnectionManager in its place. initialize must run first: it reads the stored properties
 * once and sets two flags. containsOldProperty decides isApplicable, and ableToMigrate decides
 * what perform writes and which message the detailed report shows. perform reads the properties
 * again, edits them and writes the whole set back, reporting start and end through
 * UpgradeProgress.
 */
package org.braledex.openam.upgrade.steps.serverdefaults;

import com.google.common.collect.Maps;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.configuration.ConfigurationException;
import com.sun.identity.common.configuration.ServerConfiguration;
import com.sun.identity.protocol.AmSslConnectionManager;
import com.sun.identity.sm.SMSException;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This upgrade step checks what the "opensso.protocol.handler.pkgs" was set to in the default server values. If it
 * is set, the property is removed; if it was still set to the old OpenSSO default value, the AM specific property
 * "org.braledex.openam.http.ssl.connection.manager" is set to use the connection manager included in AM.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class MigrateHttpsHandlerStep extends AbstractUpgradeStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateHttpsHandlerStep.class);

    private static final String PROTOCOL_HANDLER_SETTING = "opensso.protocol.handler.pkgs";
    private static final String OLD_HANDLER_VALUE = "com.sun.identity.protocol";
    private static final String SHORT_REPORT = "upgrade.server.defaults.ssl.connection.manager.short";
    private static final String DETAILED_REPORT = "upgrade.server.defaults.ssl.connection.manager.detailed";
    private static final String MIGRATE_SETTING = "upgrade.server.defaults.ssl.connection.manager.setting";
    private static final String UNABLE_TO_MIGRATE = "upgrade.server.defaults.ssl.connection.manager.unable";

    /**
     * Both flags stay false until initialize runs, so before that the step reports itself as not
     * applicable.
     */
    private boolean containsOldProperty = false;
    private boolean ableToMigrate = false;

    /**
     * Creates the upgrade step with the privileged ssotoken and datalayer connections.
     *
     * @param adminTokenAction Privileged ssotoken action, not {@code null}.
     * @param factory Connection factory for interrogating the datalayer, not {@code null}.
     */
    @Inject
    public MigrateHttpsHandlerStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
    }

    @Override
    public boolean isApplicable() {
        return containsOldProperty;
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            Properties properties = ServerConfiguration.getServerInstance(getAdminToken(),
                    "server-default");
            String oldValue = properties.getProperty(PROTOCOL_HANDLER_SETTING);
            // A missing or empty value leaves the step not applicable. Any other value, even an
            // unrecognised one, makes it applicable, so that perform removes the setting.
            if (StringUtils.isNotEmpty(oldValue)) {
                containsOldProperty = true;
            }
            // Only an exact match counts. For example, com.sun.identity.protocol sets both flags,
            // while my.handler.pkgs sets only containsOldProperty, so perform removes it without
            // adding the replacement property.
            if (OLD_HANDLER_VALUE.equals(oldValue)) {
                ableToMigrate = true;
            }
        } catch (SMSException | SSOException | IOException ex) {
            throw new UpgradeException("An error occurred while retrieving default server properties", ex);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("upgrade.server.defaults.ssl.connection.manager.start");
            Properties properties = ServerConfiguration.getServerInstance(getAdminToken(),
                    "server-default");
            // The removed value is kept only so the error log can name it when it cannot be
            // migrated.
            Object oldValue = properties.remove(PROTOCOL_HANDLER_SETTING);
            if (ableToMigrate) {
                properties.setProperty("org.braledex.openam.http.ssl.connection.manager",
                        AmSslConnectionManager.class.getName());
            } else {
                LOGGER.error("The {} advanced server property was set to {}, which AM could not properly upgrade",
                        PROTOCOL_HANDLER_SETTING, oldValue);
            }
            // The full edited property set is written back, not just the changed keys;
            // Maps.fromProperties turns it into a string map for the call.
            ServerConfiguration.upgradeServerInstance(getAdminToken(), "server-default",
                    "00", Maps.fromProperties(properties));
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (SMSException | SSOException | IOException | ConfigurationException ex) {
            // Failures of the caught types are reported to the progress output before the
            // exception is rethrown, so the started progress line is closed with the failure
            // message.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("An error occurred while upgrading the default server properties", ex);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString(SHORT_REPORT) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        // %DATA% is filled in first, using a map that holds only %LF%, and ableToMigrate picks
        // either the migrated message or the unable-to-migrate message. The outer swap then puts
        // that text into the detailed template.
        tags.put("%DATA%", UpgradeServices.tagSwapReport(tags,
                ableToMigrate ? MIGRATE_SETTING : UNABLE_TO_MIGRATE));
        return UpgradeServices.tagSwapReport(tags, DETAILED_REPORT);
    }

}
