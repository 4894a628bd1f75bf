package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import javax.inject.Inject;

import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.utils.AMKeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor pattern implementation that allows to execute specific logic over the different implementations of
 * {@link Credentials.Credential} interface.
 */
class CredentialVisitor {

    private static final Logger logger = LoggerFactory.getLogger(CredentialVisitor.class);

    /**
     * Label of the file holding the signing entry password. For identifier "idp" it is
     * "saml2.idp.signing.keystore.entrypass".
     */
    private static final String SAML2_SIGNING_ENTRYPASS = "saml2.%s.signing.keystore.entrypass";

    /**
     * Keystore name per entity. For identifier "idp" it is "saml2-idp-signing-keystore".
     */
    private static final String SAML2_KEYSTORE_ID = "saml2-%s-signing-keystore";

    private final AnnotatedServiceRegistry serviceRegistry;

    @Inject
    CredentialVisitor(AnnotatedServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * Adds secrets in a realm keyStore given an {@link Credentials.AliasCredential}, only key alias mapping.
     *
     * @param credential
     *         Instance of {@link Credentials.AliasCredential}, only key alias mapping.
     * @param secretIdIdentifier
     *         Used to compose secret ID.
     * @param realm
     *         the realm that the report applies to.
     * @param reportContents
     *         The data used when creating the report.
     *
     * @throws UpgradeException
     *         If any errors occur accessing the storage.
     */
    void visit(Credentials.AliasCredential credential, String secretIdIdentifier, String realm,
            Map<String, String> reportContents) throws UpgradeException {
        try {
            logger.debug("Retrieving the default keystore in realm {}", realm);
            // Only the realm's default keystore is used here. No password is stored, so no file
            // system store is touched.
            KeyStoreSecretStore realmKeyStore =
                    SecretsUpgradeUtils.createRealmKeyStore(serviceRegistry, realm);
            logger.debug("Adding secret mapping to the realm's default keystore for SAML2 entity signing aliases");
            // The identifier fills the operation's template to give the secret ID used both as the
            // mapping key and in the purpose mapping.
            String secretId = SecretsUtils.secretId(credential.getOperation().getSecretIdTemplate(), secretIdIdentifier);
            realmKeyStore
                    .mappings()
                    .add(secretId,
                            SecretsUtils.purposeMapping(secretId, credential.getAliases()));
            // put replaces any value an earlier visit wrote under this key in the same map.
            reportContents.put("%SECRET-STORE-IDS%", createSecretStoreReportString(realmKeyStore.id()));
        } catch (SSOException | RealmLookupException | SMSException e) {
            throw new UpgradeException("Unable migrate aliases to key store secret store", e);
        }
    }

    /**
     * Adds secrets in a realm keyStore and realm FileSystem secret store given an
     * {@link Credentials.AliasWithPasswordCredential}, store keyAlias mapping as well as its password in the
     * filesystem store.
     *
     * @param credential
     *         Instance of {@link Credentials.AliasWithPasswordCredential}, represents keyAlias mapping as well its
     *         password.
     * @param secretIdIdentifier
     *         Used to compose secret ID.
     * @param realm
     *         the realm that the report applies to.
     * @param reportContents
     *         The data used when creating the report.
     *
     * @throws UpgradeException
     *         If any errors occur accessing the storage.
     */
    void visit(Credentials.AliasWithPasswordCredential credential, String secretIdIdentifier, String realm,
            Map<String, String> reportContents) throws UpgradeException {
        try {
            logger.debug("Retrieving the file system keystore in realm {}", realm);

            // The file system store is created first, because the password file must be written
            // into its directory before the keystore refers to it.
            FileSystemSecretStore fileSystemSecretStore =
                    SecretsUpgradeUtils.createRealmFileSystemSecretStore(serviceRegistry,
                            realm, PropertyFormat.ENCRYPTED_PLAIN);

            logger.debug("Adding secret mapping to the realm's file system keystore for SAML2 entity signing");
            String passwordLabel = String.format(SAML2_SIGNING_ENTRYPASS, secretIdIdentifier);
            // The password is encrypted before writing. A null password throws
            // NullPointerException here, which the catch below turns into an UpgradeException.
            Path secretFile = SecretsUtils.writeSecretFile(Paths.get(fileSystemSecretStore.directory()),
                    passwordLabel,
                    SecretsUtils.encryptSecret(credential.getPassword().toCharArray()));

            logger.debug("Retrieving the keystore secret store in realm {}", realm);
            // The key provider is built on the path of the password file just written. The
            // keystore also receives the same password label.
            AMKeyProvider amKeyProvider = new AMKeyProvider(secretFile.toString());
            KeyStoreSecretStore realmKeyStore = SecretsUpgradeUtils.createRealmKeyStore(
                    String.format(SAML2_KEYSTORE_ID, secretIdIdentifier),
                    serviceRegistry,
                    realm,
                    amKeyProvider,
                    passwordLabel);

            logger.debug("Adding secret mapping to the realm's default keystore for SAML2 entity signing");
            String secretId = SecretsUtils.secretId(credential.getOperation().getSecretIdTemplate(), secretIdIdentifier);
            realmKeyStore.mappings()
                    .add(secretId,
                            SecretsUtils.purposeMapping(secretId, credential.getAliases()));

            // Both store IDs are listed, keystore first, replacing any earlier value under this
            // key.
            reportContents.put("%SECRET-STORE-IDS%",
                    createSecretStoreReportString(realmKeyStore.id(), fileSystemSecretStore.id()));
        } catch (SSOException | RealmLookupException | SMSException | NullPointerException | IOException e) {
            throw new UpgradeException("Unable migrate aliases and the entry password to secret stores", e);
        }
    }

    private String createSecretStoreReportString(String... secretStoreIds) {
        // Each ID becomes "- id%LF%". For ids "a" and "b" the result is "- a%LF%- b%LF%", and no
        // ids give "". %LF% is left for the report tag swap.
        return Arrays.stream(secretStoreIds)
                .map(id -> "- " + id + "%LF%")
                .reduce("", (partialString, id) -> partialString + id);
    }
}
