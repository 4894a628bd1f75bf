/*
 * Stand-in for the access-management server's API (not the server itself): 
 * realm path helpers.
 */
package org.braledex.openam.utils;

public final class RealmUtils {

    private RealmUtils() {
    }

    /**
     * The realm as a path with one leading slash and no trailing one ("/" for the root realm).
     */
    public static String cleanRealm(String realm) {
        String path = "/" + realm.trim().replaceAll("^/+|/+$", "");
        return path.replaceAll("/{2,}", "/");
    }
}
