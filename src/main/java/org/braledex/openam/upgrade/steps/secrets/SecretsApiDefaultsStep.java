/*
 * Makes sure the Secrets API plugin ends up installed during an upgrade. initialize looks up the
 * plugin's registry name among the installed plugin names, records the answer and starts an
 * already installed plugin normally. isApplicable reads that recorded answer, so initialize must
 * run first. perform installs the plugin, starts it as a first-time install and registers it.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;

import java.security.PrivilegedAction;
import java.util.Collections;

import javax.inject.Inject;

import org.braledex.openam.plugins.PluginException;
import org.braledex.openam.plugins.PluginRegistry;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.secrets.config.SecretsPlugin;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * Upgrade step that installs and starts up the Secrets API plugin if it is not installed yet.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class SecretsApiDefaultsStep extends AbstractUpgradeStep {
    private final PluginRegistry pluginRegistry;
    private final SecretsPlugin secretsPlugin;
    /**
     * Written only by initialize; until then it stays false, so isApplicable would treat the
     * plugin as missing.
     */
    private boolean isPluginInstalled;

    /**
     * Creates a new UpgradeStep instance.
     *
     * @param adminTokenAction A PrivilegedAction to get the AdminToken.
     */
    @Inject
    public SecretsApiDefaultsStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory, PluginRegistry pluginRegistry,
            SecretsPlugin secretsPlugin) {
        super(adminTokenAction, connectionFactory);
        this.pluginRegistry = pluginRegistry;
        this.secretsPlugin = secretsPlugin;
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // The plugin counts as installed only if the name the registry gives this plugin
            // appears in the installed-name collection.
            isPluginInstalled = pluginRegistry.getInstalledPluginNames().contains(
                    pluginRegistry.getPluginName(secretsPlugin));
            if (isPluginInstalled) {
                // Start up the already installed plugin
                secretsPlugin.onStartup(StartupType.NORMAL_STARTUP);
            }
        } catch (SSOException | SMSException | PluginException ex) {
            // Registry lookup, configuration and plugin startup failures are all wrapped in one
            // upgrade error, so the upgrade stops here.
            throw new UpgradeException("Unable to determine if SecretsPlugin is already installed", ex);
        }
    }

    @Override
    public boolean isApplicable() {
        // Both conditions must hold: a version below AM_6_1 with the plugin present gives false,
        // and so does any version not below AM_6_1.
        return VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6_1, false) && !isPluginInstalled;
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.secrets.plugin.start");
        try {
            // Install, start up and register the plugin
            secretsPlugin.onInstall();
            // Install runs before startup, and registration runs last, so the registry only gains
            // the plugin once both have succeeded.
            secretsPlugin.onStartup(StartupType.FIRST_TIME_INSTALL, false);
            pluginRegistry.addPlugin(secretsPlugin);
        } catch (PluginException | SMSException | SSOException e) {
            // Closes the progress entry opened by reportStart before the exception propagates.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to install/startup SecretsPlugin", e);
        }
        UpgradeProgress.reportEnd("upgrade.success");
    }

    /**
     * Produces short report on upgrade step.
     *
     * @param delimiter The line delimiter
     * @return Short report
     */
    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("upgrade.secretsapi.short") + delimiter;
    }

    /**
     * Produces detailed report on upgrade step.
     *
     * @param delimiter The line delimiter
     * @return Detailed report
     */
    @Override
    public String getDetailedReport(String delimiter) {
        // Each %LF% token in the long message is replaced by the caller's delimiter.
        return UpgradeServices.tagSwapReport(Collections.singletonMap("%LF%", delimiter), "upgrade.secretsapi.long");
    }

}
