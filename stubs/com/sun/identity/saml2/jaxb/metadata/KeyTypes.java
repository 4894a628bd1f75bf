/*
 * Stand-in for the access-management server's API (not the server itself): 
 * what a key descriptor's key is used for.
 */
package com.sun.identity.saml2.jaxb.metadata;

public enum KeyTypes {
    SIGNING, ENCRYPTION
}
