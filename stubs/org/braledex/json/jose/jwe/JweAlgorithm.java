/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the JWE key management algorithms, known by their JWA names.
 */
package org.braledex.json.jose.jwe;

public enum JweAlgorithm {
    RSA1_5("RSA1_5"), RSA_OAEP("RSA-OAEP"), RSA_OAEP_256("RSA-OAEP-256"), DIRECT("dir");

    private final String name;

    JweAlgorithm(String name) {
        this.name = name;
    }

    public String getJwaAlgorithmName() {
        return name;
    }

    /**
     * The algorithm of that JWA name (any case).
     */
    public static JweAlgorithm parseAlgorithm(String algorithm) {
        for (JweAlgorithm value : values()) {
            if (value.name.equalsIgnoreCase(algorithm.trim())) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown JWE algorithm " + algorithm);
    }
}
