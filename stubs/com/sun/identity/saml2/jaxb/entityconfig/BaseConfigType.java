/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the configuration of one role of an entity (its attributes).
 */
package com.sun.identity.saml2.jaxb.entityconfig;

import java.util.ArrayList;
import java.util.List;

public class BaseConfigType {

    private final List<AttributeType> attribute = new ArrayList<>();

    public List<AttributeType> getAttribute() {
        return attribute;
    }
}
