/*
 * Stand-in for the access-management server's API (not the server itself): 
 * Base64 text encoding, by the JDK's encoder.
 */
package com.sun.identity.shared.encode;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
