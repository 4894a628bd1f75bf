/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a key store secret store over the server's own key store (the one AMKeyProvider reads), with its
 * store password under the secret id "storepass" and the entry password under the given secret id. It is
 * handed to AnnotatedServiceRegistry to be created; its id and mappings are the registry's once stored.
 */
package org.braledex.openam.secrets.config;

import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.AMKeyProvider;

public class DefaultKeyStoreSecretStore implements KeyStoreSecretStore {

    private final AMKeyProvider keyProvider;
    private final String entryId;

    public DefaultKeyStoreSecretStore(AMKeyProvider keyProvider, String entryId) {
        this.keyProvider = keyProvider;
        this.entryId = entryId;
    }

    /**
     * None until the registry stores it under an id.
     */
    @Override
    public String id() {
        return null;
    }

    @Override
    public String file() {
        return keyProvider.getKeystoreFilePath();
    }

    @Override
    public String storeType() {
        return keyProvider.getKeystoreType();
    }

    @Override
    public String storePassword() {
        return "storepass";
    }

    @Override
    public String keyEntryPassword() {
        return entryId;
    }

    /**
     * None until the registry stores it.
     */
    @Override
    public Multiple<PurposeMapping> mappings() {
        return null;
    }
}
