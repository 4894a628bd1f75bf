/*
 * Stand-in for the access-management server's API (not the server itself): 
 * helpers of the secrets configuration: secret ids, purpose mappings, file-system secret stores,
 * secret files, and the encryption of secrets (AES-GCM of the JDK, with a key kept in the home folder as
 * secrets/encryption.key, made on first use).
 */
package org.braledex.openam.secrets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.secrets.config.SecretIdRegistry;
import org.braledex.openam.sm.AnnotatedServiceRegistry;

public final class SecretsUtils {

    private static final int IV_LENGTH = 12;

    private SecretsUtils() {
    }

    /**
     * The secret id the template gives for the identifier (it fills the template's %s).
     */
    public static String secretId(String template, String identifier) {
        return String.format(template, identifier);
    }

    public static PurposeMapping purposeMapping(String secretId, List<String> aliases) {
        return new Mapping(secretId, List.copyOf(aliases));
    }

    public static FileSystemSecretStore fileSystemSecretStore(String id, Path directory, PropertyFormat format) {
        return new FileStore(id, directory.toString(), format);
    }

    /**
     * Writes the secret into the file named by its id in the folder, making the folder if needed.
     */
    public static Path writeSecretFile(Path directory, String secretId, String content) throws IOException {
        Files.createDirectories(directory);
        return Files.writeString(directory.resolve(secretId), content);
    }

    public static String encryptSecret(char[] secret) {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        byte[] plain = new byte[bytes.remaining()];
        bytes.get(plain);
        return encrypt(plain);
    }

    /**
     * Encrypts the Base64 text of the secret.
     */
    public static String encodeAndEncryptSecret(byte[] secret) {
        return encrypt(Base64.getEncoder().encode(secret));
    }

    /**
     * The global key store secret store "default-keystore" that the secrets plugin installs.
     */
    public static KeyStoreSecretStore getDefaultKeyStore(AnnotatedServiceRegistry serviceRegistry)
            throws SMSException, SSOException {
        return serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, "default-keystore")
                .orElseThrow(() -> new SMSException("The default key store secret store is not installed"));
    }

    /**
     * Maps the secret id to the aliases in the key store secret store (global or of the realm it belongs to).
     */
    public static void createKeyStorePurposeMapping(SecretIdRegistry secretIdRegistry, KeyStoreSecretStore store,
            String secretId, List<String> aliases, Optional<Realm> realm, SSOToken token)
            throws SMSException, SSOException {
        if (!secretIdRegistry.isValid(secretId)) {
            throw new SMSException("Unknown secret id " + secretId + realm.map(r -> " in realm " + r).orElse(""));
        }
        store.mappings().add(secretId, purposeMapping(secretId, aliases));
    }

    private static String encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt the secret", e);
        }
    }

    private static synchronized byte[] key() {
        Path file = Paths.get(AMHomeDirectoryService.getHomeDirectory().getSecretsDir(), "encryption.key");
        try {
            if (!Files.exists(file)) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                Files.createDirectories(file.getParent());
                Files.writeString(file, Base64.getEncoder().encodeToString(key));
            }
            return Base64.getDecoder().decode(Files.readString(file).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record Mapping(String secretId, List<String> aliases) implements PurposeMapping {
    }

    private record FileStore(String id, String directory, PropertyFormat format) implements FileSystemSecretStore {
    }
}
