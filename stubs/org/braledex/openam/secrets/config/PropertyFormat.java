/*
 * Stand-in for the access-management server's API (not the server itself): 
 * how a secret is stored in a secret store's file or property.
 */
package org.braledex.openam.secrets.config;

public enum PropertyFormat {
    PLAIN, BASE64, ENCRYPTED_PLAIN, ENCRYPTED_BASE64, BASE64_HMAC_KEY, ENCRYPTED_HMAC_KEY
}
