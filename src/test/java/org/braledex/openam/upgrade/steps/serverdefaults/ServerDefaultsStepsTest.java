/*
 * Tests two upgrade steps that rewrite the properties of the server-default instance: one replaces
 * the old HTTPS protocol handler property with the connection-manager property, and the other
 * merges the service attribute validator whitelist. Each case seeds the store through
 * serverDefaults, runs a step with upgraded or initialized, and reads the result back through
 * storedDefaults. The last test also checks when each step is applicable, and runs the two steps
 * in an interleaved order.
 */
package org.braledex.openam.upgrade.steps.serverdefaults;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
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

class ServerDefaultsStepsTest {

    private static final String HANDLER = "opensso.protocol.handler.pkgs";
    private static final String CONNECTION_MANAGER = "org.braledex.openam.http.ssl.connection.manager";
    private static final String WHITELIST = "openam.serviceattributevalidator.classes.whitelist";

    @TempDir
    Path home;

    /**
     * The caller passes the inner key/value pairs, already quoted, and they are placed under the
     * server-default instance with serverId '00'.
     */
    private void serverDefaults(String properties) {
        store(home, "{'serverInstances': {'server-default': {'serverId': '00', 'properties': {" + properties + "}}}}");
    }

    /**
     * Reads the configuration again on every call, so each assertion sees what the last step wrote
     * rather than an earlier snapshot.
     */
    private static JsonNode storedDefaults() {
        return config().at("/serverInstances/server-default/properties");
    }

    @Test
    void replacesTheOldHttpsProtocolHandlerWithTheConnectionManager() throws Exception {
        serverDefaults("'" + HANDLER + "': 'com.sun.identity.protocol', 'other': 'kept'");

        upgraded(MigrateHttpsHandlerStep.class);

        assertFalse(storedDefaults().has(HANDLER));
        // Worked case: the handler value 'com.sun.identity.protocol' becomes
        // 'com.sun.identity.protocol.AmSslConnectionManager', and the unrelated 'other' entry
        // survives.
        assertEquals("com.sun.identity.protocol.AmSslConnectionManager",
                storedDefaults().get(CONNECTION_MANAGER).asText());
        assertEquals("kept", storedDefaults().get("other").asText());
    }

    @Test
    void mergesTheStoredAndNewValidatorWhitelists() throws Exception {
        serverDefaults("'" + WHITELIST + "': 'org.example.Custom,com.sun.identity.sm.RequiredValueValidator'");

        ServiceAttributeValidatorWhitelistStep step = upgraded(ServiceAttributeValidatorWhitelistStep.class);

        // Two validators are stored, and RequiredValueValidator is already among the step's five.
        // So the report counts 4 added validators, and the merged set holds 2 + 4 = 6.
        assertEquals("Update the service attribute validator whitelist (4 validators)|", step.getShortReport("|"));
        Set<String> whitelist = Set.of(storedDefaults().get(WHITELIST).asText().split(","));
        assertEquals(6, whitelist.size());
        assertTrue(whitelist.containsAll(Set.of("org.example.Custom", "com.sun.identity.sm.RequiredValueValidator",
                "com.sun.identity.sm.IPAddressValidator")));
        // Once the merge has run, a fresh step finds nothing left to add.
        assertFalse(initialized(ServiceAttributeValidatorWhitelistStep.class).isApplicable());
    }

    @Test
    void handlesOtherHandlersMissingWhitelistsAndEarlierSteps() throws Exception {
        serverDefaults("'" + HANDLER + "': 'org.example.handler'");
        // With no whitelist property stored, the whitelist step does not apply.
        assertFalse(initialized(ServiceAttributeValidatorWhitelistStep.class).isApplicable());
        upgraded(MigrateHttpsHandlerStep.class);
        // A handler value other than com.sun.identity.protocol is removed without adding the
        // connection manager, which leaves no properties at all.
        assertEquals(List.of(), ConfigStore.names(storedDefaults()));

        serverDefaults("'" + WHITELIST + "': 'com.sun.identity.common.configuration.ServerPropertyValidator,"
                + "com.sun.identity.sm.ServerPropertyValidator,com.sun.identity.sm.IPAddressValidator,"
                + "com.sun.identity.sm.EmailAddressValidator,com.sun.identity.sm.RequiredValueValidator'");
        // With no handler property the migration step does not apply, and a whitelist that already
        // holds all five validators gives the whitelist step nothing to do.
        assertFalse(initialized(MigrateHttpsHandlerStep.class).isApplicable());
        assertFalse(initialized(ServiceAttributeValidatorWhitelistStep.class).isApplicable());

        serverDefaults("'" + HANDLER + "': 'com.sun.identity.protocol', '" + WHITELIST + "': 'org.example.Custom'");
        // The whitelist step is initialized before the handler step runs and is performed after
        // it. The assertions require that its write keeps the handler step's removal and addition.
        ServiceAttributeValidatorWhitelistStep whitelistStep =
                initialized(ServiceAttributeValidatorWhitelistStep.class);
        upgraded(MigrateHttpsHandlerStep.class);
        whitelistStep.perform();
        assertFalse(storedDefaults().has(HANDLER));
        assertTrue(storedDefaults().has(CONNECTION_MANAGER));
        assertTrue(storedDefaults().get(WHITELIST).asText().contains("org.example.Custom"));
    }
}
