/*
 * Stand-in for the access-management server's API (not the server itself): an application type, known by its
 * name (an application stores that name).
 */
package com.sun.identity.entitlement;

import com.fasterxml.jackson.annotation.JsonValue;

public class ApplicationType {

    private final String name;

    ApplicationType(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }
}
