/*
 * Stand-in for the access-management server's API (not the server itself): a failure to read or change the
 * authentication configuration of a realm.
 */
package com.sun.identity.authentication.config;

public class AMConfigurationException extends Exception {

    public AMConfigurationException(Throwable cause) {
        super(cause);
    }
}
