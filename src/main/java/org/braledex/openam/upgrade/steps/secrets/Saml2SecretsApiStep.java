/*
 * Moves SAML2 metadata signing key settings into secrets API stores when upgrading from a version
 * below AM_7. initialize reads the global alias and password from the SAML2 service's organization
 * schema, and each realm's own alias and password, into fields. It then marks the step applicable
 * and fixes the global encrypted Base64 secrets directory, and perform consumes all of these, so
 * initialize must run first. For the global key and for each realm, a blank password leads only to
 * a purpose mapping in a default keystore. A set password is first written to a file system store
 * and backs a separate keystore. perform also creates a random JWT encryption secret for SAML2
 * client storage when its file is absent.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.UpgradeUtils;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step that migrates the SAML2 metadata signing key to the secrets API.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep"
)
public class Saml2SecretsApiStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(Saml2SecretsApiStep.class);

    /**
     * Placeholders in the detailed report text, which getDetailedReport swaps for the secrets
     * directory and the JWT encryption secret's file name.
     */
    private static final String SECRET_PATH = "%SECRET_PATH%";
    private static final String SECRET_FILE = "%SECRET_FILE%";

    /**
     * Secret purpose that every migrated alias is mapped to, globally and per realm.
     */
    private static final String SAML_2_METADATA_SIGNING = "am.services.saml2.metadata.signing.RSA";
    private static final String METADATA_SIGNING_KEY_ALIAS = "metadataSigningKey";
    private static final String METADATA_SIGNING_KEY_PASS = "metadataSigningKeyPass";
    /**
     * Secret id under which a non-blank metadata signing password is written; it is also passed as
     * the entry id to the keystores built around that password file.
     */
    private static final String SAML2_ENTRYPASS = "saml2.keystore.entrypass";

    private final AnnotatedServiceRegistry serviceRegistry;
    /**
     * Maps a realm name to its alias and password. initialize fills it only for realms whose own
     * SAML2 configuration has a non-null alias, and being a HashMap, the realms are migrated in no
     * fixed order.
     */
    private final Map<String, Saml2ServiceConfig> metadataSigningKeys = new HashMap<>();

    /**
     * Stays false unless initialize finds the current version below AM_7.
     */
    private boolean isApplicable = false;
    /**
     * Set only by initialize when the step applies; empty when the global alias is blank.
     */
    private Optional<Saml2ServiceConfig> globalMetadataSigningKey;
    /**
     * Global ENCRYPTED_BASE64 secrets directory, set together with isApplicable; perform uses it
     * for the JWT encryption file and getDetailedReport puts it in the report.
     */
    private Path secretsPath;

    @Inject
    public Saml2SecretsApiStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory,
            AnnotatedServiceRegistry serviceRegistry) {
        super(adminTokenAction, factory);
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public boolean isApplicable() {
        return isApplicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // Settings are gathered only when the current version is below AM_7; otherwise every
            // field keeps its initial value and the step reports itself inapplicable.
            if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, false)) {
                globalMetadataSigningKey = getGlobalDefaultMetadataSigningKey();
                for (String realm : getRealmNames()) {
                    // Adds an entry to metadataSigningKeys for each realm that has its own alias;
                    // the call returns nothing.
                    getMetaDataSigningKeysForRealm(realm);
                }
                isApplicable = true;
                // Resolves to <secrets dir>/./encrypted_base64, the global directory where the JWT
                // encryption secret file is checked for and written.
                secretsPath = SecretsUpgradeUtils.getFileSystemSecretsPath(
                        Optional.empty(), PropertyFormat.ENCRYPTED_BASE64);
            }
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to check if SAML2 secrets need to be migrated", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            // With a blank global password only a mapping in the global default keystore is added;
            // a non-blank password is first stored as a secret so a dedicated keystore can read
            // it.
            if (globalMetadataSigningKey.isPresent()) {
                Saml2ServiceConfig saml2ServiceConfig = globalMetadataSigningKey.get();
                if (StringUtils.isBlank(saml2ServiceConfig.password)) {
                    migrateGlobalMetadataSigningToDefaultKeyStore(saml2ServiceConfig);
                } else {
                    migrateGlobalMetadataSigningToCustomKeyStore(saml2ServiceConfig);
                }
            }
            // generate new encryption key
            File jwtEncryptionSecret = new File(secretsPath
                    + File.separator
                    + "am.global.services.saml2.client.storage.jwt.encryption");
            // The existence check keeps reruns from overwriting an existing secret; the file name
            // matches the one given to writeSecretFile below and SECRET_FILE in the report.
            if (!jwtEncryptionSecret.exists()) {
                UpgradeProgress.reportStart("upgrade.saml2.encryption.key.default.enc.start");
                logger.debug("Storing default encryption key in global encrypted key file system secret store");
                // Registers the global store whose directory equals secretsPath, since both come
                // from getFileSystemSecretsPath with ENCRYPTED_BASE64 and no realm.
                SecretsUpgradeUtils.createGlobalFileSystemSecretStore(serviceRegistry, PropertyFormat.ENCRYPTED_BASE64);
                // 32 random bytes, Base64 encoded to a 44 character string, which is then
                // encrypted before being written.
                String secret = SecretsUpgradeUtils.generateSymmetricSecret(32);
                SecretsUtils.writeSecretFile(secretsPath, "am.global.services.saml2.client.storage.jwt.encryption",
                        SecretsUtils.encryptSecret(secret.toCharArray()));
                UpgradeProgress.reportEnd("upgrade.success");
            }
            // Each realm follows the same blank or non-blank password split as the global key,
            // using realm-scoped stores.
            for (Map.Entry<String, Saml2ServiceConfig> entry : metadataSigningKeys.entrySet()) {
                String realm = entry.getKey();
                UpgradeProgress.reportStart("upgrade.realm.secret.saml2.metadata.signing.key.start", realm);
                Saml2ServiceConfig serviceConfig = entry.getValue();
                if (StringUtils.isBlank(serviceConfig.password)) {
                    migrateMetadataSigningAliasToDefaultKeyStore(realm, serviceConfig);
                } else {
                    migrateMetadataSigningPasswordToFileSystemKeyStore(realm, serviceConfig);
                }
                UpgradeProgress.reportEnd("upgrade.success");
            }
        } catch (SMSException | SSOException | IOException | RealmLookupException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to upgrade SAML2 to secrets API.", e);
        }
    }

    /**
     * Writes the global password as saml2.keystore.entrypass in the global ENCRYPTED_PLAIN file
     * store. It then builds the global saml2-metadata-signing-keystore from a key provider given
     * that file's path and maps the alias to the signing purpose. If that keystore is already
     * registered it is reused as is, and only the mapping is added.
     */
    private void migrateGlobalMetadataSigningToCustomKeyStore(Saml2ServiceConfig saml2ServiceConfig)
            throws IOException, SSOException, SMSException {
        //store metadata signing key password to global default file system secret store
        logger.debug("Retrieving the global file system secret store");
        FileSystemSecretStore fileSystemSecretStore =
                SecretsUpgradeUtils.createGlobalFileSystemSecretStore(serviceRegistry, PropertyFormat.ENCRYPTED_PLAIN);
        logger.debug("Adding secret mapping to custom global keystore secret store for SAML2 service meta data "
                + "signing");
        Path secretFile = SecretsUtils.writeSecretFile(Paths.get(fileSystemSecretStore.directory()),
                SAML2_ENTRYPASS, SecretsUtils.encryptSecret(saml2ServiceConfig.password.toCharArray()));
        // create global custom keystore
        logger.debug("Retrieving the global custom keystore secret store");
        AMKeyProvider amKeyProvider = new AMKeyProvider(secretFile.toString());
        // Because the entry id is not entrypass, creating this keystore writes only the default
        // storepass secret, not the default entrypass.
        KeyStoreSecretStore keyStoreSecretStore = SecretsUpgradeUtils.getOrCreateGlobalKeyStore(
                "saml2-metadata-signing-keystore",
                serviceRegistry,
                amKeyProvider,
                SAML2_ENTRYPASS);
        // migrate saml 2
        logger.debug("Adding secret mapping to the new global keystore for SAML2 service meta data signing");
        keyStoreSecretStore.mappings().add(SAML_2_METADATA_SIGNING, SecretsUtils.purposeMapping(SAML_2_METADATA_SIGNING,
                Collections.singletonList(saml2ServiceConfig.alias)));
    }

    /**
     * Maps the realm's alias in the realm's default-keystore, creating that keystore with a
     * default key provider and the entrypass entry id if the realm has none.
     */
    private void migrateMetadataSigningAliasToDefaultKeyStore(String realm, Saml2ServiceConfig saml2ServiceConfig)
            throws SMSException, RealmLookupException, SSOException {
        // set alias mapping in default keystore for this realm
        logger.debug("Retrieving the default keystore in realm {}", realm);
        KeyStoreSecretStore realmKeyStore = SecretsUpgradeUtils.createRealmKeyStore(serviceRegistry, realm);
        logger.debug("Adding secret mapping to the realm's default keystore for SAML2 service meta data signing");
        realmKeyStore.mappings().add(SAML_2_METADATA_SIGNING, SecretsUtils.purposeMapping(SAML_2_METADATA_SIGNING,
                Collections.singletonList(saml2ServiceConfig.alias)));
    }

    /**
     * Realm counterpart of the global custom case. The password goes to saml2.keystore.entrypass
     * in the realm's ENCRYPTED_PLAIN file store under realms/<realm path>, and a realm keystore
     * named saml2-metadata-signing-keystore is built from a provider given that file's path. An
     * existing realm keystore with that id is reused unchanged.
     */
    private void migrateMetadataSigningPasswordToFileSystemKeyStore(String realm, Saml2ServiceConfig saml2ServiceConfig)
            throws SMSException, RealmLookupException, SSOException, IOException {
        // create the file system secret key store to store password for realm
        logger.debug("Retrieving the file system keystore in realm {}", realm);
        FileSystemSecretStore fileSystemSecretStore = SecretsUpgradeUtils.createRealmFileSystemSecretStore(
                serviceRegistry, realm, PropertyFormat.ENCRYPTED_PLAIN);
        logger.debug("Adding secret mapping to the realm's file system keystore for SAML2 service meta data signing");
        Path secretFile = SecretsUtils.writeSecretFile(Paths.get(fileSystemSecretStore.directory()),
                SAML2_ENTRYPASS, SecretsUtils.encryptSecret(saml2ServiceConfig.password.toCharArray()));
        // create realm custom keystore
        logger.debug("Retrieving the keystore secret store in realm {}", realm);
        AMKeyProvider amKeyProvider = new AMKeyProvider(secretFile.toString());
        KeyStoreSecretStore keyStoreSecretStore = SecretsUpgradeUtils.createRealmKeyStore(
                "saml2-metadata-signing-keystore",
                serviceRegistry,
                realm,
                amKeyProvider,
                SAML2_ENTRYPASS);

        // migrate saml 2
        logger.debug("Adding secret mapping to the realm's default keystore for SAML2 service meta data signing");
        keyStoreSecretStore.mappings().add(SAML_2_METADATA_SIGNING, SecretsUtils.purposeMapping(SAML_2_METADATA_SIGNING,
                Collections.singletonList(saml2ServiceConfig.alias)));
    }

    /**
     * Adds the mapping to the global default-keystore, creating it first if needed. Creating it
     * also writes the default storepass and entrypass secrets when no global file store holds
     * them.
     */
    private void migrateGlobalMetadataSigningToDefaultKeyStore(Saml2ServiceConfig saml2ServiceConfig)
            throws SMSException, SSOException, IOException {
        UpgradeProgress.reportStart("upgrade.global.secret.saml2.metadata.signing.key.start");
        logger.debug("Adding secret mapping to the global default keystore for SAML2 service meta data signing");
        SecretsUpgradeUtils.getOrCreateGlobalKeyStore(serviceRegistry).mappings().add(SAML_2_METADATA_SIGNING,
                SecretsUtils.purposeMapping(SAML_2_METADATA_SIGNING,
                        Collections.singletonList(saml2ServiceConfig.alias)));
        UpgradeProgress.reportEnd("upgrade.success");
    }

    /**
     * Reads both values from the organization schema of the SAML2 service. A blank alias means
     * nothing to migrate, while the password may be blank or null, which sends perform down the
     * default keystore path.
     */
    private Optional<Saml2ServiceConfig> getGlobalDefaultMetadataSigningKey() throws UpgradeException {
        String alias = UpgradeUtils.getAttributeValueString("sunFAMSAML2Configuration",
                METADATA_SIGNING_KEY_ALIAS, SchemaType.ORGANIZATION.getType());
        String password = UpgradeUtils.getAttributeValueString("sunFAMSAML2Configuration",
                METADATA_SIGNING_KEY_PASS, SchemaType.ORGANIZATION.getType());
        if (StringUtils.isBlank(alias)) {
            return Optional.empty();
        }
        return Optional.of(new Saml2ServiceConfig(alias, password));
    }

    @Override
    public String getShortReport(String delimiter) {
        // BUNDLE comes from the parent step; the delimiter is appended after the text.
        return BUNDLE.getString("upgrade.saml2.encryption.key") + delimiter;
    }

    private void getMetaDataSigningKeysForRealm(String realmName) throws SMSException, SSOException {
        // A realm without a SAML2 organization configuration is skipped.
        getSaml2ServiceConfiguration(realmName).ifPresent(orgConfig -> {
            // Only attributes stored on the realm's own configuration are read, without schema
            // defaults, so a realm relying on default values is not recorded.
            Map<String, Set<String>> attributes = orgConfig.getAttributesWithoutDefaultsForRead();
            String alias = CollectionHelper.getMapAttr(attributes, METADATA_SIGNING_KEY_ALIAS);
            String password = CollectionHelper.getMapAttr(attributes, METADATA_SIGNING_KEY_PASS);
            // Unlike the global lookup, only a null alias is skipped, so an empty alias is still
            // recorded; the password may be null.
            if (alias != null) {
                metadataSigningKeys.put(realmName, new Saml2ServiceConfig(alias, password));
            }
        });
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // %LF% becomes the delimiter, SECRET_PATH the global encrypted Base64 directory and
        // SECRET_FILE the JWT encryption secret's file name; secretsPath must already have been
        // set by initialize.
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        tags.put(SECRET_PATH, secretsPath.toString());
        tags.put(SECRET_FILE, "am.global.services.saml2.client.storage.jwt.encryption");
        return UpgradeServices.tagSwapReport(tags, "upgrade.saml2.encryption.key.default.report");

    }

    private Optional<ServiceConfig> getSaml2ServiceConfiguration(String realmName) throws SMSException, SSOException {
        // Uses the admin token from the parent step; a null organization config becomes an empty
        // Optional.
        return Optional.ofNullable(new ServiceConfigManager("sunFAMSAML2Configuration",
                getAdminToken()).getOrganizationConfig(realmName, null));
    }

    /**
     * Alias and password pair read in initialize; the alias is never null, while the password may
     * be null or blank.
     */
    private static class Saml2ServiceConfig {
        private final String alias;
        private final String password;

        private Saml2ServiceConfig(String alias, String password) {
            this.alias = alias;
            this.password = password;
        }
    }

}
