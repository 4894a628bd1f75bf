/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the JWS signing algorithms, known by their JWA names.
 */
package org.braledex.json.jose.jws;

public enum JwsAlgorithm {
    HS256, HS384, HS512, RS256, RS384, RS512, ES256, ES384, ES512;

    /**
     * The algorithm of that JWA name (any case).
     */
    public static JwsAlgorithm parseAlgorithm(String algorithm) {
        return valueOf(algorithm.trim().toUpperCase());
    }
}
