/*
 * Stand-in for the access-management server's API (not the server itself): 
 * access to realms.
 */
package org.braledex.openam.core.realms;

public final class Realms {

    private Realms() {
    }

    public static Realm root() {
        return new Realm("/");
    }
}
