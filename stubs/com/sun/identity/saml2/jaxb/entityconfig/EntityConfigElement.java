/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the EntityConfig element holding an entity's configuration.
 */
package com.sun.identity.saml2.jaxb.entityconfig;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class EntityConfigElement extends JAXBElement<EntityConfigType> {

    public EntityConfigElement(EntityConfigType value) {
        super(new QName("EntityConfig"), EntityConfigType.class, value);
    }
}
