/*
 * Checks the step that turns a data store's separate host name and port attributes into one
 * serverUrls value, and the conditions under which it applies. The dataStore helper places the
 * given subconfigs inside the global dataStoreContainer of amDataStoreService under a chosen
 * version. The tests then run the step and read the data store's attributes back, or only ask
 * whether it applies.
 */
package org.braledex.openam.upgrade.steps.datastore;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.braledex.openam.upgrade.StoreFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrateExternalDataStoreConnectionUrlStepTest {

    @TempDir
    Path home;

    /**
     * dataStores is spliced in as raw JSON object members, so an empty string gives a container
     * with no data stores.
     */
    private void dataStore(String version, String dataStores) {
        store(home, "{'properties': {'com.iplanet.am.version': '" + version + "'}, 'services': {"
                + "'amDataStoreService': {'global': {'attributes': {}, 'subConfigs': {'dataStoreContainer': {"
                + "'id': 'dataStoreContainer', 'attributes': {}, 'subConfigs': {" + dataStores + "}}}}}}}");
    }

    @Test
    void replacesHostAndPortWithOneServerUrl() throws Exception {
        dataStore("6.5.0", "'cts': {'id': 'dataStore', 'attributes': {'serverHostname': ['ds.local'],"
                + "'serverPort': ['1636'], 'bindDN': ['cn=admin']}, 'subConfigs': {}}");

        upgraded(MigrateExternalDataStoreConnectionUrlStep.class);

        JsonNode attributes = config().at("/services/amDataStoreService/global/subConfigs/dataStoreContainer"
                + "/subConfigs/cts/attributes");
        // serverHostname and serverPort are gone, while unrelated attributes such as bindDN
        // remain.
        assertEquals(List.of("bindDN", "serverUrls"), ConfigStore.names(attributes));
        // Worked example: ds.local and 1636 are joined with a colon and stored as the first
        // indexed entry, [0]=ds.local:1636.
        assertEquals(Set.of("[0]=ds.local:1636"), values(attributes.get("serverUrls")));
    }

    @Test
    void dataStoreStepAppliesOnlyFrom65To651WithDataStores() throws Exception {
        String cts = "'cts': {'id': 'dataStore', 'attributes': {'serverHostname': ['h']}, 'subConfigs': {}}";
        // Both 6.5.1 and 6.0.0 fall outside the range, and 6.5.0 qualifies only when the container
        // holds a data store.
        dataStore("6.5.1", cts);
        assertFalse(initialized(MigrateExternalDataStoreConnectionUrlStep.class).isApplicable());
        dataStore("6.0.0", cts);
        assertFalse(initialized(MigrateExternalDataStoreConnectionUrlStep.class).isApplicable());
        dataStore("6.5.0", "");
        assertFalse(initialized(MigrateExternalDataStoreConnectionUrlStep.class).isApplicable());

        // Without amDataStoreService at all, initialization itself must fail.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        assertThrows(UpgradeException.class, () -> initialized(MigrateExternalDataStoreConnectionUrlStep.class));
    }
}
