package org.braledex.openam.upgrade.steps.secrets;

/**
 * Encapsulates mappings between AttributeSchema names, aliases and their Secret IDs and the KeyAliasPurpose, which
 * is used to determine which Secret Store to add them into.
 */
class KeyAliasToSecretIdMapping {

    /**
     * Decides which secret store the alias is added to.
     */
    enum KeyAliasPurpose {
        SIGNING,
        ENCRYPTION;
    }

    private final KeyAliasPurpose keyAliasPurpose;
    private final String attributeName;
    private final String secretId;

    /**
     * Immutable: all three values are fixed here and only read afterwards.
     */
    KeyAliasToSecretIdMapping(KeyAliasPurpose keyAliasPurpose, String attributeName, String secretId) {
        this.keyAliasPurpose = keyAliasPurpose;
        this.attributeName = attributeName;
        this.secretId = secretId;
    }

    public KeyAliasPurpose getPurpose() {
        return keyAliasPurpose;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getSecretId() {
        return secretId;
    }
}
