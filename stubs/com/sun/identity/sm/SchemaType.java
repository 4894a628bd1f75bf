/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the kinds of schema a service has; each is the element of that name in services/<name>.xml.
 */
package com.sun.identity.sm;

public enum SchemaType {
    GLOBAL("Global"), ORGANIZATION("Organization"), DYNAMIC("Dynamic"),
    USER("User"), POLICY("Policy"), DOMAIN("Domain");

    private final String elementName;

    SchemaType(String elementName) {
        this.elementName = elementName;
    }

    String getElementName() {
        return elementName;
    }

    /**
     * The type's name in lower case, as "global" or "organization".
     */
    public String getType() {
        return elementName.toLowerCase();
    }
}
