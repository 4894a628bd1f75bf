/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a failure of the service-management store.
 */
package com.sun.identity.sm;

public class SMSException extends Exception {

    private String errorCode;

    public SMSException(String message) {
        super(message);
    }

    public SMSException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SMSException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The code naming the kind of failure (such as "sms-no-such-instance"), or null.
     */
    public String getErrorCode() {
        return errorCode;
    }
}
