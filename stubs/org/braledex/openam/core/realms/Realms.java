/*
 * Stand-in for the access-management server's API (not the server itself): 
 * access to realms.
 */
package org.braledex.openam.core.realms;

import com.sun.identity.sm.OrganizationConfigManager;
import com.sun.identity.sm.SMSException;

public final class Realms {

    private Realms() {
    }

    public static Realm root() {
        return new Realm("/");
    }

    /**
     * The realm of that path, which must be in the store.
     */
    public static Realm of(String path) throws RealmLookupException {
        try {
            new OrganizationConfigManager(null, path);
        } catch (SMSException e) {
            throw new RealmLookupException(e.getMessage());
        }
        return new Realm(path);
    }
}
