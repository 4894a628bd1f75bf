/*
 * Tests the Java agent and web agent profile steps against a store that holds one agent of each
 * kind in realm /a. The assertions show that these steps add properties that are missing or blank,
 * keep values that are already set, and touch only their own kind of agent. They also show that
 * each step applies only within a certain version range and only when agent profiles exist.
 */
package org.braledex.openam.upgrade.steps;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentStepsTest {

    @TempDir
    Path home;

    /**
     * Realm /a holds a J2EEAgent with one set value, one blank value and a load balancer cookie,
     * and a WebAgent with one set response code.
     */
    private void agentStore(String version) {
        store(home, "{'properties': {'com.iplanet.am.version': '" + version + "'}, 'realms': ['/', '/a'],"
                + "'services': {'AgentService': {'realms': {'/a': {'attributes': {}, 'subConfigs': {"
                + "'java': {'id': 'J2EEAgent', 'attributes': {"
                + "  'com.sun.identity.cookie.httponly': ['false'],"
                + "  'org.braledex.agents.pdp.cache.ttl.minutes': [' '],"
                + "  'org.braledex.agents.load.balancer.cookie.name': ['lb']}, 'subConfigs': {}},"
                + "'web': {'id': 'WebAgent', 'attributes': {"
                + "  'org.braledex.agents.config.json.response.code': ['403']}, 'subConfigs': {}}}}}}}}");
    }

    /**
     * In a JSON pointer "~1" escapes "/", so "~1a" selects realm "/a".
     */
    private static JsonNode agent(String name) {
        return config().at("/services/AgentService/realms/~1a/subConfigs/" + name + "/attributes");
    }

    @Test
    void fillsTheMissingJavaAgentProperties() throws Exception {
        agentStore("6.5.0");

        UpgradeJavaAgentAddRequiredAttributesStep step = upgraded(UpgradeJavaAgentAddRequiredAttributesStep.class);

        // A value that was already set stays as it was.
        assertEquals("false", agent("java").get("com.sun.identity.cookie.httponly").get(0).asText());
        // The single-space value counts as missing and is replaced by the default 5.
        assertEquals("5", agent("java").get("org.braledex.agents.pdp.cache.ttl.minutes").get(0).asText());
        // A property that was absent entirely is added with its default 30.
        assertEquals("30", agent("java").get("org.braledex.openam.agents.config.jwt.cache.ttl.minutes").get(0).asText());
        // The Java agent step leaves the web agent alone.
        assertFalse(agent("web").has("org.braledex.agents.pdp.cache.ttl.minutes"));
        // The short report counts the affected Java agents, one here.
        assertEquals("Add the required properties to Java agents (1)\n", step.getShortReport("\n"));
    }

    @Test
    void fillsTheJavaAgentPropertiesOf710() throws Exception {
        agentStore("7.0.0");
        // At 7.0.0 the original Java step no longer applies, and its 710 variant takes over.
        assertFalse(initialized(UpgradeJavaAgentAddRequiredAttributesStep.class).isApplicable());

        upgraded(UpgradeJavaAgentAddRequiredAttributesStep710.class);

        // The existing cookie name is kept while the new properties get their defaults.
        assertEquals("lb", agent("java").get("org.braledex.agents.load.balancer.cookie.name").get(0).asText());
        assertEquals("OFF", agent("java").get("org.braledex.agents.original.ip.check.mode.map").get(0).asText());
        assertTrue(agent("java").has("org.braledex.agents.302.redirect.http.data"));
    }

    @Test
    void fillsTheMissingWebAgentProperties() throws Exception {
        agentStore("6.5.0");

        upgraded(UpgradeWebAgentsProfileLessThenSeven.class);

        // The set response code survives, and the missing postdata property gets the default
        // "off".
        assertEquals("403", agent("web").get("org.braledex.agents.config.json.response.code").get(0).asText());
        assertEquals("off", agent("web").get(
                "com.sun.identity.agents.config.postdata.preserve.stickysession.mode").get(0).asText());
        // The web step adds nothing to the Java agent.
        assertFalse(agent("java").has("org.braledex.agents.pdp.javascript.repost"));
    }

    @Test
    void agentStepsNeedAgentsAndAnOlderVersion() throws Exception {
        // At 7.1.0 neither step applies.
        agentStore("7.1.0");
        assertFalse(initialized(UpgradeWebAgentsProfileLessThenSeven.class).isApplicable());
        assertFalse(initialized(UpgradeJavaAgentAddRequiredAttributesStep710.class).isApplicable());

        // The version is old enough, but the agent service holds no agents, so the step does not
        // apply and its short report is empty.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'services': {'AgentService': {}}}");
        UpgradeWebAgentsProfileLessThenSeven step = initialized(UpgradeWebAgentsProfileLessThenSeven.class);
        assertFalse(step.isApplicable());
        assertEquals("", step.getShortReport("\n"));
    }
}
