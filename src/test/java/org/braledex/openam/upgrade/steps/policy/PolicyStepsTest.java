/*
 * Covers three policy upgrade steps: creating the OAuth2 Scope resource type and policy set,
 * removing an open read delegation policy, and adding a self-edit delegation policy. Tests build
 * stores with chosen versions, realms, policies and resource types. They then check the policies,
 * resourceTypes and applications sections after the step, or only whether it applies. One test
 * also checks that a failing perform leaves the store as it was.
 */
package org.braledex.openam.upgrade.steps.policy;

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
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyStepsTest {

    /**
     * Realm key under which the delegation policies sit in the store's policies section.
     */
    private static final String HIDDEN_REALM = "/sunamhiddenrealmdelegationservicepermissions";
    /**
     * Identifier the OAuth2 Scope resource type is expected to get; it is both its key and the
     * value in the application's resourceTypeUuids.
     */
    private static final String SCOPE_UUID = "d60b7a71-1dc6-44a5-8e48-e4b9d92dee8b";
    /**
     * Store fragment with the iPlanetAMWebAgentService application type, which the created policy
     * set is expected to name.
     */
    private static final String APPLICATION_TYPES = "'sunEntitlementService': {'global': {'attributes': {}, "
            + "'subConfigs': {'applicationTypes': {'id': 'applicationTypes', 'attributes': {}, 'subConfigs': {"
            + "'iPlanetAMWebAgentService': {'id': 'applicationType', 'attributes': {}, 'subConfigs': {}}}}}}}";

    @TempDir
    Path home;

    /**
     * Uses get rather than path, so it needs the policies section and the hidden realm entry to
     * exist; Jackson's get returns null otherwise.
     */
    private static JsonNode hiddenRealmPolicies() {
        return config().get("policies").get(HIDDEN_REALM);
    }

    @Test
    void createsTheOAuth2ScopeResourceTypeAndApplicationInSubRealms() throws Exception {
        // Of the three realms only /a and /b are expected to get the type and policy set, so the
        // root realm is skipped.
        store(home, "{'properties': {'com.iplanet.am.version': '5.5.0'}, 'realms': ['/', '/a', '/b'],"
                + "'services': {" + APPLICATION_TYPES + "}}");

        CreateOAuthScopeResourceTypeAndApplication step = upgraded(CreateOAuthScopeResourceTypeAndApplication.class);

        // The number in the short report counts the realms handled, 2 here.
        assertEquals("Create the OAuth2 Scope resource type and policy set in 2 realms|", step.getShortReport("|"));
        assertTrue(step.getDetailedReport("|").endsWith("realms:|\t* /a|\t* /b|"));
        assertEquals(List.of("/a", "/b"), ConfigStore.names(config().get("resourceTypes")));
        // Resource types are keyed first by realm, ~1a standing for /a, then by UUID.
        JsonNode resourceType = config().at("/resourceTypes/~1a/" + SCOPE_UUID);
        assertEquals("OAuth2 Scope", resourceType.get("name").asText());
        assertTrue(resourceType.at("/actions/GRANT").asBoolean());
        JsonNode application = config().at("/applications/~1a/oauth2Scopes");
        assertEquals("iPlanetAMWebAgentService", application.get("applicationType").asText());
        assertEquals(Set.of(SCOPE_UUID), values(application.get("resourceTypeUuids")));
        assertEquals("DenyOverride", application.get("entitlementCombinerName").asText());
    }

    @Test
    void removesTheOpenReadDelegationPolicy() throws Exception {
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'policies': {'" + HIDDEN_REALM + "': {"
                + "'AllUserReadableServices1': {}, 'UssSelfWriteAttributes': {}}}}");

        upgraded(UpgradeDefaultPolicyPermissions.class);

        // Only AllUserReadableServices1 is removed; other policies in the hidden realm stay.
        assertEquals(List.of("UssSelfWriteAttributes"), ConfigStore.names(hiddenRealmPolicies()));
    }

    @Test
    void addsTheUssSelfEditDelegationPolicy() throws Exception {
        // The organisation base property is the only input this store gives.
        store(home, "{'properties': {'NORMALIZED_ORGBASE': 'dc=example,dc=org'}}");

        upgraded(UssSelfEditDelegationPolicyStep.class);

        JsonNode rule = hiddenRealmPolicies().at("/UssSelfWriteAttributes/rules/UssSelfWriteAttributesRule");
        assertEquals("sms://dc=example,dc=org/sunIdentityRepositoryService/1.0/application/*",
                rule.get("resourceName").asText());
        assertEquals(Set.of("allow"), values(rule.at("/actions/MODIFY")));
    }

    @Test
    void leavesPoliciesAndResourceTypesThatAreAlreadyThere() throws Exception {
        // The self-edit policy already exists and the read policy is absent, so neither policy
        // step applies.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'policies': {'" + HIDDEN_REALM + "': {"
                + "'UssSelfWriteAttributes': {}}}}");
        assertFalse(initialized(UssSelfEditDelegationPolicyStep.class).isApplicable());
        assertFalse(initialized(UpgradeDefaultPolicyPermissions.class).isApplicable());

        // A resource type named OAuth2 Scope already exists in /a under another key, other.
        store(home, "{'properties': {'com.iplanet.am.version': '5.5.0'}, 'realms': ['/', '/a'],"
                + "'resourceTypes': {'/a': {'other': {'name': 'OAuth2 Scope'}}}, 'services': {" + APPLICATION_TYPES
                + "}}");
        CreateOAuthScopeResourceTypeAndApplication step =
                initialized(CreateOAuthScopeResourceTypeAndApplication.class);
        // The step still applies, so the name clash is found only in perform.
        assertTrue(step.isApplicable());
        assertThrows(UpgradeException.class, step::perform);
        // After the failure the existing type is still the only one in /a, and no applications
        // section was written.
        assertEquals(List.of("other"), ConfigStore.names(config().at("/resourceTypes/~1a")));
        assertFalse(config().has("applications"));
    }

    @Test
    void skipsStoresAtOrPastTheStepVersion() throws Exception {
        String policies = "'realms': ['/', '/a'], 'policies': {'" + HIDDEN_REALM
                + "': {'AllUserReadableServices1': {}}}";
        // 6.0.0 is already past the resource type step's version.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, " + policies + "}");
        assertFalse(initialized(CreateOAuthScopeResourceTypeAndApplication.class).isApplicable());

        // 7.0.0 is past the permission step's version, so the step is skipped although the read
        // policy is still present.
        store(home, "{'properties': {'com.iplanet.am.version': '7.0.0'}, " + policies + "}");
        assertFalse(initialized(UpgradeDefaultPolicyPermissions.class).isApplicable());
    }
}
