/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the secret store that reads secrets from environment variables and system properties (its schema
 * service bears this name).
 */
package org.braledex.openam.secrets.config;

public interface EnvironmentAndSystemPropertySecretStore {
}
