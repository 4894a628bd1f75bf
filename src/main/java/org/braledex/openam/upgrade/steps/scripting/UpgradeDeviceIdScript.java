/*
 * Replaces the stored server-side device ID match script in the scripting service's global scripts
 * with the script bundled on the classpath, when the two differ. The constructor reads the
 * script's ID from a bundled defaults properties file. initialize must run before isApplicable,
 * because it either loads the stored and bundled scripts that isApplicable compares or marks the
 * service as absent. perform then writes the bundled script over the stored one, and both
 * initialize and perform find the config through getAuthScriptConfig.
 */
package org.braledex.openam.upgrade.steps.scripting;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.encode.Base64;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.util.Collections;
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
import org.braledex.openam.utils.IOUtils;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step to update the DeviceId script with new improvements.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class UpgradeDeviceIdScript extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeDeviceIdScript.class);
    /**
     * Key looked up in serviceDefaultValues.properties to find the ID of the script config entry
     * to upgrade.
     */
    public static final String GLOBAL_SERVER_SIDE_DEVICE_ID_MATCH_SCRIPT_ID = "GlobalServerSideDeviceIdMatchScriptId";

    private final String SHORT_REPORT = "upgrade.deviceidmatch.encryption.short";
    private final String LONG_REPORT = "upgrade.deviceidmatch.encryption.detailed";

    /**
     * Stays null if the properties file lacks the key, and getAuthScriptConfig then rejects it.
     */
    private String scriptId;
    /**
     * Cleared by initialize when the scripting service is not found, which makes the step not
     * applicable.
     */
    private boolean serviceExists = true;

    /**
     * Plain text of the bundled script, as written by perform; it is Base64 encoded only for the
     * comparison in isApplicable.
     */
    private String upgradedScript;
    /**
     * Base64 of the stored script's UTF-8 bytes, or of an empty string when the attribute has no
     * value.
     */
    private String currentScript;

    /**
     * Creates a new upgrade step with instance of dependencies.
     *
     * @param adminTokenAction
     * Provides a function to retrieve an admin SSOToken
     * @param connectionFactory
     * Instance of the DataLayer connection factory
     */
    @Inject
    public UpgradeDeviceIdScript(PrivilegedAction<SSOToken> adminTokenAction,
                                 @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
        // The try-with-resources closes the stream, and a read failure is rethrown unchecked, so
        // the step cannot be constructed without its defaults.
        try (InputStream defaults = getClass().getResourceAsStream("/serviceDefaultValues.properties")) {
            Properties defaultServerProperties = new Properties();
            defaultServerProperties.load(defaults);
            scriptId = defaultServerProperties
                    .getProperty(GLOBAL_SERVER_SIDE_DEVICE_ID_MATCH_SCRIPT_ID);
        } catch (IOException ioe) {
            throw new IllegalStateException("An error occurred while loading the default service values", ioe);
        }
    }

    @Override
    public boolean isApplicable() {
        // The serviceExists check comes first so the two script fields, which stay null when the
        // service is absent, are never dereferenced. Both sides are encoded the same way, so
        // identical script text gives identical Base64 and the step is skipped.
        return serviceExists &&
                !currentScript
                        .equals(Base64.encode(upgradedScript.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // Takes the first value of the multi-valued script attribute, defaulting to empty, so
            // a missing script still counts as different from the bundled one.
            String script = CollectionHelper.getMapAttr(getAuthScriptConfig().getAttributes(), "script", "");
            currentScript = Base64.encode(script.getBytes(StandardCharsets.UTF_8));
            upgradedScript = IOUtils.getFileContentFromClassPath(getClass(), "/deviceMatchScriptv2");
        } catch (ServiceNotFoundException snfe) {
            // A missing scripting service is not an error; the step just reports itself as not
            // applicable.
            logger.debug("Scripted auth modules not found. Nothing to upgrade", snfe);
            serviceExists = false; // Nothing to be done. SCRIPTED auth service does not exist
        } catch (Exception e) {
            // Any other failure while reading either script aborts the upgrade.
            logger.error("Unable to initialize DevideId script upgrade", e);
            throw new UpgradeException("Unable to detect DeviceID module changes", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("upgrade.deviceidmatch.script.start");
            // The script attribute is replaced by a one-element set holding the bundled script
            // text.
            getAuthScriptConfig().setAttributes(Collections.singletonMap("script", Collections.singleton(upgradedScript)));
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (SMSException | SSOException e) {
            // Failure is reported to the progress output before being wrapped, closing the start
            // message emitted above.
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("Unable to perform DevideId script upgrade", e);
            throw new UpgradeException("Unable to upgrade DeviceID module related scripting settings", e);
        }
    }

    private ServiceConfigManager getScriptingConfiguration() throws SMSException, SSOException {
        return new ServiceConfigManager("ScriptingService", getAdminToken());
    }

    private ServiceConfig getAuthScriptConfig() throws SMSException, SSOException {
        // Fails fast when the defaults file supplied no script ID.
        Reject.ifNull(scriptId);
        // Walks from the service's global config to the globalScripts sub-config and then to the
        // entry named by scriptId.
        return getScriptingConfiguration()
                .getGlobalConfig(null)
                .getSubConfig("globalScripts")
                .getSubConfig(scriptId);
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString(SHORT_REPORT) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {

        // Only the %LF% tag is substituted in the detailed report template, using the caller's
        // delimiter.
        return UpgradeServices.tagSwapReport(ImmutableMap.of("%LF%", delimiter), LONG_REPORT);
    }
}
