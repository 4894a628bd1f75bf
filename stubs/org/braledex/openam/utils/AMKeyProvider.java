/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the server's key store: the JDK key store secrets/keystore.p12 (PKCS12) in the home folder, opened
 * with the password in secrets/.storepass; its entries' password lies in secrets/.keypass, or in the file
 * given.
 */
package org.braledex.openam.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;

public class AMKeyProvider {

    private final String privateKeyPassFile;

    public AMKeyProvider() {
        this(null);
    }

    public AMKeyProvider(String privateKeyPassFile) {
        this.privateKeyPassFile = privateKeyPassFile;
    }

    public String getKeystoreFilePath() {
        return secretsFile("keystore.p12").toString();
    }

    public String getKeystoreType() {
        return "PKCS12";
    }

    public char[] getKeystorePass() {
        return read(secretsFile(".storepass")).toCharArray();
    }

    public String getPrivateKeyPass() {
        return read(privateKeyPassFile == null ? secretsFile(".keypass") : Paths.get(privateKeyPassFile));
    }

    public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(getKeystoreType());
        try (InputStream in = Files.newInputStream(Paths.get(getKeystoreFilePath()))) {
            keyStore.load(in, getKeystorePass());
        }
        return keyStore;
    }

    private static Path secretsFile(String name) {
        return Paths.get(AMHomeDirectoryService.getHomeDirectory().getSecretsDir(), name);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
