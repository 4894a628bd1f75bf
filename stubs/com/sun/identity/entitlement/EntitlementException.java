/*
 * Stand-in for the access-management server's API (not the server itself): a failure to read or change the
 * stored entitlement data (applications, resource types).
 */
package com.sun.identity.entitlement;

public class EntitlementException extends Exception {

    public EntitlementException(String message) {
        super(message);
    }
}
