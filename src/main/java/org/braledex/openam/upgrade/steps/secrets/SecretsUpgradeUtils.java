/*
 * Builds and looks up the secret stores that upgrade steps write migrated secrets into. Directory
 * paths come from getFileSystemSecretsPath, which maps realms to short, unique folder names cached
 * in a static map, so the folder a realm receives depends on which realms were resolved before it
 * in the same JVM. Each create or getOrCreate method first returns an existing registry instance
 * with the same id; otherwise it registers a new one and reads it back. Creating a global keystore
 * also writes default password secrets into a global ENCRYPTED_PLAIN file store when no global
 * store holds them.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.sun.identity.shared.encode.Base64;
import com.sun.identity.sm.SMSException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.DefaultKeyStoreSecretStore;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.openam.utils.RealmUtils;

class SecretsUpgradeUtils {

    /**
     * Id used for both the default global keystore and each realm's default keystore.
     */
    static final String DEFAULT_KEYSTORE_ID = "default-keystore";
    /**
     * Store id pattern filled with the lowercased format name, for example
     * default-encrypted_plain-store.
     */
    private static final String DEFAULT_STORE_ID = "default-%s-store";

    /**
     * Maps a realm to its directory under realms/. Keys drop the leading slash except for the
     * root, which is seeded as root. Entries last for the life of the class and drive duplicate
     * detection.
     */
    private static final Map<String, String> realmPaths = new HashMap<>();
    static {
        realmPaths.put("/", "root");
    }

    private SecretsUpgradeUtils() {

    }

    /**
     * Get the secrets path for the given realm and storage format.
     *
     * @param realm inside of which paths are being resolved,
     *              if not specified against the global secret paths
     * @param format storage format, for PEMs, etc
     * @return the secrets path for the given realm
     */
    static Path getFileSystemSecretsPath(Optional<String> realm, PropertyFormat format) {
        // Example: realm /a/b with ENCRYPTED_PLAIN gives <secrets
        // dir>/realms/root/a/b/encrypted_plain; with no realm the middle part is ".", giving
        // <secrets dir>/./encrypted_plain.
        Path secretsPath = Paths.get(AMHomeDirectoryService.getHomeDirectory().getSecretsDir());
        return secretsPath
                .resolve(realm.map(r -> "realms/" + getRealmPath(r)).orElse("."))
                .resolve(format.name().toLowerCase());
    }

    private static String getRealmPath(String realm) {
        // The root realm keeps its slash so it matches the seeded entry; other realms lose it, so
        // /a and a share one cache entry.
        if (realm.startsWith("/") && realm.length() > 1) {
            realm = realm.substring(1);
        }

        if (realmPaths.containsKey(realm)) {
            return realmPaths.get(realm);
        }

        // The parent is resolved first and recursively, so each level gets its own cached entry.
        // For a/b, parent a resolves through / to root/a, and then this realm becomes root/a/b.
        String[] realmComponents = realm.split("/");

        String parentRealm;
        String[] parentRealmComponents = Arrays.copyOfRange(realmComponents, 0, realmComponents.length - 1);
        if (parentRealmComponents.length == 0) {
            parentRealm = "/";
        } else {
            parentRealm = Arrays.stream(parentRealmComponents).collect(Collectors.joining("/"));
        }
        String parentPath = getRealmPath(parentRealm);

        String realmName = realmComponents[realmComponents.length - 1];
        // Directory names keep at most 20 characters of the last realm component, which can make
        // sibling names collide.
        if (realmName.length() > 20) {
            realmName = realmName.substring(0, 20);
        }
        String fullPath;
        String directoryName = realmName;
        int duplicateCounter = 1;
        // When the path matches any cached path, (1), (2) and so on are appended to the truncated
        // name until the path is new. For example, two sibling realms whose names share their
        // first 20 characters get name and name(1), in the order they are first resolved.
        while (realmPaths.values().contains(fullPath = (parentPath + "/" + directoryName))) {
            directoryName = realmName + "(" + duplicateCounter++ + ")";
        }
        realmPaths.put(realm, fullPath);

        return fullPath;
    }

    static FileSystemSecretStore createRealmFileSystemSecretStore(AnnotatedServiceRegistry serviceRegistry,
            String realmPath, PropertyFormat format) throws RealmLookupException, SMSException, SSOException {
        // The registry lookup uses the cleaned realm, while the directory is built from the raw
        // path through getRealmPath.
        Realm realm = Realms.of(RealmUtils.cleanRealm(realmPath));
        String storeId = getStoreId(format);
        Optional<FileSystemSecretStore> store = serviceRegistry
                .getRealmInstance(FileSystemSecretStore.class, realm, storeId);
        // An existing store with this format's id is returned unchanged, even if its directory
        // differs from the computed one.
        if (store.isPresent()) {
            return store.get();
        }
        FileSystemSecretStore fileSystemSecretStore = SecretsUtils.fileSystemSecretStore(
                storeId,
                SecretsUpgradeUtils.getFileSystemSecretsPath(Optional.of(realmPath), format),
                format
        );
        serviceRegistry.createRealmInstance(realm, storeId, fileSystemSecretStore);
        return serviceRegistry.getRealmInstance(FileSystemSecretStore.class, realm, storeId)
                .orElseThrow(() -> new IllegalStateException("Unable to find HMAC key store " + storeId));
    }

    /**
     * Realm default keystore: id default-keystore, a default key provider and the entrypass entry
     * id.
     */
    static KeyStoreSecretStore createRealmKeyStore(AnnotatedServiceRegistry serviceRegistry,
            String realmPath) throws RealmLookupException, SMSException, SSOException {
        return createRealmKeyStore(DEFAULT_KEYSTORE_ID,
                serviceRegistry,
                realmPath,
                new AMKeyProvider(),
                "entrypass");
    }

    static KeyStoreSecretStore createRealmKeyStore(String keyStoreId,
            AnnotatedServiceRegistry serviceRegistry,
            String realmPath, AMKeyProvider amKeyProvider, String entryId)
            throws RealmLookupException, SMSException, SSOException {
        Realm realm = Realms.of(RealmUtils.cleanRealm(realmPath));
        Optional<KeyStoreSecretStore> store = serviceRegistry
                .getRealmInstance(KeyStoreSecretStore.class, realm, keyStoreId);
        // An existing keystore with this id wins, and the given provider and entry id are then
        // ignored.
        if (store.isPresent()) {
            return store.get();
        }
        serviceRegistry.createRealmInstance(realm, keyStoreId,
                new DefaultKeyStoreSecretStore(amKeyProvider, entryId));
        return serviceRegistry.getRealmInstance(KeyStoreSecretStore.class, realm, keyStoreId)
                .orElseThrow(() -> new IllegalStateException("Unable to find keystore " + keyStoreId));
    }

    static KeyStoreSecretStore getOrCreateGlobalKeyStore(String keyStoreId,
            AnnotatedServiceRegistry serviceRegistry, AMKeyProvider amKeyProvider, String entryId)
            throws SMSException, SSOException, IOException {
        Optional<KeyStoreSecretStore> store = serviceRegistry
                .getGlobalInstance(KeyStoreSecretStore.class, keyStoreId);
        if (store.isPresent()) {
            return store.get();
        }
        // Password secrets are written only when the keystore is new. storepass is always written,
        // but entrypass only for the entrypass entry id, since callers using another entry id,
        // like the SAML2 step, write that password themselves.
        writeDefaultStorePassword(serviceRegistry);
        if (entryId.equals("entrypass")) {
            writeDefaultEntryPassword(serviceRegistry);
        }
        serviceRegistry.createGlobalInstance(keyStoreId,
                new DefaultKeyStoreSecretStore(amKeyProvider, entryId));
        return serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, keyStoreId)
                .orElseThrow(() -> new IllegalStateException("Unable to find keystore " + keyStoreId));
    }

    static KeyStoreSecretStore getOrCreateGlobalKeyStore(AnnotatedServiceRegistry serviceRegistry)
            throws SMSException, SSOException, IOException {
        return getOrCreateGlobalKeyStore(DEFAULT_KEYSTORE_ID, serviceRegistry, new AMKeyProvider(), "entrypass");
    }

    private static void writeDefaultStorePassword(AnnotatedServiceRegistry serviceRegistry)
            throws SSOException, SMSException, IOException {
        // Skipped if any global file system store directory already holds storepass. Otherwise the
        // default ENCRYPTED_PLAIN store directory is found or created, and the default key
        // provider's keystore password is encrypted into it unless the file is already there.
        if (!fileSystemSecretExists(serviceRegistry, "storepass", PropertyFormat.ENCRYPTED_PLAIN)) {
            Path secretsPath = getExisitingOrCreateNewDefaultFileSystemSecretStorePath(serviceRegistry,
                    PropertyFormat.ENCRYPTED_PLAIN);
            if (!secretsPath.resolve("storepass").toFile().exists()) {
                SecretsUtils.writeSecretFile(secretsPath, "storepass",
                        SecretsUtils.encryptSecret(new AMKeyProvider().getKeystorePass()));
            }
        }
    }

    private static void writeDefaultEntryPassword(AnnotatedServiceRegistry serviceRegistry)
            throws SMSException, SSOException, IOException {
        // Same two-level check as storepass, but writes the default key provider's private key
        // password as entrypass.
        if (!fileSystemSecretExists(serviceRegistry, "entrypass", PropertyFormat.ENCRYPTED_PLAIN)) {
            Path secretsPath = getExisitingOrCreateNewDefaultFileSystemSecretStorePath(serviceRegistry,
                    PropertyFormat.ENCRYPTED_PLAIN);
            if (!secretsPath.resolve("entrypass").toFile().exists()) {
                SecretsUtils.writeSecretFile(secretsPath, "entrypass",
                        SecretsUtils.encryptSecret(new AMKeyProvider().getPrivateKeyPass().toCharArray()));
            }
        }
    }

    private static Path getExisitingOrCreateNewDefaultFileSystemSecretStorePath(
            AnnotatedServiceRegistry serviceRegistry, PropertyFormat format)
            throws SSOException, SMSException, IOException {
        // Matches on the default store id for the format, default-encrypted_plain-store for both
        // callers, and takes the first such store's directory.
        Path secretsPath = serviceRegistry.getGlobalInstances(FileSystemSecretStore.class).stream()
                .filter(store -> store.id().equals(getStoreId(format)))
                .map(FileSystemSecretStore::directory)
                .map(Path::of)
                .findFirst().orElse(null);
        if (secretsPath == null) {
            // When no such store exists, one is created as ENCRYPTED_PLAIN and its directory is
            // made on disk, so the secret file can be written into it.
            FileSystemSecretStore fileSystemSecretStore = createGlobalFileSystemSecretStore(serviceRegistry,
                    PropertyFormat.ENCRYPTED_PLAIN);
            secretsPath = Path.of(fileSystemSecretStore.directory());
            Files.createDirectories(secretsPath);
        }
        return secretsPath;
    }

    private static boolean fileSystemSecretExists(AnnotatedServiceRegistry serviceRegistry,
            String secretId, PropertyFormat format) throws SSOException, SMSException {
        // Looks in the directory of every registered global file system store, so a secret file in
        // any of them counts.
        return serviceRegistry.getGlobalInstances(FileSystemSecretStore.class).stream()
                .map(FileSystemSecretStore::directory)
                .map(Path::of)
                .anyMatch(path -> path.resolve(secretId).toFile().exists());
    }

    static FileSystemSecretStore createGlobalFileSystemSecretStore(AnnotatedServiceRegistry serviceRegistry,
            PropertyFormat format) throws SMSException, SSOException {
        String storeId = getStoreId(format);
        // Returns the existing global store with this format's id; otherwise it registers one at
        // <secrets dir>/./<format> and reads it back, without creating the directory.
        Optional<FileSystemSecretStore> store = serviceRegistry
                .getGlobalInstance(FileSystemSecretStore.class, storeId);
        if (store.isPresent()) {
            return store.get();
        }
        FileSystemSecretStore fileSystemSecretStore = SecretsUtils.fileSystemSecretStore(
                storeId,
                getFileSystemSecretsPath(Optional.empty(), format),
                format
        );
        serviceRegistry.createGlobalInstance(storeId, fileSystemSecretStore);
        return serviceRegistry.getGlobalInstance(FileSystemSecretStore.class, storeId)
                .orElseThrow(() -> new IllegalStateException("Unable to find key store " + storeId));
    }

    static String generateSymmetricSecret() {
        // Default size of 64 random bytes, which encode to 88 Base64 characters.
        return generateSymmetricSecret(64);
    }

    static String generateSymmetricSecret(int numBytes) {
        byte[] key = new byte[numBytes];
        // SecureRandom fills every byte, and the result is Base64 encoded so it can be stored as
        // text; 32 bytes give 44 characters.
        new SecureRandom().nextBytes(key);
        return Base64.encode(key);
    }

    private static String getStoreId(PropertyFormat format) {
        // Lowercases the enum name, so ENCRYPTED_BASE64 gives default-encrypted_base64-store.
        return String.format(DEFAULT_STORE_ID, format.name().toLowerCase());
    }
}
