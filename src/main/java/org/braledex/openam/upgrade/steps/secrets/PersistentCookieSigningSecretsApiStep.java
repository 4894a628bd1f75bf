/*
 * Moves persistent cookie HMAC signing keys out of authentication configuration and into encrypted
 * files in file system secret stores. initialize reads the global default key from the persistent
 * cookie service. It also collects, realm by realm, every PersistentCookie module instance that
 * holds a non-empty key of its own. When upgrading from 13 with no default key, it generates a new
 * secret. perform writes the default key into a global store first, then for each realm writes one
 * encrypted file per instance and removes the key attribute from that instance. Reports and
 * isApplicable read the maps filled by initialize, so it must run first.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.config.AMAuthenticationInstance;
import com.sun.identity.authentication.config.AMAuthenticationManager;
import com.sun.identity.authentication.config.AMConfigurationException;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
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
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step for migrating persistent cookie authentication module signing key to the Secrets API.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep"
)
public class PersistentCookieSigningSecretsApiStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(PersistentCookieSigningSecretsApiStep.class);
    private static final String SIGNING_KEY_PROPERTY = "openam-auth-persistent-cookie-hmac-key";

    private static final String AUTH_INSTANCE_DATA = "%AUTH_INSTANCE_DATA%";
    private static final String SEPARATOR = ": ";

    private final AnnotatedServiceRegistry serviceRegistry;

    /**
     * Persistent cookie auth module instances that are to be upgraded.
     * (Mapped by their realm's name)
     */
    private final Map<String, Map<String, String>> signingKeys = new HashMap<>();
    /**
     * Null until initialize runs. It is empty when the service has no default key and none was
     * generated.
     */
    private Optional<String> defaultSigningKey;

    /**
     * Constructs a new {@link PersistentCookieSigningSecretsApiStep}.
     *
     * @param adminTokenAction  An instance of the admin token.
     * @param factory An instance of the connection factory.
     * @param serviceRegistry An instance of the AnnotatedServiceRegistry.
     */
    @Inject
    public PersistentCookieSigningSecretsApiStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory,
            AnnotatedServiceRegistry serviceRegistry) {
        super(adminTokenAction, factory);
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public void initialize() throws UpgradeException {
        // Tracks the realm being scanned so the error names it. If reading the default key fails
        // first, it is still null and the message shows null.
        String realmName = null;
        try {
            defaultSigningKey = getDefaultSigningKey();
            for (String realm : getRealmNames()) {
                realmName = realm;
                findSigningKeysInRealm(realm);
            }
        } catch (Exception ex) {
            logger.error("Unable to obtain old persistent cookie auth module instance in realm {}", realmName, ex);
            throw new UpgradeException("An error occurred while trying to identify the configuration for the old "
                    + "persistent cookie auth module instance in realm " + realmName, ex);
        }

        // When upgrading from 13 without a default signing key, generate a new symmetric secret.
        if (!defaultSigningKey.isPresent()
                && VersionUtils.isCurrentVersionEqualTo(VersionUtils.VersionNumber.OPENAM_13)) {
            defaultSigningKey = Optional.of(SecretsUpgradeUtils.generateSymmetricSecret());
        }
    }

    @Override
    public boolean isApplicable() {
        // No version gate here: any collected instance key or default key makes the step
        // applicable.
        return !signingKeys.isEmpty() || defaultSigningKey.isPresent();
    }

    @Override
    public void perform() throws UpgradeException {
        // Stays empty while the default key is written, so a failure there is reported as
        // "globally".
        Optional<String> realm = Optional.empty();

        try {
            // The default key is written before any realm, and it reports its own start/end
            // progress only when a key is present.
            createDefaultSigningKey();

            UpgradeProgress.reportStart("upgrade.auth.instances.persistentcookie.sig.start");
            for (Map.Entry<String, Map<String, String>> entry : signingKeys.entrySet()) {
                realm = Optional.of(entry.getKey());
                migrateSigningKeys(entry.getKey(), entry.getValue());
            }
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (Exception ex) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to upgrade persistent cookie auth module instance configurations "
                    + realm.map(r -> "in " + r + " realm").orElse("globally"), ex);
        }
    }

    private void findSigningKeysInRealm(String realm) throws AMConfigurationException {
        AMAuthenticationManager mgr = new AMAuthenticationManager(getAdminToken(), realm);
        // Only instances of the PersistentCookie module type are examined.
        Set<AMAuthenticationInstance> moduleInstances = mgr.getAuthenticationInstances("PersistentCookie");

        for (AMAuthenticationInstance instance : moduleInstances) {
            String authInstanceName = instance.getName();
            logger.debug("PersistentCookie auth module configuration found under realm: {}: {}", realm,
                    authInstanceName);

            // Only values set directly on the instance are read. An instance with a missing or
            // empty key is skipped.
            Map<String, Set<String>> attributes = instance.getServiceConfig().getAttributesWithoutDefaultsForRead();
            String signingKey = CollectionHelper.getMapAttr(attributes, SIGNING_KEY_PROPERTY);
            if (!StringUtils.isEmpty(signingKey)) {
                // Group the signing keys by realm then auth instance name.
                final Map<String, String> moduleMap = signingKeys.computeIfAbsent(realm, k -> new HashMap<>());
                moduleMap.put(authInstanceName, signingKey);
            }
        }
    }

    private void createDefaultSigningKey() throws SMSException, SSOException, IOException {
        if (defaultSigningKey.isPresent()) {
            UpgradeProgress.reportStart("upgrade.auth.instances.persistentcookie.default.sig.start");
            logger.debug("Storing default signing key in global encrypted_hmac_key file system secret store");
            // The global store is created for the encrypted HMAC key format. The default key is
            // then written under the fixed default signing secret ID into that format's global
            // path.
            SecretsUpgradeUtils.createGlobalFileSystemSecretStore(serviceRegistry, PropertyFormat.ENCRYPTED_HMAC_KEY);

            createSecretFile(defaultSigningKey.get(), "am.default.authentication.modules.persistentcookie.signing",
                    SecretsUpgradeUtils.getFileSystemSecretsPath(Optional.empty(),
                            PropertyFormat.ENCRYPTED_HMAC_KEY));
            UpgradeProgress.reportEnd("upgrade.success");
        }
    }

    private void migrateSigningKeys(String realm, Map<String, String> instances)
            throws SMSException, AMConfigurationException, SSOException, RealmLookupException, IOException {
        logger.debug("PersistentCookieSigningSecretsApiStep: Updating persistent cookie modules in realm {}: {}",
                realm, instances.keySet());
        // The manager is used inside the loop to look up each collected instance by name.
        AMAuthenticationManager mgr = new AMAuthenticationManager(getAdminToken(), realm);

        FileSystemSecretStore fileSystemSecretStore = SecretsUpgradeUtils.createRealmFileSystemSecretStore(
                serviceRegistry, realm, PropertyFormat.ENCRYPTED_HMAC_KEY);
        // Files.createDirectories creates any missing parent directories and does not fail if the
        // directory already exists.
        Path secretsPath = Files.createDirectories(Paths.get(fileSystemSecretStore.directory()));

        for (Map.Entry<String, String> instance : instances.entrySet()) {
            String instanceName = instance.getKey();
            // Each instance gets its own secret ID, formed from the per-instance template and the
            // instance name, so keys from different instances do not collide.
            createSecretFile(instance.getValue(),
                    SecretsUtils.secretId("am.authentication.modules.persistentcookie.%s.signing", instanceName),
                    secretsPath);

            AMAuthenticationInstance authModuleInstance = mgr.getAuthenticationInstance(instanceName);
            ServiceConfig moduleConfig = authModuleInstance.getServiceConfig();
            // The key attribute is removed only after its secret file is written. A write failure
            // therefore leaves the original key in the configuration.
            moduleConfig.removeAttribute(SIGNING_KEY_PROPERTY);
        }
    }

    private void createSecretFile(String hmacKey, String secretId, Path secretsPath) throws IOException {
        logger.debug("PersistentCookieSecretsApiStep: Creating secret file for secret ID {} in {}", secretId,
                secretsPath);
        // The key characters are encrypted before being written to the store's directory under the
        // secret ID.
        SecretsUtils.writeSecretFile(secretsPath, secretId, SecretsUtils.encryptSecret(hmacKey.toCharArray()));
    }

    private Optional<String> getDefaultSigningKey() throws UpgradeException {
        // Reads the organization-schema value from the persistent cookie service. Null becomes
        // empty, which lets the version-13 branch in initialize generate a key.
        final String signingKey = UpgradeUtils.getAttributeValueString("iPlanetAMAuthPersistentCookieService",
                SIGNING_KEY_PROPERTY, SchemaType.ORGANIZATION.getType());
        return Optional.ofNullable(signingKey);
    }

    @Override
    public String getShortReport(String delimiter) {
        // Counts instances across all realms plus one for a default key. For example, two
        // instances in one realm, one in another and a default give "(4)".
        int count = signingKeys.values().stream().mapToInt(Map::size).sum()
                + defaultSigningKey.map(ignored -> 1).orElse(0);
        return BUNDLE.getString("upgrade.auth.instances.persistentcookie") + " (" + count + ")" + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);

        StringBuilder sb = new StringBuilder();

        if (defaultSigningKey.isPresent()) {
            sb.append(BUNDLE.getString("upgrade.auth.instances.persistentcookie.default.sig")).append(delimiter);
        }

        for (Map.Entry<String, Map<String, String>> entry : signingKeys.entrySet()) {
            // Each realm gets a header line, followed by its instance names on tab-indented lines.
            sb.append(BUNDLE.getString("upgrade.realm")).append(SEPARATOR).append(entry.getKey()).append(delimiter);
            for (String authInstanceName : entry.getValue().keySet()) {
                sb.append("\t").append("* ")
                        .append(authInstanceName.substring(authInstanceName.lastIndexOf('/') + 1))
                        .append(delimiter);
            }
        }

        // The assembled lines replace the AUTH_INSTANCE_DATA tag in the report template, and %LF%
        // becomes the delimiter.
        tags.put(AUTH_INSTANCE_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.auth.instances.persistentcookie.report");
    }
}
