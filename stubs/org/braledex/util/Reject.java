/*
 * Stand-in for the access-management server's API (not the server itself): 
 * argument checks.
 */
package org.braledex.util;

public final class Reject {

    private Reject() {
    }

    /**
     * Throws NullPointerException when the value is null.
     */
    public static void ifNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
