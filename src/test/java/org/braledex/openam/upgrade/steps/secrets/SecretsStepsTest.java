/*
 * Tests the Secrets API upgrade steps, which move key aliases and secret values out of service
 * attributes and schema defaults into secret store mappings and secret files under the home
 * folder's secrets directory. Tests combine a store, a PKCS12 key store from keyStore and service
 * schemas, and then run a step. They check mappings through aliases, secret files on disk, and
 * what was removed from the schema or realm attributes. Realm values are expected in realm stores
 * keyed like realms/~1a and in files under secrets/realms/root/a, while schema defaults go to the
 * global stores. Other tests check the guards: version limits, aliases missing from the key store,
 * and existing secrets or mappings being kept.
 */
package org.braledex.openam.upgrade.steps.secrets;

import static org.braledex.openam.upgrade.StoreFixture.attribute;
import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.schema;
import static org.braledex.openam.upgrade.StoreFixture.schemaXml;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.braledex.openam.upgrade.StoreFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecretsStepsTest {

    /**
     * Store fragment with an empty global default-keystore, for steps that map into an existing
     * key store.
     */
    private static final String DEFAULT_KEYSTORE = "'secretStores': {'global': {'default-keystore': "
            + "{'type': 'KeyStoreSecretStore', 'mappings': {}}}}";
    /**
     * Base64 text of a 16-character ASCII string, used as a schema default so the test can check
     * that it leaves the schema.
     */
    private static final String SECRET = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());

    @TempDir
    Path home;

    /**
     * The home folder's key store, with an AES key under each alias.
     */
    private void keyStore(String... aliases) throws Exception {
        // load(null, null) creates an empty key store, so with no aliases the written file holds
        // no entries.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        for (String alias : aliases) {
            keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                    new KeyStore.PasswordProtection("keypass".toCharArray()));
        }
        // The key store and both password files go in the home's secrets folder; createDirectories
        // does nothing if the folder already exists.
        Path secrets = Files.createDirectories(home.resolve("secrets"));
        try (OutputStream out = Files.newOutputStream(secrets.resolve("keystore.p12"))) {
            keyStore.store(out, "storepass".toCharArray());
        }
        // The passwords are written as plain files beside the key store; the auth trees test
        // expects the copied store password not to appear as this plain text.
        Files.writeString(secrets.resolve(".storepass"), "storepass");
        Files.writeString(secrets.resolve(".keypass"), "keypass");
    }

    /**
     * Scans one store's mappings for the entry whose secretId matches and returns its aliases.
     * Iterating a Jackson object visits its values, and a missing store or mapping gives an empty
     * set, so Set.of() means nothing is mapped.
     */
    private static Set<String> aliases(String store, String secretId) {
        JsonNode mappings = config().at("/secretStores/" + store + "/mappings");
        for (JsonNode mapping : mappings) {
            // path and asText give an empty string for a mapping without secretId, so such an
            // entry never matches.
            if (secretId.equals(mapping.path("secretId").asText())) {
                return values(mapping.path("aliases"));
            }
        }
        return Set.of();
    }

    @Test
    void secretsApiDefaultsInstallsThePluginAndTheDefaultKeyStore() throws Exception {
        // A 6.0.0 store with no SecretsPlugin and no secret stores.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}}");

        upgraded(SecretsApiDefaultsStep.class);

        // The plugin list becomes exactly SecretsPlugin. keyEntryPassword holds a secret name,
        // entrypass, not a password; the auth trees test expects a file of that name under
        // encrypted_plain.
        assertEquals(Set.of("SecretsPlugin"), values(config().path("plugins")));
        JsonNode keyStore = config().at("/secretStores/global/default-keystore");
        assertEquals("KeyStoreSecretStore", keyStore.path("type").asText());
        assertEquals("entrypass", keyStore.path("keyEntryPassword").asText());
        assertTrue(keyStore.path("file").asText().endsWith("keystore.p12"));
    }

    @Test
    void authTreesMapsTheTransientStateAliasInANewGlobalKeyStore() throws Exception {
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        // The key store is empty, yet the transient state mapping is still expected, so this step
        // does not check that its alias exists.
        keyStore();

        upgraded(AuthTreesSecretsApiStep.class);

        assertEquals(Set.of("directenctest"),
                aliases("global/default-keystore", "am.authn.trees.transientstate.encryption"));
        // The store password must be copied under encrypted_plain, but not as plain text.
        assertNotEquals("storepass", Files.readString(home.resolve("secrets/encrypted_plain/storepass")));
        assertTrue(Files.exists(home.resolve("secrets/encrypted_plain/entrypass")));
        // The encrypted_plain folder is served by a file system secret store named after that
        // folder.
        assertEquals("FileSystemSecretStore",
                config().at("/secretStores/global/default-encrypted_plain-store/type").asText());
    }

    @Test
    void oauth2MovesKeysToSecretFilesAndAliasesToMappings() throws Exception {
        // Realm /a names its own key pair, which should end up mapped in that realm's key store.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'realms': ['/a'], " + DEFAULT_KEYSTORE
                + ", 'services': {'OAuth2Provider': {'realms': {'/a': {'attributes': "
                + "{'braledex-oauth2-provider-keypair-name': ['rsajwtsigningkey']}, 'subConfigs': {}}}}}}");
        // Every alias the step maps is present here, unlike in the missing-alias test.
        keyStore("test", "es256test", "rsajwtsigningkey");
        // Values of the form algorithm|alias are split: ES256|es256test is expected to map
        // es256test under a secret id ending in the algorithm,
        // am.services.oauth2.oidc.signing.ES256.
        schema("OAuth2Provider", "<Global>" + attribute("idTokenAuthenticitySecret", SECRET)
                + attribute("agentIdTokenSigningKeyAlias", "test") + "</Global><Organization>"
                + attribute("tokenSigningHmacSharedSecret") + attribute("tokenSigningECDSAKeyAlias", "ES256|es256test")
                + attribute("tokenEncryptionSigningKeyAlias", "RSA-OAEP-256|rsajwtsigningkey")
                + attribute("tokenEncryptionKeyAlias") + "</Organization>");

        upgraded(OAuth2SecretsApiStep.class);

        assertEquals(Set.of("test"),
                aliases("global/default-keystore", "am.global.services.oauth2.oidc.agent.idtoken.signing"));
        assertEquals(Set.of("es256test"), aliases("global/default-keystore", "am.services.oauth2.oidc.signing.ES256"));
        assertEquals(Set.of("rsajwtsigningkey"),
                aliases("global/default-keystore", "am.services.oauth2.remote.consent.response.decryption"));
        // The realm's key pair name is mapped in realm /a's default-keystore, not in the global
        // one.
        assertEquals(Set.of("rsajwtsigningkey"),
                aliases("realms/~1a/default-keystore", "am.services.oauth2.stateless.signing.RSA"));
        // Secret values become files: the global Base64 default under encrypted_hmac_key, and
        // realm /a's value under secrets/realms/root/a.
        assertTrue(Files.exists(home.resolve("secrets/encrypted_hmac_key/am.services.oauth2.jwt.authenticity.signing")));
        assertTrue(Files.exists(home.resolve(
                "secrets/realms/root/a/encrypted_base64/am.services.oauth2.stateless.token.encryption")));
        // The secret default is gone from the schema, and the realm attributes are emptied.
        assertFalse(schemaXml("OAuth2Provider").contains(SECRET));
        assertTrue(config().at("/services/OAuth2Provider/realms/~1a/attributes").isEmpty());
    }

    @Test
    void sessionServiceMapsItsDefaultAliasesInTheGlobalKeyStore() throws Exception {
        // First pass: only schema defaults, in a 6.5.0 store.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        keyStore("test");
        schema("iPlanetAMSessionService", "<Global>"
                + attribute("openam-session-stateless-signing-rsa-certificate-alias", "test")
                + attribute("openam-session-stateless-encryption-rsa-certificate-alias") + "</Global>");

        upgraded(SessionServiceSecretsApiStep.class);

        assertEquals(Set.of("test"), aliases("global/default-keystore", "am.global.services.session.clientbased.signing"));
        // The encryption alias has no default value, so no mapping is created.
        assertEquals(Set.of(), aliases("global/default-keystore", "am.global.services.session.clientbased.encryption"));
        assertFalse(schemaXml("iPlanetAMSessionService").contains("certificate-alias"));

        // Second pass replaces both store and key store; at 7.0.0 this step still applies, and a
        // global attribute value stands in for the schema default.
        store(home, "{'properties': {'com.iplanet.am.version': '7.0.0'}, 'services': {'iPlanetAMSessionService': "
                + "{'global': {'attributes': {'openam-session-stateless-signing-rsa-certificate-alias': ['custom']}}}}}");
        keyStore("custom");
        schema("iPlanetAMSessionService", "<Global>"
                + attribute("openam-session-stateless-signing-rsa-certificate-alias", "test") + "</Global>");

        upgraded(SessionServiceSecretsApiStep.class);

        // custom from the global attributes wins over the schema default test, and the attribute
        // is then removed.
        assertEquals(Set.of("custom"), aliases("global/default-keystore", "am.global.services.session.clientbased.signing"));
        assertTrue(config().at("/services/iPlanetAMSessionService/global/attributes").isEmpty());
    }

    @Test
    void remoteConsentMapsDefaultAliasesGloballyAndRealmAliasesInTheRealm() throws Exception {
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'realms': ['/a'], 'services': "
                + "{'RemoteConsentService': {'realms': {'/a': {'attributes': {'signingKeyAlias': ['realmkey']}}}}}}");
        // The key store is empty, yet all three aliases are expected to be mapped.
        keyStore();
        schema("RemoteConsentService", "<Organization>" + attribute("signingKeyAlias", "rsajwtsigningkey")
                + attribute("encryptionKeyAlias", "selfserviceenctest") + "</Organization>");

        upgraded(RemoteConsentServiceSecretsApiStep.class);

        assertEquals(Set.of("rsajwtsigningkey"),
                aliases("global/default-keystore", "am.services.oauth2.remote.consent.response.signing.RSA"));
        assertEquals(Set.of("selfserviceenctest"),
                aliases("global/default-keystore", "am.services.oauth2.remote.consent.request.encryption"));
        // The realm's own signing alias goes to the realm key store, while schema defaults go to
        // the global one.
        assertEquals(Set.of("realmkey"),
                aliases("realms/~1a/default-keystore", "am.services.oauth2.remote.consent.response.signing.RSA"));
        assertFalse(config().at("/services/RemoteConsentService/realms/~1a/attributes").has("signingKeyAlias"));
        assertFalse(schemaXml("RemoteConsentService").contains("KeyAlias"));
    }

    @Test
    void propertyFormatsAreAddedToTheSecretStoreSchemas() throws Exception {
        store(home, "{}");
        // One format attribute with PLAIN and BASE64 choices, placed in both the Global and
        // Organization instance schemas.
        String instance = "<SubSchema name=\"instance\"><AttributeSchema name=\"format\" type=\"single_choice\">"
                + "<ChoiceValues><ChoiceValue>PLAIN</ChoiceValue><ChoiceValue>BASE64</ChoiceValue></ChoiceValues>"
                + "</AttributeSchema></SubSchema>";
        schema("FileSystemSecretStore", "<Global>" + instance + "</Global><Organization>" + instance
                + "</Organization>");
        schema("EnvironmentAndSystemPropertySecretStore", "<Global><AttributeSchema name=\"format\">"
                + "<ChoiceValues><ChoiceValue>PLAIN</ChoiceValue></ChoiceValues></AttributeSchema></Global>");

        upgraded(UpgradeSecretPropertyFormatStep.class);

        String fileSystem = schemaXml("FileSystemSecretStore");
        // Counting by split: text holding the marker twice splits into three parts, so length - 1
        // gives 2. This holds because each marker is followed by more XML, and String.split drops
        // only trailing empty parts.
        assertEquals(2, fileSystem.split("i18nKey=\"format.ENCRYPTED_HMAC_KEY\">ENCRYPTED_HMAC_KEY<").length - 1);
        // BASE64 still appears once per schema, so existing choices are not duplicated.
        assertEquals(2, fileSystem.split(">BASE64<").length - 1);
        // The environment store schema, which offered only PLAIN, gains ENCRYPTED_BASE64.
        assertTrue(schemaXml("EnvironmentAndSystemPropertySecretStore").contains(">ENCRYPTED_BASE64<"));
        assertFalse(initialized(UpgradeSecretPropertyFormatStep.class).isApplicable());
    }

    @Test
    void persistentCookieEncryptionMapsTheDefaultAndRealmAliases() throws Exception {
        // No key store file is written in this test, yet both aliases are expected to be mapped.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'realms': ['/a'], " + DEFAULT_KEYSTORE
                + ", 'services': {'iPlanetAMAuthService': {'realms': {'/a': {'attributes': "
                + "{'iplanet-am-auth-key-alias': ['realmkey']}}}}}}");
        schema("iPlanetAMAuthService", "<Organization>" + attribute("iplanet-am-auth-key-alias", "test")
                + "</Organization>");

        upgraded(PersistentCookieEncryptionSecretsApiStep.class);

        String secretId = "am.default.authentication.modules.persistentcookie.encryption";
        assertEquals(Set.of("test"), aliases("global/default-keystore", secretId));
        assertEquals(Set.of("realmkey"), aliases("realms/~1a/default-keystore", secretId));
    }

    @Test
    void persistentCookieSigningWritesTheKeysToSecretFiles() throws Exception {
        // pc1 is a persistent cookie subconfig in realm /a with its own HMAC key; the schema holds
        // the default key.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'realms': ['/a'], 'services': "
                + "{'iPlanetAMAuthPersistentCookieService': {'realms': {'/a': {'attributes': {}, 'subConfigs': "
                + "{'pc1': {'id': 'pc1', 'attributes': {'openam-auth-persistent-cookie-hmac-key': ['pc1key']}}}}}}}}");
        schema("iPlanetAMAuthPersistentCookieService", "<Organization>"
                + attribute("openam-auth-persistent-cookie-hmac-key", "defaultkey") + "</Organization>");

        upgraded(PersistentCookieSigningSecretsApiStep.class);

        assertTrue(Files.exists(home.resolve(
                "secrets/encrypted_hmac_key/am.default.authentication.modules.persistentcookie.signing")));
        // The subconfig name is part of the secret id: pc1 gives
        // am.authentication.modules.persistentcookie.pc1.signing.
        Path realmSecret = home.resolve(
                "secrets/realms/root/a/encrypted_hmac_key/am.authentication.modules.persistentcookie.pc1.signing");
        // The key is stored, but not as its plain text.
        assertNotEquals("pc1key", Files.readString(realmSecret));
        assertEquals("FileSystemSecretStore",
                config().at("/secretStores/realms/~1a/default-encrypted_hmac_key-store/type").asText());
        // pc1 loses the key attribute once the key is in a file.
        assertTrue(config().at("/services/iPlanetAMAuthPersistentCookieService/realms/~1a/subConfigs/pc1/attributes")
                .isEmpty());
    }

    @Test
    void anInstalledPluginIsStartedNotInstalledAgain() throws Exception {
        // Plugin installed and a default key store present: nothing to do.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'plugins': ['SecretsPlugin'], "
                + DEFAULT_KEYSTORE + "}");
        assertFalse(initialized(SecretsApiDefaultsStep.class).isApplicable());

        // Plugin installed but no default key store: initialization fails.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'plugins': ['SecretsPlugin']}");
        assertThrows(UpgradeException.class, () -> initialized(SecretsApiDefaultsStep.class));
    }

    @Test
    void aliasesAbsentFromTheKeyStoreAreNotMapped() throws Exception {
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, " + DEFAULT_KEYSTORE + "}");
        keyStore("test");
        // Every alias named here, missing and gone, is absent from a key store that holds only
        // test, and the secret attributes have no values.
        schema("OAuth2Provider", "<Global>" + attribute("idTokenAuthenticitySecret")
                + attribute("agentIdTokenSigningKeyAlias", "missing") + "</Global><Organization>"
                + attribute("tokenSigningHmacSharedSecret") + attribute("tokenSigningECDSAKeyAlias", "ES256|gone")
                + attribute("tokenEncryptionSigningKeyAlias") + attribute("tokenEncryptionKeyAlias", "gone")
                + "</Organization>");

        // With nothing to map the step does not apply, and initialization leaves the schema
        // unchanged.
        assertFalse(initialized(OAuth2SecretsApiStep.class).isApplicable());
        assertTrue(schemaXml("OAuth2Provider").contains("missing"));
    }

    @Test
    void existingSecretsAndMappingsAreKept() throws Exception {
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        keyStore();
        // An existing storepass secret file must survive the auth trees step.
        Files.createDirectories(home.resolve("secrets/encrypted_plain"));
        Files.writeString(home.resolve("secrets/encrypted_plain/storepass"), "kept");

        upgraded(AuthTreesSecretsApiStep.class);

        assertEquals("kept", Files.readString(home.resolve("secrets/encrypted_plain/storepass")));
        // The missing entrypass secret is still created.
        assertTrue(Files.exists(home.resolve("secrets/encrypted_plain/entrypass")));

        // The global key store already maps the encryption secret id to old, and realm /a has a
        // key store with no mappings.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'realms': ['/a'], 'secretStores': {"
                + "'global': {'default-keystore': {'type': 'KeyStoreSecretStore', 'mappings': {'m': {'secretId': "
                + "'am.default.authentication.modules.persistentcookie.encryption', 'aliases': ['old']}}}}, "
                + "'realms': {'/a': {'default-keystore': {'type': 'KeyStoreSecretStore', 'mappings': {}}}}}, "
                + "'services': {'iPlanetAMAuthService': {'realms': {'/a': {'attributes': "
                + "{'iplanet-am-auth-key-alias': ['realmkey']}}}}}}");
        schema("iPlanetAMAuthService", "<Organization>" + attribute("iplanet-am-auth-key-alias", "test")
                + "</Organization>");

        upgraded(PersistentCookieEncryptionSecretsApiStep.class);

        String secretId = "am.default.authentication.modules.persistentcookie.encryption";
        // The existing global mapping is kept and no second one is added, while the empty realm
        // store gains realmkey.
        assertEquals(Set.of("old"), aliases("global/default-keystore", secretId));
        assertEquals(1, config().at("/secretStores/global/default-keystore/mappings").size());
        assertEquals(Set.of("realmkey"), aliases("realms/~1a/default-keystore", secretId));
        // Once these mappings exist the step no longer applies.
        assertFalse(initialized(PersistentCookieEncryptionSecretsApiStep.class).isApplicable());
    }

    /**
     * A SAML2 entity in the store: hosted or remote, with one IDP or SP role holding these key descriptors and
     * these configuration attributes.
     */
    private static String entity(String id, boolean hosted, String role, String keyDescriptors, String attributes) {
        // keyDescriptors and attributes are spliced in as raw JSON, so empty strings give no
        // descriptors or no attributes; role picks both the SSODescriptor and SSOConfig keys.
        return "'" + id + "': {'hosted': " + hosted + ", 'descriptor': {'" + role + "SSODescriptor': "
                + "{'keyDescriptors': [" + keyDescriptors + "]}}, 'config': {'" + role + "SSOConfig': {" + attributes
                + "}}}";
    }

    /**
     * path never returns null, so a missing entity or role gives a missing node that the
     * assertions can still query.
     */
    private static JsonNode roleConfig(String realm, String id, String role) {
        return config().path("saml2Entities").path(realm).path(id).path("config").path(role + "SSOConfig");
    }

    @Test
    void saml2SecretsApiMapsMetadataSigningAliasesAndCreatesTheClientStorageKey() throws Exception {
        // Realm /a sets a signing key password and realm /b does not; the schema default alias is
        // test, with no password.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'realms': ['/a', '/b'], 'services': "
                + "{'sunFAMSAML2Configuration': {'realms': {'/a': {'attributes': {'metadataSigningKey': ['es256test'], "
                + "'metadataSigningKeyPass': ['changeit']}}, '/b': {'attributes': {'metadataSigningKey': ['bkey']}}}}}}");
        keyStore("test", "es256test", "bkey");
        schema("sunFAMSAML2Configuration", "<Organization>" + attribute("metadataSigningKey", "test")
                + attribute("metadataSigningKeyPass") + "</Organization>");

        upgraded(Saml2SecretsApiStep.class);

        String secretId = "am.services.saml2.metadata.signing.RSA";
        assertEquals(Set.of("test"), aliases("global/default-keystore", secretId));
        // A password gives the realm its own saml2-metadata-signing-keystore, whose
        // keyEntryPassword names the secret file checked below.
        assertEquals(Set.of("es256test"), aliases("realms/~1a/saml2-metadata-signing-keystore", secretId));
        assertEquals("saml2.keystore.entrypass",
                config().at("/secretStores/realms/~1a/saml2-metadata-signing-keystore/keyEntryPassword").asText());
        // The password is stored, but not as plain text.
        assertNotEquals("changeit",
                Files.readString(home.resolve("secrets/realms/root/a/encrypted_plain/saml2.keystore.entrypass")));
        // Without a password, /b's alias goes into the realm's default-keystore.
        assertEquals(Set.of("bkey"), aliases("realms/~1b/default-keystore", secretId));
        // The client storage encryption key is created when it is absent.
        assertTrue(Files.exists(home.resolve(
                "secrets/encrypted_base64/am.global.services.saml2.client.storage.jwt.encryption")));
    }

    @Test
    void saml2SecretsApiKeepsAGlobalPasswordInItsOwnKeyStoreAndAnExistingClientStorageKey() throws Exception {
        // 7.0.0 is past this step's version.
        store(home, "{'properties': {'com.iplanet.am.version': '7.0.0'}, 'services': {'sunFAMSAML2Configuration': {}}}");
        assertFalse(initialized(Saml2SecretsApiStep.class).isApplicable());

        // The SAML2 service has no realms here, so the password comes only from the schema
        // default.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'services': {'sunFAMSAML2Configuration': {}}}");
        keyStore("test");
        schema("sunFAMSAML2Configuration", "<Organization>" + attribute("metadataSigningKey", "test")
                + attribute("metadataSigningKeyPass", "secret") + "</Organization>");
        Path clientKey = Files.createDirectories(home.resolve("secrets/encrypted_base64"))
                .resolve("am.global.services.saml2.client.storage.jwt.encryption");
        Files.writeString(clientKey, "kept");

        upgraded(Saml2SecretsApiStep.class);

        // With a global password, the default alias is mapped in a dedicated global key store
        // instead of default-keystore.
        assertEquals(Set.of("test"), aliases("global/saml2-metadata-signing-keystore",
                "am.services.saml2.metadata.signing.RSA"));
        assertEquals(Set.of(), aliases("global/default-keystore", "am.services.saml2.metadata.signing.RSA"));
        assertNotEquals("secret", Files.readString(home.resolve("secrets/encrypted_plain/saml2.keystore.entrypass")));
        // An existing client storage key file is left as it was.
        assertEquals("kept", Files.readString(clientKey));
    }

    @Test
    void saml2EntitySecretsMoveTheHostedRolesAliasesToOneSecretIdentifier() throws Exception {
        // One signing and one encryption key descriptor; the encryption one lists the methods
        // expected to become encryptionAlgorithms.
        String keys = "{'use': 'signing'}, {'use': 'encryption', 'encryptionMethods': ['aes128-cbc', 'rsa-oaep']}";
        String aliases = "'signingCertAlias': ['test'], 'encryptionCertAlias': ['enc'], 'cacheDuration': ['60']";
        // Two hosted entities, an IDP and an SP without descriptors, plus a remote SP with the
        // same descriptors and aliases.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'saml2Entities': {'/': {"
                + entity("idp", true, "IDP", keys, aliases) + ", " + entity("sp", true, "SP", "", aliases) + ", "
                + entity("remote", false, "SP", keys, aliases) + "}}}");

        Saml2EntitySecretsStep step = upgraded(Saml2EntitySecretsStep.class);

        JsonNode idp = roleConfig("/", "idp", "IDP");
        // The identifier is read from the result rather than predicted, and is reused to build the
        // expected secret ids.
        String identifier = idp.path("secretIdIdentifier").path(0).asText();
        assertTrue(idp.has("cacheDuration"));
        assertFalse(idp.has("signingCertAlias") || idp.has("encryptionCertAlias"));
        assertEquals(Set.of("aes128-cbc", "rsa-oaep"), values(idp.path("encryptionAlgorithms")));
        // Both hosted roles are expected to share one identifier.
        assertEquals(identifier, roleConfig("/", "sp", "SP").path("secretIdIdentifier").path(0).asText());
        // Hosted key descriptors are removed once their aliases are mapped.
        assertTrue(config().at("/saml2Entities/~1/idp/descriptor/IDPSSODescriptor/keyDescriptors").isEmpty());
        String secretId = "am.applications.federation.entity.providers.saml2." + identifier;
        // Worked example: the secret id prefix plus the identifier, with .signing mapped to test
        // and .encryption to enc, in the root realm's default key store.
        assertEquals(Set.of("test"), aliases("realms/~1/default-keystore", secretId + ".signing"));
        assertEquals(Set.of("enc"), aliases("realms/~1/default-keystore", secretId + ".encryption"));
        // The remote entity keeps its aliases and both descriptors.
        assertEquals(Set.of("test"), values(roleConfig("/", "remote", "SP").path("signingCertAlias")));
        assertEquals(2, config().at("/saml2Entities/~1/remote/descriptor/SPSSODescriptor/keyDescriptors").size());
        // The count covers the two hosted roles only.
        assertTrue(step.getShortReport("").contains("(2 entity roles)"));
        assertTrue(step.getDetailedReport("\n").contains(identifier + " in realm /"));
    }

    @Test
    void saml2EntitySecretsHandleSubRealmPasswordsEntitiesWithoutAliasesOtherRolesRemoteOnlyAndNewerStores()
            throws Exception {
        // plain's IDP role has a blank alias and also an AuthnAuthority role with its own
        // descriptor and alias; sub, in realm /a, sets a signing key password.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'realms': ['/a'], 'saml2Entities': {'/': {"
                + "'plain': {'hosted': true, 'descriptor': {'IDPSSODescriptor': {'keyDescriptors': [{'use': "
                + "'signing'}]}, 'AuthnAuthorityDescriptor': {'keyDescriptors': [{'use': 'signing'}]}}, 'config': "
                + "{'IDPSSOConfig': {'signingCertAlias': [' ']}, 'AuthnAuthorityConfig': {'signingCertAlias': "
                + "['test']}}}}, '/a': {"
                + entity("sub", true, "SP", "", "'signingCertAlias': ['test'], 'signingCertKeyPass': ['changeit'], "
                + "'encryptionCertAlias': ['enc']")
                + "}}}");

        upgraded(Saml2EntitySecretsStep.class);

        JsonNode plain = roleConfig("/", "plain", "IDP");
        // A blank alias gets no identifier, but the alias attribute is still removed and an empty
        // encryptionAlgorithms list is added.
        assertFalse(plain.has("secretIdIdentifier"));
        assertFalse(plain.has("signingCertAlias"));
        assertTrue(plain.has("encryptionAlgorithms") && plain.path("encryptionAlgorithms").isEmpty());
        assertTrue(config().at("/saml2Entities/~1/plain/descriptor/IDPSSODescriptor/keyDescriptors").isEmpty());
        // The AuthnAuthority role is untouched: its descriptor and alias remain.
        assertEquals(1, config().at("/saml2Entities/~1/plain/descriptor/AuthnAuthorityDescriptor/keyDescriptors")
                .size());
        assertEquals(Set.of("test"), values(config().at("/saml2Entities/~1/plain/config/AuthnAuthorityConfig")
                .path("signingCertAlias")));
        String identifier = roleConfig("/a", "sub", "SP").path("secretIdIdentifier").path(0).asText();
        // A signing key password gives the entity its own key store, named
        // saml2-<identifier>-signing-keystore, in its realm; encryption still uses the realm's
        // default key store.
        String keyStore = "realms/~1a/saml2-" + identifier + "-signing-keystore";
        String secretId = "am.applications.federation.entity.providers.saml2." + identifier;
        assertEquals(Set.of("test"), aliases(keyStore, secretId + ".signing"));
        assertEquals(Set.of("enc"), aliases("realms/~1a/default-keystore", secretId + ".encryption"));
        // The password's secret name also embeds the identifier, and the file under the realm's
        // encrypted_plain folder does not hold the plain text.
        String passwordLabel = "saml2." + identifier + ".signing.keystore.entrypass";
        assertEquals(passwordLabel, config().at("/secretStores/" + keyStore + "/keyEntryPassword").asText());
        assertNotEquals("changeit",
                Files.readString(home.resolve("secrets/realms/root/a/encrypted_plain/" + passwordLabel)));

        // Only remote entities, so there is nothing to migrate.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'saml2Entities': {'/': {"
                + entity("remote", false, "SP", "", "'signingCertAlias': ['test']") + "}}}");
        assertFalse(initialized(Saml2EntitySecretsStep.class).isApplicable());

        // A hosted entity in a 7.0.0 store is skipped as well.
        store(home, "{'properties': {'com.iplanet.am.version': '7.0.0'}, 'saml2Entities': {'/': {"
                + entity("hosted", true, "SP", "", "'signingCertAlias': ['test']") + "}}}");
        assertFalse(initialized(Saml2EntitySecretsStep.class).isApplicable());
    }
}
