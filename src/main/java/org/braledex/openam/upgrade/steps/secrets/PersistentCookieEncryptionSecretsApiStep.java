/*
 * Moves the persistent cookie encryption key alias out of the auth service configuration and into
 * purpose mappings on keystore secret stores. initialize only does work when the current version
 * is below AM 6.5. It reads the global default alias and each realm's own alias, and skips any
 * scope whose default keystore already maps the encryption secret ID. perform then adds one
 * mapping to the global default keystore and one to a keystore obtained for each collected realm.
 * The alias fields that initialize fills are read by isApplicable, perform and both report
 * methods, so initialize must run before any of them.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceNotFoundException;

import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step for migrating persistent cookie authentication module's encryption key to the Secrets API.
 */
@UpgradeStepInfo(
        dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep"
)
public class PersistentCookieEncryptionSecretsApiStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(PersistentCookieEncryptionSecretsApiStep.class);
    private static final String ENCRYPTION_KEY_ALIAS_PROPERTY = "iplanet-am-auth-key-alias";
    private static final String ENC_KEY_DATA = "%ENC_KEY_DATA%";
    private static final String SEPARATOR = ": ";

    private final AnnotatedServiceRegistry serviceRegistry;
    /**
     * Maps realm name to alias. It only holds realms that set the alias directly in their own
     * configuration and have no existing mapping in their default keystore.
     */
    private final Map<String, String> encryptionKeyAliases = new HashMap<>();
    /**
     * Stays null until initialize assigns it, and stays null if the version check fails. It is
     * empty when the global keystore already maps the secret or the attribute has no value.
     */
    private Optional<String> defaultEncryptionKeyAlias;

    /**
     * Only set to true once the version check passes and collection finishes. isApplicable tests
     * it first, so the possibly-null default alias is never dereferenced there.
     */
    private boolean isApplicable = false;

    /**
     * Constructs a new PersistentCookieEncryptionSecretsApiStep.
     *
     * @param adminTokenAction  An instance of the admin token.
     * @param connectionFactory An instance of the connection factory.
     * @param serviceRegistry   An instance of the AnnotatedServiceRegistry.
     */
    @Inject
    public PersistentCookieEncryptionSecretsApiStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
            AnnotatedServiceRegistry serviceRegistry) {
        super(adminTokenAction, connectionFactory);
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public boolean isApplicable() {
        // Both parts must hold. For example, a pre-6.5 install where the global keystore and every
        // realm keystore already map the encryption secret collects nothing, so this returns
        // false.
        return isApplicable && (!encryptionKeyAliases.isEmpty() || defaultEncryptionKeyAlias.isPresent());
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            // On AM 6.5 or later nothing is collected, and isApplicable stays false.
            if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6_5, false)) {
                defaultEncryptionKeyAlias = getDefaultEncryptionKeyAlias();
                for (String realm : getRealmNames()) {
                    // Realms whose keystore is already mapped, or that store no alias of their
                    // own, yield an empty Optional and are left out of the map.
                    getEncryptionKeyAliasForRealm(realm).ifPresent(alias -> encryptionKeyAliases.put(realm, alias));
                }
                isApplicable = true;
            }
        } catch (SMSException | SSOException | RealmLookupException ex) {
            // Any configuration or realm lookup failure aborts initialization. The step is then
            // not left half-collected and silently treated as not applicable.
            throw new UpgradeException("Unable to check if persistent cookie encryption keys needs to be migrated", ex);
        }
    }

    private Optional<String> getDefaultEncryptionKeyAlias() throws SMSException, SSOException, UpgradeException {
        // An empty Optional makes secretIsMappedAlready look at the global default keystore rather
        // than a realm one.
        if (secretIsMappedAlready(Optional.empty())) {
            return Optional.empty();
        }
        // Reads the organization-schema value of the alias attribute from the auth service. A null
        // result becomes an empty Optional, meaning there is no default to migrate.
        final String alias = UpgradeUtils.getAttributeValueString("iPlanetAMAuthService",
                ENCRYPTION_KEY_ALIAS_PROPERTY, SchemaType.ORGANIZATION.getType());
        return Optional.ofNullable(alias);
    }

    private Optional<String> getEncryptionKeyAliasForRealm(String realmName)
            throws SMSException, SSOException, RealmLookupException {
        if (secretIsMappedAlready(Optional.of(Realms.of(realmName)))) {
            return Optional.empty();
        }
        final ServiceConfig orgConfig = getAuthServiceConfigManager()
                .getOrganizationConfig(realmName, null);
        // Only values set explicitly on this realm are read, so a realm that relies on the
        // inherited value is not migrated on its own.
        final Map<String, Set<String>> attributes = orgConfig.getAttributesWithoutDefaultsForRead();
        // When the attribute is absent this yields an empty Optional, and the realm is skipped.
        return Optional.ofNullable(CollectionHelper.getMapAttr(attributes, ENCRYPTION_KEY_ALIAS_PROPERTY));
    }

    @Override
    public void perform() throws UpgradeException {
        // Stays empty during the global mapping, so a failure there is reported as "globally".
        // After that it names the realm being migrated.
        Optional<String> realm = Optional.empty();
        try {
            if (defaultEncryptionKeyAlias.isPresent()) {
                UpgradeProgress.reportStart("upgrade.realm.encryption.key.default.enc.start");
                logger.debug("Creating mapping for default encryption key alias in global keystore");
                // The get() relies on the global default keystore already existing, which this
                // step's dependsOn ordering is meant to provide. Here the mapping is keyed by the
                // secret ID itself.
                serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, SecretsUpgradeUtils.DEFAULT_KEYSTORE_ID)
                        .get()
                        .mappings()
                        .add("am.default.authentication.modules.persistentcookie.encryption",
                                SecretsUtils.purposeMapping(
                                        "am.default.authentication.modules.persistentcookie.encryption",
                                        Collections.singletonList(defaultEncryptionKeyAlias.get())));
                UpgradeProgress.reportEnd("upgrade.success");
            }

            // Realm-level progress is reported even when no realm needs migration, giving an empty
            // start/success pair.
            UpgradeProgress.reportStart("upgrade.realm.encryption.key.enc.start");
            for (Map.Entry<String, String> entry : encryptionKeyAliases.entrySet()) {
                // Set before migrating, so the exception message names the realm whose migration
                // failed.
                realm = Optional.of(entry.getKey());
                migrateEncryptionKeys(entry.getKey(), entry.getValue());
            }
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (SMSException | SSOException | RealmLookupException ex) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to upgrade persistent cookie encryption keys "
                    + realm.map(r -> "in " + r + " realm").orElse("globally"), ex);
        }
    }

    private void migrateEncryptionKeys(String realm, String alias) throws SMSException, SSOException,
            RealmLookupException {
        logger.debug("Retrieving the default keystore in realm {}", realm);

        // The realm's keystore comes from the shared upgrade helper, and the new mapping is added
        // to it.
        KeyStoreSecretStore realmKeyStore = SecretsUpgradeUtils.createRealmKeyStore(serviceRegistry, realm);
        logger.debug("Adding secret mapping to the realm's default keystore for encryption secret ID");
        // Each realm mapping gets a random UUID as its id, whereas the global mapping uses the
        // secret ID as its id. Both point the same encryption secret ID at the single collected
        // alias.
        realmKeyStore.mappings().add(UUID.randomUUID().toString(), SecretsUtils.purposeMapping(
                "am.default.authentication.modules.persistentcookie.encryption", Collections.singletonList(alias)));
    }

    private ServiceConfigManager getAuthServiceConfigManager() throws SSOException, SMSException {
        return new ServiceConfigManager("iPlanetAMAuthService", getAdminToken());
    }

    /**
     * Looks in the global keystore when realm is empty, otherwise in that realm's default
     * keystore. It scans every mapping and returns true on the first whose secret ID is the
     * persistent cookie encryption purpose. A missing store counts as not mapped.
     */
    private boolean secretIsMappedAlready(Optional<Realm> realm) throws SMSException, SSOException {
        try {
            Optional<KeyStoreSecretStore> store;
            if (realm.isPresent()) {
                store = serviceRegistry.getRealmInstance(KeyStoreSecretStore.class, realm.get(),
                        SecretsUpgradeUtils.DEFAULT_KEYSTORE_ID);
            } else {
                store = serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class,
                        SecretsUpgradeUtils.DEFAULT_KEYSTORE_ID);
            }
            if (store.isPresent()) {
                Multiple<PurposeMapping> mappings = store.get().mappings();
                for (String mappingId : mappings.idSet()) {
                    if ("am.default.authentication.modules.persistentcookie.encryption".equals(
                            mappings.get(mappingId).secretId())) {
                        return true;
                    }
                }
            }
        } catch (ServiceNotFoundException snfe) {
            // When the secrets services are not registered yet, nothing can be mapped, so
            // migration goes ahead.
            logger.debug("Secrets services are not available in the configuration yet");
            return false;
        }
        return false;
    }

    @Override
    public String getShortReport(String delimiter) {
        // Count is the number of realms collected plus one for a default alias. For example, two
        // realms plus a default gives "(3)".
        int count = encryptionKeyAliases.size() + defaultEncryptionKeyAlias.map(ignored -> 1).orElse(0);
        return BUNDLE.getString("upgrade.realm.encryption.key") + " (" + count + ")" + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        // The report template's %LF% tag is swapped for the caller's delimiter.
        tags.put("%LF%", delimiter);

        StringBuilder sb = new StringBuilder();

        if (defaultEncryptionKeyAlias.isPresent()) {
            sb.append(BUNDLE.getString("upgrade.realm.encryption.key.default.enc")).append(delimiter);
        }

        for (Map.Entry<String, String> entry : encryptionKeyAliases.entrySet()) {
            // Each realm becomes one line: "* ", the realm label, the realm name, ": " and its
            // alias.
            sb.append("* ").append(BUNDLE.getString("upgrade.realm")).append(" ").append(entry.getKey())
                    .append(SEPARATOR).append(entry.getValue()).append(delimiter);
        }
        // The assembled lines replace the ENC_KEY_DATA tag in the report template.
        tags.put(ENC_KEY_DATA, sb.toString());
        return UpgradeServices.tagSwapReport(tags, "upgrade.realm.encryption.key.report");
    }
}
