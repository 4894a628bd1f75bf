/*
 * Upgrade step that moves the OAuth2Provider service's signing and encryption key settings into
 * the Secrets API, for installs older than 6.5. initialize() collects the work into three lists of
 * Change objects: one from the global schema defaults, one from the realm (organization) schema
 * defaults, and one per realm from each realm's stored config. To build them it runs sets of
 * RequiredChangeProducer objects over the attribute maps. isApplicable() reports whether any list
 * is non-empty, and perform() applies the changes in order: global, realm defaults, then realms.
 * Each Change either creates a key store purpose mapping or writes a file-based secret, then drops
 * the legacy attribute from the map, and perform() persists that removal. initialize() must run
 * first, because it fills the change lists that perform() and the reports read.
 */
package org.braledex.openam.upgrade.steps.secrets;

import static org.braledex.openam.utils.CollectionUtils.asList;
import static org.braledex.util.LambdaExceptionUtils.rethrowConsumer;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.encode.Base64;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.secrets.config.SecretIdRegistry;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.ServiceConfigManagerFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.openam.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recreate the OAuth 2.0 signing and encryption keys as new Secrets.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep")
public class OAuth2SecretsApiStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2SecretsApiStep.class);
    /**
     * Resource bundle key for a symmetric-key move; the message is formatted with the secret ID
     * and the attribute name.
     */
    private static final String SYMMETRIC_KEY_TO_FILE_MESSAGE = "upgrade.oauth2.secrets.symmetricKeyToFile";
    /**
     * Resource bundle key for an alias-to-secret mapping; the message is formatted with the secret
     * ID and the alias.
     */
    private static final String ALIAS_TO_PURPOSE_MESSAGE = "upgrade.oauth2.secrets.aliasMapping";

    /**
     * Per-realm changes keyed by realm name. The TreeMap makes perform() and the detailed report
     * visit realms in sorted name order. The list values keep the order in which producers emitted
     * the changes.
     */
    private final Multimap<String, Change> realmModifications = Multimaps.newListMultimap(
            new TreeMap<>(), ArrayList::new);
    private final AnnotatedServiceRegistry serviceRegistry;
    private final ServiceConfigManagerFactory serviceConfigManagerFactory;
    private final SecretIdRegistry secretIdRegistry;
    private final AMKeyProvider keyProvider;
    /**
     * Snapshot of every alias in the key store from keyProvider, taken in initialize(). Producers
     * skip any alias not found here, so no mapping points at a missing key.
     */
    private final List<String> availableAliases = new ArrayList<>();
    /**
     * Assigned at the start of perform(). getKeyStore() falls back to it for changes that have no
     * realm, so global changes depend on perform() having set it first.
     */
    private KeyStoreSecretStore defaultKeyStore;
    /**
     * Stays null if initialize() returns early on the version check; isApplicable() only avoids
     * reading it because its version test short-circuits.
     */
    private List<Change> globalModifications;
    private List<Change> realmDefaultsModifications;

    /**
     * Standard Constructor.
     *
     * @param adminTokenAction   {@link PrivilegedAction} to create an admin token.
     * @param connectionFactory  The datalayer {@link ConnectionFactory} so that step can determine which data connection
     *                           it will be reading and writing to.
     * @param serviceRegistry    The {@link AnnotatedServiceRegistry} needed to have access to the secret stores.
     * @param serviceConfigManagerFactory Used to access the OAuth2 config in realms.
     * @param secretIdRegistry   The acceptable secret mapping IDs.
     * @param keyProvider        Used to read the existing key stores for legacy aliases.
     */
    @Inject
    public OAuth2SecretsApiStep(
            PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
            AnnotatedServiceRegistry serviceRegistry,
            ServiceConfigManagerFactory serviceConfigManagerFactory,
            SecretIdRegistry secretIdRegistry,
            AMKeyProvider keyProvider) {
        super(adminTokenAction, connectionFactory);
        this.serviceRegistry = serviceRegistry;
        this.serviceConfigManagerFactory = serviceConfigManagerFactory;
        this.secretIdRegistry = secretIdRegistry;
        this.keyProvider = keyProvider;
    }

    @Override
    public void initialize() throws UpgradeException {
        // Only installs older than 6.5 are examined; on newer versions nothing is collected and
        // the step does nothing.
        if (!VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6_5, false)) {
            return;
        }

        try {
            // Aliases are read once here and shared by every producer through availableAliases.
            availableAliases.addAll(Collections.list(keyProvider.getKeyStore().aliases()));
            logger.debug("OAuth2SecretsApiStep: checking global OAuth 2 configuration");
            ServiceSchemaManager ssm = getServiceSchemaManager("OAuth2Provider");
            ServiceSchema globalSchema = ssm.getGlobalSchema();
            // A missing global schema yields an empty map, so both computeIfAbsent calls below
            // then supply the values.
            Map<String, Set<String>> attributeDefaults = globalSchema != null ? globalSchema.getAttributeDefaults()
                    : new HashMap<>();
            // With no configured default, a freshly generated symmetric secret is put in the map
            // so the producer still has key material to move into a file store.
            attributeDefaults.computeIfAbsent("idTokenAuthenticitySecret",
                    (key) -> Collections.singleton(SecretsUpgradeUtils.generateSymmetricSecret()));
            // With no configured default, the agent ID token alias falls back to the SAML signing
            // certificate alias system property.
            attributeDefaults.computeIfAbsent("agentIdTokenSigningKeyAlias",
                    (key) -> Collections.singleton(
                            SystemProperties.get("com.sun.identity.saml.xmlsig.certalias")));
            // Global attributes act as both values and defaults, because at schema level the
            // defaults are the effective values.
            globalModifications = findGlobalModifications(attributeDefaults, this::getGlobalChangeProducers);
            // Realm schema defaults are first filled with fallback values by
            // extendRealmDefaults(), then handled like global values.
            realmDefaultsModifications = findGlobalModifications(
                    extendRealmDefaults(ssm.getOrganizationSchema().getAttributeDefaults()),
                    this::getRealmChangeProducers);
            ServiceConfigManager oauth2Provider = serviceConfigManagerFactory.create("OAuth2Provider", "1.0");
            for (String realm : getRealmNames()) {
                logger.debug("OAuth2SecretsApiStep: checking for OAuth 2 configuration in realm {}", realm);
                ServiceConfig realmConfig = oauth2Provider.getOrganizationConfig(realm, null);
                if (realmConfig != null && realmConfig.exists()) {
                    logger.debug("OAuth2SecretsApiStep: Found OAuth 2 configuration in realm {}", realm);
                    // Only attributes set explicitly in the realm are treated as values. Inherited
                    // defaults are already covered by realmDefaultsModifications, so handling them
                    // here would repeat the migration for every realm.
                    Map<String, Set<String>> realmValues = realmConfig.getAttributesWithoutDefaults();
                    // Full attribute set, defaults included. SymmetricKeyAliasToSecret uses it to
                    // see whether a value is inherited before generating a new secret.
                    Map<String, Set<String>> defaults = realmConfig.getAttributes();
                    // Each call builds new producer instances, so no producer state carries from
                    // one realm to the next.
                    Set<RequiredChangeProducer> realmChangeProducers = getRealmChangeProducers();
                    realmChangeProducers.stream()
                            .map(rethrowFunction(producer -> producer.getChanges(realmValues, defaults)))
                            .flatMap(Collection::stream)
                            .forEach(change -> realmModifications.put(realm, change));
                }
            }
        } catch (Exception e) {
            // Any failure while reading config or producing changes stops the upgrade, wrapped as
            // an UpgradeException.
            logger.error("Unable to determine what key aliases need to be updated");
            throw new UpgradeException("Unable to determine what key aliases need to be updated", e);
        }
    }

    /**
     * Fills missing realm schema defaults in place and returns the same map. The two alias sets
     * use the "algorithm|alias" form that AliasMapToSecretMappings splits on the pipe character.
     */
    private Map<String, Set<String>> extendRealmDefaults(Map<String, Set<String>> defaults) {
        defaults.computeIfAbsent("tokenSigningHmacSharedSecret", (key) ->
                Collections.singleton(SecretsUpgradeUtils.generateSymmetricSecret()));
        defaults.computeIfAbsent("tokenSigningECDSAKeyAlias", (key) -> ImmutableSet.of(
                "ES256|es256test",
                "ES384|es384test",
                "ES512|es512test"));
        defaults.computeIfAbsent("tokenEncryptionSigningKeyAlias", (key) -> ImmutableSet.of(
                "RSA1_5|rsajwtsigningkey",
                "RSA-OAEP|rsajwtsigningkey",
                "RSA-OAEP-256|rsajwtsigningkey"
        ));
        return defaults;
    }

    /**
     * Runs every supplied producer over one map used as both values and defaults. Changes are
     * concatenated in producer order, which for an ImmutableSet is insertion order.
     */
    private List<Change> findGlobalModifications(Map<String, Set<String>> values,
            Supplier<Set<RequiredChangeProducer>> changeProducersSupplier) throws Exception {
        List<Change> modifications = new ArrayList<>();
        changeProducersSupplier
                .get()
                .stream()
                .map(rethrowFunction(producer -> producer.getChanges(values, values)))
                .flatMap(Collection::stream)
                .forEach(modifications::add);
        return modifications;
    }

    @Override
    public boolean isApplicable() {
        // The version test comes first, so the change lists are never read when initialize()
        // returned early.
        return VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6_5, false)
                && (!globalModifications.isEmpty()
                || !realmModifications.isEmpty()
                || !realmDefaultsModifications.isEmpty());
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.oauth2.secrets.start");
        try {
            defaultKeyStore = SecretsUtils.getDefaultKeyStore(serviceRegistry);
            // Builds a secret ID to aliases view of the default key store, used only for the debug
            // log below.
            Map<String, List<String>> currentMappings = defaultKeyStore.mappings()
                    .idSet().stream().map(rethrowFunction(id -> defaultKeyStore.mappings().get(id)))
                    .collect(Collectors.toMap(PurposeMapping::secretId, PurposeMapping::aliases));
            logger.debug("OAuth2SecretsApiStep: Updating OAuth2 key aliases to use the Secrets API. " +
                            "Current default keystore mappings: {}",
                    currentMappings);

            // Global schema changes are applied before realm defaults, and realm defaults before
            // individual realms.
            ServiceSchemaManager ssm = new ServiceSchemaManager(getAdminToken(), "OAuth2Provider", "1.0");
            if (!globalModifications.isEmpty()) {
                performGlobalModifications(ssm.getGlobalSchema(), globalModifications);
            }
            if (!realmDefaultsModifications.isEmpty()) {
                performGlobalModifications(ssm.getOrganizationSchema(), realmDefaultsModifications);
            }
            ServiceConfigManager oauth2Provider = serviceConfigManagerFactory.create("OAuth2Provider", "1.0");
            for (String realm : realmModifications.keySet()) {
                logger.debug("OAuth2SecretsApiStep: updating OAuth 2 configuration in realm {}", realm);
                ServiceConfig realmConfig = oauth2Provider.getOrganizationConfig(realm, null);
                // Changes edit this map in place. Only keys they remove are persisted, through
                // removeAttributes below.
                Map<String, Set<String>> attributes = realmConfig.getAttributesWithoutDefaults();
                // Copy of the key set taken before the changes, to compare against afterwards.
                Set<String> previousAttributes = new HashSet<>(attributes.keySet());
                realmModifications
                        .get(realm)
                        .forEach(rethrowConsumer(change -> change.apply(attributes, Optional.of(realm))));
                // The set difference is the set of attributes the changes deleted. For example, if
                // the keys were {tokenSigningHmacSharedSecret, tokenEncryptionKeyAlias} and only
                // the HMAC change ran, only tokenSigningHmacSharedSecret is removed from the
                // realm.
                realmConfig.removeAttributes(Sets.difference(previousAttributes, attributes.keySet()));
            }
        } catch (Exception e) {
            // The failure end is reported before rethrowing; the success end below is reached only
            // when every change applied.
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("OAuth2SecretsApiStep: an error prevented upgrade completing", e);
            throw new UpgradeException("Unable to upgrade OAuth 2 secrets", e);
        }

        UpgradeProgress.reportEnd("upgrade.success");
    }

    /**
     * Schema-level form of the realm loop in perform(): changes receive an empty realm, so they
     * use the default key store and the global file store, then the removed keys are dropped from
     * the schema defaults.
     */
    private void performGlobalModifications(ServiceSchema schema, List<Change> modifications) throws Exception {
        Map<String, Set<String>> attributes = schema.getAttributeDefaults();
        Set<String> previousAttributes = new HashSet<>(attributes.keySet());
        modifications.forEach(rethrowConsumer(change -> change.apply(attributes, Optional.empty())));
        schema.removeAttributeDefaults(Sets.difference(previousAttributes, attributes.keySet()));
    }

    @Override
    public String getShortReport(String delimiter) {
        // The count adds the sizes of the three collections. For a Multimap, size() counts every
        // realm-change pair, so two global changes, three realm default changes and four changes
        // spread over two realms report 9.
        return BUNDLE.getString("upgrade.oauth2.secrets") + " (" + (
                globalModifications.size() + realmModifications.size() + realmDefaultsModifications.size()) + ")"
                + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        // %LF% becomes the caller's delimiter and %INDENT% a single tab for the global and realm
        // default sections.
        tags.put("%LF%", delimiter);
        tags.put("%INDENT%", "\t");
        StringBuilder sb = new StringBuilder();

        tags.put("%GLOBAL_SECRETS_DATA%", UpgradeServices.tagSwap(tags,
                globalModifications.stream().map(Object::toString).collect(Collectors.joining())));
        tags.put("%REALM_DEFAULTS_SECRETS_DATA%", UpgradeServices.tagSwap(tags,
                realmDefaultsModifications.stream().map(Object::toString).collect(Collectors.joining())));

        // Realm changes use a double-tab indent so they nest under their realm heading.
        final Map<String, String> realmChangesTags = ImmutableMap.of("%LF%", delimiter, "%INDENT%", "\t\t");
        for (String realm : realmModifications.keySet()) {
            // Each realm gets a bundle heading formatted with the realm name, followed by one
            // description per change. The descriptions come from toString() of the described()
            // wrapper.
            sb.append(MessageFormat.format(BUNDLE.getString("upgrade.oauth2.secrets.realm"), realm));
            sb.append(realmModifications.get(realm)
                    .stream()
                    .map((change) -> UpgradeServices.tagSwap(realmChangesTags, change.toString()))
                    .collect(Collectors.joining()));
        }
        // The assembled realm text goes through tag swapping again with the outer tags before
        // being placed in the report template.
        tags.put("%REALM_SECRETS_DATA%", UpgradeServices.tagSwap(tags, sb.toString()));

        return UpgradeServices.tagSwapReport(tags, "upgrade.oauth2.secrets.report");
    }

    /**
     * Required modifications in the OAuth2Provider service global config.
     */
    private Set<RequiredChangeProducer> getGlobalChangeProducers() {
        // The global HMAC secret moves to a file secret stored as an encrypted HMAC key, and the
        // agent ID token signing alias maps to a single secret ID.
        return ImmutableSet.of(
                new SymmetricKeyToFileBasedSecret("idTokenAuthenticitySecret",
                        "am.services.oauth2.jwt.authenticity.signing", PropertyFormat.ENCRYPTED_HMAC_KEY),
                new AliasToSecretMappings("agentIdTokenSigningKeyAlias",
                        Collections.singletonList("am.global.services.oauth2.oidc.agent.idtoken.signing")));
    }

    /**
     * Required modifications to the OAuth2Provider service configuration in realms.
     */
    private Set<RequiredChangeProducer> getRealmChangeProducers() {
        // Five realm producers, run in this order: HMAC secret to file, RSA key pair alias to
        // three signing secret IDs, ECDSA alias map, symmetric encryption key, and RSA encryption
        // alias map.
        return ImmutableSet.of(
                new SymmetricKeyToFileBasedSecret("tokenSigningHmacSharedSecret",
                        "am.services.oauth2.stateless.signing.HMAC", PropertyFormat.ENCRYPTED_HMAC_KEY),
                new AliasToSecretMappings("braledex-oauth2-provider-keypair-name",
                        asList(
                                "am.services.oauth2.stateless.signing.RSA",
                                "am.services.oauth2.oidc.signing.RSA",
                                "am.applications.agents.remote.consent.request.signing.RSA")),
                new AliasMapToSecretMappings("tokenSigningECDSAKeyAlias", (alg) -> {
                    // The algorithm part of an entry such as "ES256|es256test" selects the
                    // stateless token, OpenID Connect and remote consent signing purposes for that
                    // curve, giving three secret IDs per alias.
                    JwsAlgorithm algorithm = JwsAlgorithm.parseAlgorithm(alg);
                    return asList(
                            OAuth2Constants.StatelessTokenSigningPurpose.forSigning(algorithm).getLabel(),
                            OAuth2Constants.OpenIdConnectSigningPurpose.forSigning(algorithm).getLabel(),
                            OAuth2Constants.RemoteConsentAgentPurpose.forSigning(algorithm).getLabel());
                }),
                new SymmetricKeyAliasToSecret("tokenEncryptionKeyAlias",
                        "am.services.oauth2.stateless.token.encryption"),
                new AliasMapToSecretMappings("tokenEncryptionSigningKeyAlias", (alg) -> {
                    JweAlgorithm algorithm = JweAlgorithm.parseAlgorithm(alg);
                    ImmutableList.Builder<String> builder = ImmutableList.builder();
                    // Only RSA-OAEP-256 also gets the remote consent response decryption ID. So
                    // "RSA-OAEP-256|rsajwtsigningkey" yields two secret IDs and
                    // "RSA1_5|rsajwtsigningkey" yields one.
                    if (algorithm == JweAlgorithm.RSA_OAEP_256) {
                        builder.add("am.services.oauth2.remote.consent.response.decryption");
                    }
                    return builder.add(OAuth2Constants.OpenIdConnectDecryptionPurpose.forEncryption(algorithm)
                            .getLabel()).build();
                }));
    }

    /**
     * Realm changes get a realm key store created through SecretsUpgradeUtils on each call;
     * changes with no realm use the default key store loaded in perform().
     */
    private KeyStoreSecretStore getKeyStore(Optional<String> realm) throws Exception {
        return realm.map(rethrowFunction(realmName ->
                SecretsUpgradeUtils.createRealmKeyStore(serviceRegistry, realmName)))
                .orElse(defaultKeyStore);
    }

    /**
     * A Change both edits the attribute map it is given and writes to the secret stores. The realm
     * is empty for schema-level changes.
     */
    @FunctionalInterface
    private interface Change {

        /**
         * Apply this change.
         *
         * @param attributes The current attributes in the schema.
         * @param realm      The realm being migrated.
         * @throws Exception If there is a problem with this change it should be thrown here.
         */
        void apply(Map<String, Set<String>> attributes, Optional<String> realm) throws Exception;
    }

    /**
     * Maps an existing key alias to a secret ID.
     */
    private class AliasToSecretMappings implements RequiredChangeProducer {
        private final String aliasAttribute;
        private final List<String> secretIds;

        AliasToSecretMappings(String aliasAttribute, List<String> secretIds) {
            this.aliasAttribute = aliasAttribute;
            // Copies the given ID list so the caller's list is not held.
            this.secretIds = new ArrayList<>(secretIds);
        }

        @Override
        public List<Change> getChanges(Map<String, Set<String>> values, Map<String, Set<String>> defaults) {
            // Only the first value of the attribute is used as the alias.
            String alias = CollectionUtils.getFirstItem(values.get(aliasAttribute));
            if (Strings.isNullOrEmpty(alias) || !availableAliases.contains(alias)) {
                //If the attribute is empty or the alias does not exist we don't need to do anything.
                return Collections.emptyList();
            } else {
                // One change per secret ID, each mapping the same alias. Every one of them removes
                // the attribute, and removing it again after the first time has no effect.
                return secretIds.stream()
                        .map(secretId -> described(
                                MessageFormat.format(BUNDLE.getString(ALIAS_TO_PURPOSE_MESSAGE), secretId, alias),
                                (attributes, realm) -> {
                                    SecretsUtils.createKeyStorePurposeMapping(secretIdRegistry, getKeyStore(realm),
                                            secretId, Collections.singletonList(alias),
                                            realm.map(rethrowFunction(Realms::of)),
                                            getAdminToken());
                                    attributes.remove(aliasAttribute);
                                }))
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Parses a map of values against an existing key alias, and maps each entry to a given secret ID.
     */
    private class AliasMapToSecretMappings implements RequiredChangeProducer {
        private final String aliasAttribute;
        private final Function<String, List<String>> labelProducer;

        AliasMapToSecretMappings(String aliasAttribute, Function<String, List<String>> labelProducer) {
            this.aliasAttribute = aliasAttribute;
            this.labelProducer = labelProducer;
        }

        @Override
        public List<Change> getChanges(Map<String, Set<String>> values, Map<String, Set<String>> defaults) {
            // Each attribute value is expected to look like "ES384|es384test": the part before the
            // pipe is the algorithm and the part after is the alias.
            return values.getOrDefault(aliasAttribute, Collections.emptySet())
                    .stream()
                    .flatMap(mapping -> {
                        // The pipe is escaped because split() takes a regular expression. Parts
                        // after the second are ignored.
                        String[] mappingValues = mapping.split("\\|");
                        // A value without a pipe, such as "ES256", has too few parts and produces
                        // no change.
                        if (mappingValues.length < 2) {
                            return Stream.empty();
                        }
                        String key = mappingValues[0];
                        String alias = mappingValues[1];
                        if (!availableAliases.contains(alias)) {
                            // Only create this mapping if the key exists
                            return Stream.empty();
                        }
                        // The label producer turns the algorithm into secret IDs; each ID becomes
                        // a change that maps the alias in the key store.
                        return labelProducer.apply(key).stream()
                                .map(secretId -> described(
                                        MessageFormat.format(BUNDLE.getString(ALIAS_TO_PURPOSE_MESSAGE), secretId, alias),
                                        (attributes, realm) -> {
                                            SecretsUtils.createKeyStorePurposeMapping(secretIdRegistry,
                                                    getKeyStore(realm), secretId, Collections.singletonList(alias),
                                                    realm.map(rethrowFunction(Realms::of)), getAdminToken());
                                            attributes.remove(aliasAttribute);
                                        }));
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * Generates a new symmetric secret when none is configured, otherwise maps the configured alias to the secret ID.
     */
    private class SymmetricKeyAliasToSecret implements RequiredChangeProducer {
        private final String secretAttribute;
        private final String secretId;

        private SymmetricKeyAliasToSecret(String secretAttribute, String secretId) {
            this.secretAttribute = secretAttribute;
            this.secretId = secretId;
        }

        @Override
        public List<Change> getChanges(Map<String, Set<String>> values, Map<String, Set<String>> defaults) {
            String secret = CollectionUtils.getFirstItem(values.get(secretAttribute));
            // A new secret is generated only when neither the explicit value nor the default holds
            // one. A realm that inherits a default secret falls to the else branch with an empty
            // explicit value and so gets no change.
            if (Strings.isNullOrEmpty(secret)
                    &&  Strings.isNullOrEmpty(CollectionUtils.getFirstItem(defaults.get(secretAttribute)))) {
                // The generated secret is written into the values map so the delegate below finds
                // it and moves it to a file store in base64 form.
                values.put(secretAttribute, Collections.singleton(SecretsUpgradeUtils.generateSymmetricSecret()));
                return new SymmetricKeyToFileBasedSecret(secretAttribute, secretId, PropertyFormat.ENCRYPTED_BASE64)
                        .getChanges(values, defaults);
            } else {
                // A configured value is treated as a key alias and mapped to the single secret ID,
                // provided the alias exists in the key store.
                return new AliasToSecretMappings(secretAttribute, Collections.singletonList(secretId))
                        .getChanges(values, defaults);
            }
        }
    }

    /**
     * Moves a symmetric key from default configuration into a new secret. The secret is not given a mapping.
     */
    private class SymmetricKeyToFileBasedSecret implements RequiredChangeProducer {
        private final String secretAttribute;
        private final String secretId;
        private final PropertyFormat format;

        SymmetricKeyToFileBasedSecret(String secretAttribute, String secretId, PropertyFormat format) {
            this.secretAttribute = secretAttribute;
            this.secretId = secretId;
            this.format = format;
        }

        @Override
        public List<Change> getChanges(Map<String, Set<String>> values, Map<String, Set<String>> defaults) {
            String secret = CollectionUtils.getFirstItem(values.get(secretAttribute));
            // A missing or empty value means there is no key material to move.
            if (Strings.isNullOrEmpty(secret)) {
                // If the secret does not exist then there is nothing to do here.
                return Collections.emptyList();
            }
            String description = MessageFormat.format(
                    BUNDLE.getString(SYMMETRIC_KEY_TO_FILE_MESSAGE),
                    secretId, secretAttribute);
            // The stored value is base64-decoded here, during initialize(), so a malformed value
            // fails the step before any change is applied.
            return getSecretFileChange(Base64.decode(secret), description);
        }

        List<Change> getSecretFileChange(byte[] secret, String description) {
            // When applied, the change creates the realm or global file-system store for the
            // format, writes the encoded, encrypted secret under a file named by the secret ID,
            // then removes the attribute.
            return Collections.singletonList(described(description, (attributes, realm) -> {
                if (realm.isPresent()) {
                    SecretsUpgradeUtils.createRealmFileSystemSecretStore(serviceRegistry, realm.get(), format);
                } else {
                    SecretsUpgradeUtils.createGlobalFileSystemSecretStore(serviceRegistry, format);
                }
                SecretsUtils.writeSecretFile(SecretsUpgradeUtils.getFileSystemSecretsPath(realm, format),
                        secretId, SecretsUtils.encodeAndEncryptSecret(secret));
                attributes.remove(secretAttribute);
            }));
        }
    }

    /**
     * Gives the change a descriptive name.
     */
    private Change described(String description, Change change) {
        // Delegates apply() unchanged; toString() returns the description so reports can list each
        // change.
        return new Change() {
            @Override
            public void apply(Map<String, Set<String>> config, Optional<String> realm) throws Exception {
                change.apply(config, realm);
            }

            @Override
            public String toString() {
                return description;
            }
        };
    }

    /**
     * Describes a required step to update a schema.
     */
    private interface RequiredChangeProducer {
        /**
         * Returns a list of modifications to apply to this schema.
         *
         * @param values   The current values, any modifications by this method will be applied.
         * @param defaults The current default values for any attribute.
         * @return A list of changes that may include side effects because they represent transferring existing key
         * material into the Secrets API.
         * @throws Exception If there is a problem with this change it should be thrown here.
         */
        List<Change> getChanges(Map<String, Set<String>> values, Map<String, Set<String>> defaults) throws Exception;
    }
}
