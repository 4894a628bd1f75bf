/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a realm that is not in the store.
 */
package org.braledex.openam.core.realms;

public class RealmLookupException extends Exception {

    public RealmLookupException(String message) {
        super(message);
    }
}
