/*
 * Stand-in for the access-management server's API (not the server itself): 
 * an entity's configuration: its id and one element per role, named after the role (IDPSSOConfig, SPSSOConfig).
 */
package com.sun.identity.saml2.jaxb.entityconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

public class EntityConfigType {

    private final String entityID;
    private final List<JAXBElement<BaseConfigType>> roleConfigs = new ArrayList<>();

    public EntityConfigType(String entityID) {
        this.entityID = entityID;
    }

    public String getEntityID() {
        return entityID;
    }

    public List<JAXBElement<BaseConfigType>> getIDPSSOConfigOrSPSSOConfigOrAuthnAuthorityConfig() {
        return roleConfigs;
    }
}
