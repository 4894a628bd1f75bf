/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the configuration of a key store secret store: its key store file and type, the secret ids of its
 * store and entry passwords, and its purpose mappings.
 */
package org.braledex.openam.secrets.config;

import org.braledex.openam.sm.annotations.subconfigs.Multiple;

public interface KeyStoreSecretStore {

    String id();

    String file();

    String storeType();

    String storePassword();

    String keyEntryPassword();

    Multiple<PurposeMapping> mappings();
}
