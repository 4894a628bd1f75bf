/*
 * Tests the OIDC and push authentication module steps. modules() and instance() build the JSON for
 * a service with one realm and its module instances. The OIDC step moves the value out of the
 * crypto context value attribute into the client secret attribute, but only for instances whose
 * context type is client_secret. The push step renames the old auth level attribute and keeps
 * every other attribute. Each step applies only when some instance of its own service holds a
 * value to move.
 */
package org.braledex.openam.upgrade.steps;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.braledex.openam.upgrade.StoreFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthModuleStepsTest {

    /**
     * These attribute names are used both to build the stores and to check the results, so they
     * cannot drift apart.
     */
    private static final String CONTEXT_TYPE = "openam-auth-openidconnect-crypto-context-type";
    private static final String CONTEXT_VALUE = "openam-auth-openidconnect-crypto-context-value";
    private static final String CLIENT_SECRET = "iplanet-am-auth-oauth-client-secret";
    private static final String OLD_PUSH_LEVEL = "braledex-am-auth-push-auth-level";

    @TempDir
    Path home;

    /**
     * Builds one service entry whose single realm holds the given instance fragments, joined with
     * commas by the caller.
     */
    private static String modules(String service, String realm, String instances) {
        return "'" + service + "': {'realms': {'" + realm + "': {'attributes': {}, 'subConfigs': {" + instances
                + "}}}}";
    }

    /**
     * Every instance gets the id serverconfig and no subconfigs.
     */
    private static String instance(String name, String attributes) {
        return "'" + name + "': {'id': 'serverconfig', 'attributes': {" + attributes + "}, 'subConfigs': {}}";
    }

    @Test
    void movesTheOidcClientSecretOutOfTheCryptoContext() throws Exception {
        // In the root realm, "oidc" holds a client secret in its crypto context, while "jwks"
        // holds a URL of another context type.
        store(home, "{'services': {" + modules("iPlanetAMAuthOpenIdConnectService", "/",
                instance("oidc", "'" + CONTEXT_TYPE + "': ['client_secret'], '" + CONTEXT_VALUE + "': ['s3cret']")
                + ", " + instance("jwks", "'" + CONTEXT_TYPE + "': ['jwks'], '" + CONTEXT_VALUE + "': ['http://k']"))
                + "}}");

        upgraded(UpgradeOidcModuleStep.class);

        // "~1" is the escaped form of the root realm "/".
        JsonNode instances = config().at("/services/iPlanetAMAuthOpenIdConnectService/realms/~1/subConfigs");
        // The secret leaves the context value, which is now empty, and moves to the client secret
        // attribute.
        assertEquals(Set.of(), values(instances.at("/oidc/attributes/" + CONTEXT_VALUE)));
        assertEquals(Set.of("s3cret"), values(instances.at("/oidc/attributes/" + CLIENT_SECRET)));
        // The jwks instance keeps its value and gets no client secret attribute.
        assertEquals(Set.of("http://k"), values(instances.at("/jwks/attributes/" + CONTEXT_VALUE)));
        assertFalse(instances.at("/jwks/attributes").has(CLIENT_SECRET));
    }

    @Test
    void movesThePushAuthLevelToItsNewAttribute() throws Exception {
        // A push instance in realm /a holds the old level 3 and an unrelated attribute.
        store(home, "{'realms': ['/', '/a'], 'services': {" + modules("iPlanetAMAuthAuthenticatorPushService", "/a",
                instance("push", "'" + OLD_PUSH_LEVEL + "': ['3'], 'other': ['x']")) + "}}");

        upgraded(UpgradePushModulesStep.class);

        JsonNode attributes = config().at(
                "/services/iPlanetAMAuthAuthenticatorPushService/realms/~1a/subConfigs/push/attributes");
        // The old name is removed, its value 3 moves to the new name, and "other" is kept.
        assertFalse(attributes.has(OLD_PUSH_LEVEL));
        assertEquals(Set.of("3"), values(attributes.get("braledex-am-auth-authenticatorpush-auth-level")));
        assertEquals(Set.of("x"), values(attributes.get("other")));
    }

    @Test
    void appliesOnlyWhenModuleInstancesHoldValuesToMove() throws Exception {
        // Neither service exists, so neither step applies.
        store(home, "{'realms': ['/', '/a']}");
        assertFalse(initialized(UpgradeOidcModuleStep.class).isApplicable());
        assertFalse(initialized(UpgradePushModulesStep.class).isApplicable());

        // The OIDC instance has the right type but an empty value. The LDAP service holds a
        // movable value, but it is not the OIDC service. The push instance has no old level.
        store(home, "{'services': {" + modules("iPlanetAMAuthOpenIdConnectService", "/",
                instance("oidc", "'" + CONTEXT_TYPE + "': ['client_secret'], '" + CONTEXT_VALUE + "': []")) + ", "
                + modules("iPlanetAMAuthLDAPService", "/",
                instance("ldap", "'" + CONTEXT_TYPE + "': ['client_secret'], '" + CONTEXT_VALUE + "': ['s']")) + ", "
                + modules("iPlanetAMAuthAuthenticatorPushService", "/", instance("push", "")) + "}}");
        // So neither step finds anything to move.
        assertFalse(initialized(UpgradeOidcModuleStep.class).isApplicable());
        assertFalse(initialized(UpgradePushModulesStep.class).isApplicable());
    }
}
