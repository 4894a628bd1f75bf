package org.braledex.openam.upgrade.steps.oauth2client;

/**
 * The kinds of agent configuration in the agent service, each kept in its own service instance of a realm.
 */
enum AgentType {
    /** Agents and OAuth2 clients, in the realm's default instance. */
    AGENT("default"),
    /** Agent groups, in the realm's "agentgroup" instance. */
    GROUP("agentgroup");

    final String instanceName;

    AgentType(String instanceName) {
        this.instanceName = instanceName;
    }
}
