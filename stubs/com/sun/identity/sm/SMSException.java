/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a failure of the service-management store.
 */
package com.sun.identity.sm;

public class SMSException extends Exception {

    public SMSException(String message) {
        super(message);
    }

    public SMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
