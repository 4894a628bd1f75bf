/*
 * Stand-in for the access-management server's API (not the server itself): a failure to read or change the
 * stored policies.
 */
package com.sun.identity.policy;

public class PolicyException extends Exception {

    public PolicyException(String message) {
        super(message);
    }
}
