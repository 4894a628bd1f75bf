/*
 * Checks the step that replaces the global server-side device ID match script with the packaged
 * newer script. The test reads the script identifier from serviceDefaultValues.properties on the
 * classpath and places an old script under that id among the ScriptingService global scripts. It
 * then runs the step and compares the stored text with the deviceMatchScriptv2 resource.
 */
package org.braledex.openam.upgrade.steps.scripting;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Properties;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.utils.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeDeviceIdScriptTest {

    @TempDir
    Path home;

    /**
     * Loads the defaults file on every call; getProperty returns null if the key is missing.
     */
    private static String scriptId() throws Exception {
        Properties properties = new Properties();
        properties.load(UpgradeDeviceIdScriptTest.class.getResourceAsStream("/serviceDefaultValues.properties"));
        return properties.getProperty("GlobalServerSideDeviceIdMatchScriptId");
    }

    /**
     * Script text the store should hold after the upgrade, read from the classpath.
     */
    private static String upgradedScript() throws Exception {
        return IOUtils.getFileContentFromClassPath(UpgradeDeviceIdScriptTest.class, "/deviceMatchScriptv2");
    }

    private String scriptStore(String script) throws Exception {
        // The store is written first with an empty script subconfig; the script is then added
        // through the Jackson tree and written back, which keeps arbitrary script text out of the
        // single-quoted fixture string.
        store(home, "{'services': {'ScriptingService': {'global': {'attributes': {}, 'subConfigs': {'globalScripts': {"
                + "'attributes': {}, 'subConfigs': {'" + scriptId() + "': {'attributes': {}, 'subConfigs': {}}}}}}}}}");
        ObjectNode root = ConfigStore.read();
        String pointer = "/services/ScriptingService/global/subConfigs/globalScripts/subConfigs/" + scriptId();
        ((ObjectNode) root.at(pointer + "/attributes")).putArray("script").add(script);
        ConfigStore.write(root);
        // Pointer to the first script value, for reading back after the upgrade.
        return pointer + "/attributes/script/0";
    }

    @Test
    void replacesAnOlderScript() throws Exception {
        String script = scriptStore("authState = SUCCESS;");

        upgraded(UpgradeDeviceIdScript.class);

        assertEquals(upgradedScript(), config().at(script).asText());
        // Once the stored script is the new version, the step no longer applies.
        assertFalse(initialized(UpgradeDeviceIdScript.class).isApplicable());
    }

    @Test
    void skipsAnAbsentScriptingService() throws Exception {
        // With no ScriptingService the step reports that it does not apply instead of failing.
        store(home, "{}");
        assertFalse(initialized(UpgradeDeviceIdScript.class).isApplicable());
    }
}
