/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the secret ids the server accepts in purpose mappings: dotted names such as
 * am.services.oauth2.oidc.signing.RSA.
 */
package org.braledex.openam.secrets.config;

import java.util.regex.Pattern;

public class SecretIdRegistry {

    private static final Pattern SECRET_ID = Pattern.compile("[a-z0-9]+(\\.[A-Za-z0-9_]+)+");

    public boolean isValid(String secretId) {
        return secretId != null && SECRET_ID.matcher(secretId).matches();
    }
}
