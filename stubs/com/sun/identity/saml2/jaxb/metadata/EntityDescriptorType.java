/*
 * Stand-in for the access-management server's API (not the server itself): 
 * an entity's standard metadata: its id and its role descriptors.
 */
package com.sun.identity.saml2.jaxb.metadata;

import java.util.ArrayList;
import java.util.List;

public class EntityDescriptorType {

    private final String entityID;
    private final List<Object> roleDescriptors = new ArrayList<>();

    public EntityDescriptorType(String entityID) {
        this.entityID = entityID;
    }

    public String getEntityID() {
        return entityID;
    }

    public List<Object> getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor() {
        return roleDescriptors;
    }
}
