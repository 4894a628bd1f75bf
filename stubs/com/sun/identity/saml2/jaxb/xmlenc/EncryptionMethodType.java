/*
 * Stand-in for the access-management server's API (not the server itself): 
 * an encryption method of a key descriptor, named by its algorithm URI.
 */
package com.sun.identity.saml2.jaxb.xmlenc;

public class EncryptionMethodType {

    private final String algorithm;

    public EncryptionMethodType(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
