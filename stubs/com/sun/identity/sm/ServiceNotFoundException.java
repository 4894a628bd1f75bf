/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a service that is absent from the store (neither a schema file nor a stored configuration).
 */
package com.sun.identity.sm;

public class ServiceNotFoundException extends SMSException {

    public ServiceNotFoundException(String serviceName) {
        super("Service not found: " + serviceName);
    }
}
