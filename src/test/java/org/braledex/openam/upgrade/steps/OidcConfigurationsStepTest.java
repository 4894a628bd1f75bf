/*
 * Tests the step that fills in empty OIDC provider issuers, using a local HTTP server that serves
 * one well-known document and answers 404 for every other path. oidcStore puts a provider with a
 * client secret and the given endpoint list into the root realm, and a provider without a secret
 * next to it. The tests check that the issuer comes from the served document. If the document is
 * missing, the issuer falls back to the endpoint without its well-known suffix. More than one
 * endpoint value makes the step throw, and the step does not apply at 7.1.0 or when there is no
 * social provider service.
 */
package org.braledex.openam.upgrade.steps;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OidcConfigurationsStepTest {

    /**
     * Suffix added to every endpoint in the tests and removed again in the fallback issuer.
     */
    private static final String WELL_KNOWN = "/.well-known/openid-configuration";

    @TempDir
    Path home;

    /**
     * Both are rebuilt before each test, so each test gets its own port.
     */
    private HttpServer server;
    private String base;

    /**
     * Serves a well-known document at /provider/.well-known/openid-configuration on 127.0.0.1; other paths
     * answer 404.
     */
    @BeforeEach
    void serveWellKnownDocument() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"issuer\": \"http://127.0.0.1/issued-by-document\"}".getBytes(StandardCharsets.UTF_8);
            // Only /provider plus the well-known suffix gets the document.
            boolean found = exchange.getRequestURI().getPath().equals("/provider" + WELL_KNOWN);
            // A length of -1 tells HttpServer the response has no body, which suits the 404 case.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange finishes the response, so the client sees it end.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        // Stops with no delay so the port is released before the next test.
        server.stop(0);
    }

    private void oidcStore(String version, String wellKnownEndpoints) {
        store(home, "{'properties': {'com.iplanet.am.version': '" + version + "'}, 'realms': ['/', '/a'],"
                + "'services': {'socialidentityproviders': {'realms': {"
                + "'/': {'attributes': {}, 'subConfigs': {'oidcconfig': {'id': 'oidcconfig', 'attributes': {},"
                + "  'subConfigs': {'provider': {'id': 'oidcconfig', 'attributes': {'clientId': ['c'],"
                + "    'clientSecret': ['s'], 'wellKnownEndpoint': [" + wellKnownEndpoints + "],"
                + "    'issuer': [], 'encryptedIdTokens': []}, 'subConfigs': {}},"
                + "  'noSecret': {'id': 'oidcconfig', 'attributes': {'clientId': ['c'], 'issuer': []},"
                + "    'subConfigs': {}}}}}},"
                + "'/a': {'attributes': {}, 'subConfigs': {'oidcconfig': {'id': 'oidcconfig', 'attributes': {},"
                + "  'subConfigs': {}}}}}}}}");
    }

    private static JsonNode provider(String name) {
        return config().at("/services/socialidentityproviders/realms/~1/subConfigs/oidcconfig/subConfigs/"
                + name + "/attributes");
    }

    @Test
    void fillsTheIssuerFromTheWellKnownDocument() throws Exception {
        oidcStore("7.0.0", "'" + base + "/provider" + WELL_KNOWN + "'");

        UpgradeOIDCConfigurationsStep step = upgraded(UpgradeOIDCConfigurationsStep.class);

        // The issuer is taken from the served document, not from the endpoint URL.
        assertEquals("http://127.0.0.1/issued-by-document", provider("provider").get("issuer").get(0).asText());
        // The empty encryptedIdTokens attribute is set to false.
        assertEquals("false", provider("provider").get("encryptedIdTokens").get(0).asText());
        // The provider without a secret is left empty.
        assertTrue(provider("noSecret").get("issuer").isEmpty());
        assertTrue(step.getDetailedReport("\n").contains("OIDC configuration: provider\n* Added new attribute: issuer"));
    }

    @Test
    void oidcStepFallsBackToTheEndpointOrStops() throws Exception {
        // Here the server answers 404. The step then uses the endpoint without its suffix as the
        // issuer: base plus "/missing".
        oidcStore("7.0.0", "'" + base + "/missing" + WELL_KNOWN + "'");
        upgraded(UpgradeOIDCConfigurationsStep.class);
        assertEquals(base + "/missing", provider("provider").get("issuer").get(0).asText());

        // Two endpoint values make the step throw, and the issuer stays empty.
        oidcStore("7.0.0", "'" + base + "/a" + WELL_KNOWN + "', '" + base + "/b" + WELL_KNOWN + "'");
        assertThrows(UpgradeException.class, () -> upgraded(UpgradeOIDCConfigurationsStep.class));
        assertTrue(provider("provider").get("issuer").isEmpty());

        // At 7.1.0 the step does not apply.
        oidcStore("7.1.0", "'" + base + "/provider" + WELL_KNOWN + "'");
        assertFalse(initialized(UpgradeOIDCConfigurationsStep.class).isApplicable());

        // A store with no social provider service also means the step does not apply.
        store(home, "{'properties': {'com.iplanet.am.version': '7.0.0'}}");
        assertFalse(initialized(UpgradeOIDCConfigurationsStep.class).isApplicable());
    }
}
