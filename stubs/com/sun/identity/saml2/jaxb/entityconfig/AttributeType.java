/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a named attribute of an entity role's configuration, with its values.
 */
package com.sun.identity.saml2.jaxb.entityconfig;

import java.util.ArrayList;
import java.util.List;

public class AttributeType {

    private String name;
    private final List<String> value = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValue() {
        return value;
    }
}
