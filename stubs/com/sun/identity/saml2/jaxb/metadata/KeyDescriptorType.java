/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a key descriptor of a role: the key's use and, for encryption, its encryption methods.
 */
package com.sun.identity.saml2.jaxb.metadata;

import java.util.ArrayList;
import java.util.List;

import com.sun.identity.saml2.jaxb.xmlenc.EncryptionMethodType;

public class KeyDescriptorType {

    private final KeyTypes use;
    private final List<EncryptionMethodType> encryptionMethod = new ArrayList<>();

    public KeyDescriptorType(KeyTypes use) {
        this.use = use;
    }

    public KeyTypes getUse() {
        return use;
    }

    public List<EncryptionMethodType> getEncryptionMethod() {
        return encryptionMethod;
    }
}
