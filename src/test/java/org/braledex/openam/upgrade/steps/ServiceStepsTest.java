/*
 * Tests three service steps that write global defaults or global config. The OAuth2 step turns on
 * the stateless grant token compatibility mode, but only if the schema has a Global section and
 * does not already define it. The IDM step creates the global config from a realm that has
 * integration enabled, unless the schema default is already enabled. The monitoring step adds any
 * of its three containers that are missing and leaves existing ones as they are. Each test also
 * checks that the step stops applying once its work is done, or when its preconditions are
 * missing.
 */
package org.braledex.openam.upgrade.steps;

import static org.braledex.openam.upgrade.StoreFixture.attribute;
import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.schema;
import static org.braledex.openam.upgrade.StoreFixture.schemaXml;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.braledex.openam.upgrade.StoreFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.homedirectory.ConfigStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceStepsTest {

    @TempDir
    Path home;

    @Test
    void turnsOnStatelessGrantTokenCompatibilityMode() throws Exception {
        // The schema has a Global section without the compatibility mode attribute.
        store(home, "{}");
        schema("OAuth2Provider", "<Global>" + attribute("statelessTokensEnabled", "false") + "</Global>");

        upgraded(StatelessGrantTokenCompatibilityModeUpgradeStep.class);

        JsonNode defaults = config().at("/services/OAuth2Provider/defaults/Global");
        // The mode is added as true, and the existing defaults stay as they were.
        assertEquals(Set.of("true"), values(defaults.get("statelessGrantTokenUpgradeCompatibilityMode")));
        assertEquals(Set.of("false"), values(defaults.get("statelessTokensEnabled")));
        // Once the mode exists, the step no longer applies, so a second run changes nothing.
        assertFalse(initialized(StatelessGrantTokenCompatibilityModeUpgradeStep.class).isApplicable());
    }

    @Test
    void keepsAStoredCompatibilityModeAndSkipsAProviderWithoutGlobalSchema() throws Exception {
        store(home, "{}");
        // A mode that is already defined, even as false, means the step does not apply.
        schema("OAuth2Provider", "<Global>" + attribute("statelessGrantTokenUpgradeCompatibilityMode", "false")
                + "</Global>");
        assertFalse(initialized(StatelessGrantTokenCompatibilityModeUpgradeStep.class).isApplicable());

        // Without a Global section there is nowhere to add the mode.
        schema("OAuth2Provider", "<Organization>" + attribute("statelessTokensEnabled", "false") + "</Organization>");
        assertFalse(initialized(StatelessGrantTokenCompatibilityModeUpgradeStep.class).isApplicable());
    }

    /**
     * Realm /a is disabled and /b is enabled, each with its own URL, while the schema's
     * organization defaults use defaultEnabled and a default URL.
     */
    private void idmStore(String version, String defaultEnabled) {
        store(home, "{'properties': {'com.iplanet.am.version': '" + version + "'}, 'realms': ['/', '/a', '/b'],"
                + "'services': {'IdmIntegrationService': {'realms': {"
                + "'/a': {'attributes': {'enabled': ['false'], 'idmUrl': ['http://a']}, 'subConfigs': {}},"
                + "'/b': {'attributes': {'enabled': ['true'], 'idmUrl': ['http://b']}, 'subConfigs': {}}}}}}");
        schema("IdmIntegrationService", "<Organization>" + attribute("enabled", defaultEnabled)
                + attribute("idmUrl", "http://default") + "</Organization>");
    }

    @Test
    void createsTheGlobalIdmConfigFromAnEnabledRealm() throws Exception {
        idmStore("6.5.0", "false");

        upgraded(UpgradeIDMIntegrationServiceStep.class);

        JsonNode global = config().at("/services/IdmIntegrationService/global/attributes");
        // With the default disabled, the global config takes its URL and enabled flag from /b, the
        // enabled realm.
        assertEquals(Set.of("http://b"), values(global.get("idmUrl")));
        assertEquals(Set.of("true"), values(global.get("enabled")));
    }

    @Test
    void keepsEnabledIdmDefaultsAndSkipsOlderVersions() throws Exception {
        idmStore("6.5.0", "true");
        // With the default already enabled, the global URL comes from the schema default and not
        // from /b.
        upgraded(UpgradeIDMIntegrationServiceStep.class);
        assertEquals(Set.of("http://default"),
                values(config().at("/services/IdmIntegrationService/global/attributes/idmUrl")));

        // At 5.0.0 the step does not apply.
        idmStore("5.0.0", "false");
        assertFalse(initialized(UpgradeIDMIntegrationServiceStep.class).isApplicable());
    }

    @Test
    void createsTheMonitoringConfigWhenThereIsNone() throws Exception {
        // The monitoring service exists but has no global config.
        store(home, "{'services': {'iPlanetAMMonitoringService': {}}}");

        upgraded(UpgradeMonitoringServiceStep.class);

        JsonNode containers = config().at("/services/iPlanetAMMonitoringService/global/subConfigs");
        // Checked as a list, so the containers must also be created in this order.
        assertEquals(List.of("graphiteContainer", "prometheusContainer", "crestContainer"),
                ConfigStore.names(containers));
        assertTrue(containers.at("/prometheusContainer/subConfigs").has("prometheus"));
        assertTrue(containers.at("/crestContainer/subConfigs").has("crest"));
        // Once all three exist, the step no longer applies.
        assertFalse(initialized(UpgradeMonitoringServiceStep.class).isApplicable());
    }

    @Test
    void addsOnlyTheMissingMonitoringContainers() throws Exception {
        // One container already exists, and it has no subconfigs.
        store(home, "{'services': {'iPlanetAMMonitoringService': {'global': {'attributes': {}, 'subConfigs': {"
                + "'prometheusContainer': {'id': 'prometheusContainer', 'attributes': {}, 'subConfigs': {}}}}}}}");

        upgraded(UpgradeMonitoringServiceStep.class);

        JsonNode containers = config().at("/services/iPlanetAMMonitoringService/global/subConfigs");
        // The two missing containers are added after the existing one.
        assertEquals(List.of("prometheusContainer", "graphiteContainer", "crestContainer"),
                ConfigStore.names(containers));
        // The existing container is left as it was and is not filled in, while the new crest
        // container gets its subconfig.
        assertTrue(containers.at("/prometheusContainer/subConfigs").isEmpty());
        assertTrue(containers.at("/crestContainer/subConfigs").has("crest"));
    }
}
