/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a realm, known by its path ("/" for the root realm).
 */
package org.braledex.openam.core.realms;

public class Realm {

    private final String path;

    Realm(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
