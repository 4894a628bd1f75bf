/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a failure reading or writing the SAML2 entities of the store.
 */
package com.sun.identity.saml2.meta;

public class SAML2MetaException extends Exception {

    public SAML2MetaException(String message) {
        super(message);
    }
}
