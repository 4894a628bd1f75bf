/*
 * Checks that the grant types step gives default OAuth2 grant types to OAuth2 clients and client
 * groups that lack them. The store puts entries in both the realms and agentgroup sections of
 * AgentService, next to a client that already has grant types and an agent of another type. The
 * grantTypes helper reads each entry's value back so that every case can be compared.
 */
package org.braledex.openam.upgrade.steps.oauth2client;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.braledex.openam.upgrade.StoreFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeOAuth2ClientGrantTypesStepTest {

    /**
     * Attribute key holding the grant types, in the indexed [n]=value form used below.
     */
    private static final String GRANT_TYPES = "com.braledex.openam.oauth2provider.grantTypes";

    @TempDir
    Path home;

    /**
     * instance selects the AgentService section, realms or agentgroup, and ~1 is the JSON pointer
     * escape for the root realm '/'. A missing part yields a missing node, not null.
     */
    private static JsonNode grantTypes(String instance, String name) {
        return config().at("/services/AgentService/" + instance + "/~1/subConfigs/" + name + "/attributes/"
                + GRANT_TYPES);
    }

    @Test
    void givesClientsAndGroupsWithoutGrantTypesTheDefaults() throws Exception {
        store(home, "{'realms': ['/', '/a'], 'services': {'AgentService': {"
                + "'realms': {'/': {'attributes': {}, 'subConfigs': {"
                + "  'client': {'id': 'OAuth2Client', 'attributes': {}, 'subConfigs': {}},"
                + "  'implicitClient': {'id': 'OAuth2Client', 'attributes': {'" + GRANT_TYPES + "': ['[0]=implicit']},"
                + "    'subConfigs': {}},"
                + "  'agent': {'id': 'J2EEAgent', 'attributes': {}, 'subConfigs': {}}}}},"
                + "'agentgroup': {'/': {'attributes': {}, 'subConfigs': {"
                + "  'group': {'id': 'OAuth2Client', 'attributes': {}, 'subConfigs': {}}}}}}}}");

        UpgradeOAuth2ClientGrantTypesStep step = upgraded(UpgradeOAuth2ClientGrantTypesStep.class);

        // A client with no grant types receives the whole default list.
        assertEquals(9, grantTypes("realms", "client").size());
        assertTrue(values(grantTypes("agentgroup", "group")).contains("[2]=password"));
        // An existing value is kept as it was, not merged with the defaults.
        assertEquals(Set.of("[0]=implicit"), values(grantTypes("realms", "implicitClient")));
        // Only OAuth2Client entries are touched; the J2EEAgent gets no attribute.
        assertTrue(grantTypes("realms", "agent").isMissingNode());
        // The report lists the group under its realm line, indented by two tabs.
        assertTrue(step.getDetailedReport("\n").contains("Realm: /\n\t\tgroup\n"));
        assertFalse(initialized(UpgradeOAuth2ClientGrantTypesStep.class).isApplicable());
    }

    @Test
    void grantTypesStepFailsWithoutTheAgentService() {
        store(home, "{}");
        // An empty store without AgentService makes initialization fail.
        assertThrows(UpgradeException.class, () -> initialized(UpgradeOAuth2ClientGrantTypesStep.class));
    }
}
