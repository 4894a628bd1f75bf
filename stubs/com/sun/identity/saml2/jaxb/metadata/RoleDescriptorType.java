/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the standard metadata of one role of an entity (its key descriptors).
 */
package com.sun.identity.saml2.jaxb.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

public abstract class RoleDescriptorType {

    private final List<JAXBElement<KeyDescriptorType>> keyDescriptor = new ArrayList<>();

    public List<JAXBElement<KeyDescriptorType>> getKeyDescriptor() {
        return keyDescriptor;
    }
}
