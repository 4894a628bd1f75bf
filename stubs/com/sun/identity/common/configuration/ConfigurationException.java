/*
 * Stand-in for the access-management server's API (not the server itself): a failure to change the
 * configuration of a server instance.
 */
package com.sun.identity.common.configuration;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
