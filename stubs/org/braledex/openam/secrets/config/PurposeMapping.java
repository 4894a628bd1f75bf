/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a purpose mapping of a secret store: the key aliases that serve one secret id.
 */
package org.braledex.openam.secrets.config;

import java.util.List;

public interface PurposeMapping {

    String secretId();

    List<String> aliases();
}
