/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the EntityDescriptor element holding an entity's standard metadata.
 */
package com.sun.identity.saml2.jaxb.metadata;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class EntityDescriptorElement extends JAXBElement<EntityDescriptorType> {

    public EntityDescriptorElement(EntityDescriptorType value) {
        super(new QName("EntityDescriptor"), EntityDescriptorType.class, value);
    }
}
