/*
 * Moves the signing and encryption key settings of every hosted SAML2 entity onto generated secret
 * id identifiers. initialize() looks at each realm and entity, but only when the version check
 * passes, and queues deferred work in two forms: per-credential setters that add a
 * secretIdIdentifier attribute, and persist commands that edit and then save the entity. perform()
 * generates one identifier per distinct realm-scoped credential and runs the setters. It then runs
 * the persist commands in queue order and asks the visitor to describe each credential for the
 * detailed report. Because the queues are built only in initialize(), it must run before
 * perform(), and the reports reflect perform()'s results.
 */
package org.braledex.openam.upgrade.steps.secrets;

import static org.braledex.openam.upgrade.steps.secrets.Credentials.createAliasCredential;
import static org.braledex.openam.upgrade.steps.secrets.Credentials.createAliasWithPasswordCredential;

import com.iplanet.sso.SSOToken;
import com.sun.identity.saml2.jaxb.entityconfig.AttributeType;
import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigElement;
import com.sun.identity.saml2.jaxb.metadata.EntityDescriptorElement;
import com.sun.identity.saml2.jaxb.metadata.KeyDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.KeyTypes;
import com.sun.identity.saml2.jaxb.metadata.RoleDescriptorType;
import com.sun.identity.saml2.jaxb.xmlenc.EncryptionMethodType;
import com.sun.identity.saml2.meta.SAML2MetaException;

import io.vavr.CheckedRunnable;
import io.vavr.control.Try;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.bind.JAXBElement;

import org.braledex.openam.saml2.Saml2EntityRole;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.upgrade.steps.secrets.Credentials.CryptoOperation;
import org.braledex.openam.upgrade.steps.secrets.saml2.SAML2MetaManager;
import org.braledex.openam.upgrade.steps.secrets.saml2.SAML2MetaManagerFactory;
import org.braledex.openam.utils.CollectionUtils;

@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.secrets.Saml2SecretsApiStep")
public class Saml2EntitySecretsStep extends AbstractUpgradeStep {

    /**
     * Matches the extended attribute naming the signing key alias; these three predicates pick out
     * every attribute that the migration replaces.
     */
    private static final Predicate<AttributeType> SIGNING_PREDICATE =
            attr -> "signingCertAlias".equals(attr.getName());
    private static final Predicate<AttributeType> PASSWORD_PREDICATE =
            attr -> "signingCertKeyPass".equals(attr.getName());
    private static final Predicate<AttributeType> ENCRYPTION_PREDICATE =
            attr -> "encryptionCertAlias".equals(attr.getName());
    /**
     * Package-visible union of the three attribute names; used both to read the credential and to
     * strip those attributes once the identifier is in place.
     */
    static final Predicate<AttributeType> CREDENTIAL_PREDICATE = SIGNING_PREDICATE
            .or(PASSWORD_PREDICATE)
            .or(ENCRYPTION_PREDICATE);

    private final CredentialVisitor visitor;
    private final SAML2MetaManager metaManager;
    private final Supplier<String> stringGenerator;
    /**
     * Keyed by credential plus realm, so roles sharing an identical credential in one realm
     * receive one identifier, while the same credential in another realm gets its own; this relies
     * on Credentials.Credential equality.
     */
    private final Map<RealmScopedCredential, List<Consumer<String>>> credentialCommandMappings;
    /**
     * Run strictly in insertion order: for each entity the role edits are queued before the two
     * save commands, so every edit is applied before that entity is written.
     */
    private final List<CheckedRunnable> persistEntityUpgradeCommands;
    private final StringBuilder report;

    private boolean isApplicable;
    /**
     * Counts only roles that yielded a credential, not every role visited; it feeds the short
     * report.
     */
    private int entityRoleCount;

    @Inject
    public Saml2EntitySecretsStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
            CredentialVisitor visitor,
            SAML2MetaManagerFactory metaManagerFactory,
            @Named("stringGenerator") Supplier<String> stringGenerator) throws SAML2MetaException {
        super(adminTokenAction, connectionFactory);
        this.visitor = visitor;
        this.metaManager = metaManagerFactory.create();
        this.stringGenerator = stringGenerator;
        this.credentialCommandMappings = new HashMap<>();
        this.persistEntityUpgradeCommands = new ArrayList<>();
        this.report = new StringBuilder();
    }

    @Override
    public boolean isApplicable() {
        // Stays false unless initialize() passed the version check and queued at least one
        // command.
        return isApplicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        // When this check fails, nothing is read or queued and the step remains inapplicable.
        if (VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, true)) {
            try {
                for (String realm : getRealmNames()) {
                    readHostedEntitiesInRealm(realm);
                }
            } catch (SAML2MetaException e) {
                throw new UpgradeException("Error occurred trying to upgrade SAML2 entity configuration", e);
            }
            // Any hosted entity with an IDP or SP role queues persist commands even without a
            // credential, so such an entity alone makes the step applicable.
            isApplicable = CollectionUtils.isNotEmpty(credentialCommandMappings)
                    || CollectionUtils.isNotEmpty(persistEntityUpgradeCommands);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        // Only UpgradeException is caught, so progress is marked failed before the exception is
        // rethrown; other runtime exceptions skip the end marker.
        try {
            UpgradeProgress.reportStart("upgrade.realm.secret.saml2.entity.crypto.key.start");
            performMigration();
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (UpgradeException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw e;
        }
    }

    /**
     * Setters must run before the persist commands so that the secretIdIdentifier attribute is
     * already in each attribute list when the entities are saved.
     */
    private void performMigration() throws UpgradeException {
        Map<RealmScopedCredential, String> credentialSecretIdIdentifierMap = new HashMap<>();

        // Each distinct credential gets one generated secret id identifier, shared by all roles using it.
        for (Map.Entry<RealmScopedCredential, List<Consumer<String>>> credentialMapping :
                credentialCommandMappings.entrySet()) {

            String secretIdIdentifier = stringGenerator.get();
            RealmScopedCredential credential = credentialMapping.getKey();
            List<Consumer<String>> secretIdMappingCommands = credentialMapping.getValue();

            credentialSecretIdIdentifierMap.put(credential, secretIdIdentifier);
            // Every role that shares this credential receives the same identifier; for example,
            // two IDPs in one realm using alias "a" both gain secretIdIdentifier with the same
            // generated value.
            secretIdMappingCommands.forEach(command -> command.accept(secretIdIdentifier));
        }

        for (CheckedRunnable command : persistEntityUpgradeCommands) {
            // Any exception from a command is wrapped, and the first failure stops the loop;
            // entities saved by earlier commands stay saved.
            Try.run(command)
                    .getOrElseThrow(e -> new UpgradeException("Secret migration command failed", e));
        }

        for (Map.Entry<RealmScopedCredential, String> entry : credentialSecretIdIdentifierMap.entrySet()) {
            RealmScopedCredential credential = entry.getKey();
            String secretIdIdentifier = entry.getValue();

            Map<String, String> reportContents = new HashMap<>();
            reportContents.put("%SECRET_ID_IDENTIFIER%", secretIdIdentifier);
            // The visitor adds its own tags to reportContents, and the combined map fills one
            // subsection template per credential.
            credential.accept(visitor, secretIdIdentifier, reportContents);

            report.append(UpgradeServices.tagSwapReport(reportContents,
                    "upgrade.realm.secret.saml2.entity.crypto.key.report.subsection"));
        }
    }

    private void readHostedEntitiesInRealm(String realm) throws SAML2MetaException {
        for (String entityId : metaManager.getAllHostedEntities(realm)) {
            addEntityCommands(entityId, realm);
        }
    }

    private void addEntityCommands(String entityId, String realm) throws SAML2MetaException {
        EntityDescriptorElement standardConfig = metaManager.getEntityDescriptor(realm, entityId);
        Map<Saml2EntityRole, RoleDescriptorType> standardRoles = separateOutEntityRoles(standardConfig);
        EntityConfigElement extendedConfig = metaManager.getEntityConfig(realm, entityId);
        Map<Saml2EntityRole, JAXBElement<BaseConfigType>> extendedRoles = separateOutEntityRoles(extendedConfig);
        // Only IDP and SP roles are processed, IDP first; other roles present in the descriptor
        // are ignored.
        Stream.of(Saml2EntityRole.IDP, Saml2EntityRole.SP)
                .filter(standardRoles::containsKey)
                .forEach(role -> addRoleCommands(standardRoles.get(role), extendedRoles.get(role), realm));
        // Queued after addRoleCommands so that the save captures the cleared key descriptors and
        // rewritten attributes of the same in-memory objects.
        persistEntityUpgradeCommands.add(() -> metaManager.setEntityDescriptor(realm, standardConfig));
        persistEntityUpgradeCommands.add(() -> metaManager.setEntityConfig(realm, extendedConfig));
    }

    private void addRoleCommands(RoleDescriptorType standardConfig, JAXBElement<BaseConfigType> entityConfig,
            String realm) {
        List<AttributeType> extendedAttributes = entityConfig.getValue().getAttribute();
        // Credential detection reads the current attribute values now, before any queued edit
        // changes them.
        Optional<Credentials.Credential> credential = createCredentialFromRole(extendedAttributes);
        if (credential.isPresent()) {
            Consumer<String> identifierSetter = secretIdIdentifier -> extendedAttributes
                    .add(createAttribute("secretIdIdentifier", Collections.singletonList(secretIdIdentifier)));
            credentialCommandMappings
                    .computeIfAbsent(RealmScopedCredential.of(credential.get(), realm), k -> new ArrayList<>())
                    .add(identifierSetter);
            entityRoleCount++;
        }
        // The clear is deferred, but the algorithms below are extracted immediately, which is why
        // extraction still sees the original key descriptors.
        persistEntityUpgradeCommands.add(() -> standardConfig.getKeyDescriptor().clear());
        persistEntityUpgradeCommands.add(() -> extendedAttributes.removeIf(CREDENTIAL_PREDICATE));
        // Computed eagerly: if this ran inside the command after the clear, the list would always
        // be empty.
        List<String> encryptionAlgorithms = extractEncryptionAlgorithms(standardConfig);
        persistEntityUpgradeCommands
                .add(() -> extendedAttributes.add(createAttribute("encryptionAlgorithms", encryptionAlgorithms)));
    }

    private Optional<Credentials.Credential> createCredentialFromRole(List<AttributeType> roleConfig) {
        // Values are filtered to non-blank first, so an attribute holding only whitespace counts
        // as absent; a repeated attribute name makes toMap throw.
        Map<String, List<String>> properties = roleConfig.stream()
                .filter(CREDENTIAL_PREDICATE)
                .collect(Collectors.toMap(
                        AttributeType::getName,
                        attr -> getNonBlankAttributeTypeValues(attr.getValue())));
        List<String> signingAliases = properties.get("signingCertAlias");
        List<String> signingPass = properties.get("signingCertKeyPass");
        List<String> encryptionAliases = properties.get("encryptionCertAlias");
        // Branches go from most to least complete; for example, aliases ["s"], password [" "] and
        // encryption ["e"] reduce to an empty password list, so the second branch groups two
        // alias-only credentials.
        if (CollectionUtils.isNotEmpty(signingAliases)
                && CollectionUtils.isNotEmpty(signingPass)
                && CollectionUtils.isNotEmpty(encryptionAliases)) {
            // Only the first non-blank password value is used; any further values are dropped.
            return Optional.of(Credentials.groupCredentials(
                    createAliasWithPasswordCredential(signingAliases, signingPass.get(0),
                            CryptoOperation.SIGNING),
                    createAliasCredential(encryptionAliases, CryptoOperation.ENCRYPTION)));
        } else if (CollectionUtils.isNotEmpty(signingAliases)
                && CollectionUtils.isNotEmpty(encryptionAliases)) {
            return Optional.of(Credentials.groupCredentials(
                    createAliasCredential(signingAliases, CryptoOperation.SIGNING),
                    createAliasCredential(encryptionAliases, CryptoOperation.ENCRYPTION)));
        } else if (CollectionUtils.isNotEmpty(signingAliases)
                && CollectionUtils.isNotEmpty(signingPass)) {
            return Optional.of(createAliasWithPasswordCredential(signingAliases, signingPass.get(0),
                    CryptoOperation.SIGNING));
        } else if (CollectionUtils.isNotEmpty(signingAliases)) {
            return Optional.of(createAliasCredential(signingAliases, CryptoOperation.SIGNING));
        } else if (CollectionUtils.isNotEmpty(encryptionAliases)) {
            return Optional.of(createAliasCredential(encryptionAliases, CryptoOperation.ENCRYPTION));
        }
        // No signing or encryption alias means no credential, yet the role's persist commands are
        // still queued.
        return Optional.empty();
    }

    private static List<String> getNonBlankAttributeTypeValues(final List<String> attributeTypeValues) {
        // isBlank treats empty and whitespace-only strings alike, so "" and "  " are both removed.
        return attributeTypeValues.stream().filter(string -> !string.isBlank()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Map<Saml2EntityRole, RoleDescriptorType> separateOutEntityRoles(EntityDescriptorElement standardConfig) {
        // The raw cast retypes the role list so it can be keyed by role; a second element mapping
        // to the same role makes toMap throw.
        return (Map) standardConfig.getValue()
                .getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor()
                .stream()
                .collect(Collectors.toMap(Saml2EntityRole::fromStandardRole, Function.identity()));
    }

    /**
     * Keys each extended role element by its role so it can be paired with the standard descriptor
     * of the same role.
     */
    private Map<Saml2EntityRole, JAXBElement<BaseConfigType>> separateOutEntityRoles(EntityConfigElement extendedConfig) {
        return extendedConfig.getValue()
                .getIDPSSOConfigOrSPSSOConfigOrAuthnAuthorityConfig()
                .stream()
                .collect(Collectors.toMap(Saml2EntityRole::fromExtendedRole, Function.identity()));
    }

    private List<String> extractEncryptionAlgorithms(RoleDescriptorType standardConfig) {
        // Only key descriptors whose use equals ENCRYPTION contribute; one descriptor can add
        // several algorithms, and none yields an empty list, giving an attribute without values.
        return standardConfig.getKeyDescriptor().stream()
                .map(JAXBElement::getValue)
                .filter(keyDescriptor -> KeyTypes.ENCRYPTION.equals(keyDescriptor.getUse()))
                .map(KeyDescriptorType::getEncryptionMethod)
                .flatMap(Collection::stream)
                .map(EncryptionMethodType::getAlgorithm)
                .collect(Collectors.toList());
    }

    private AttributeType createAttribute(String name, List<String> value) {
        AttributeType attribute = new AttributeType();
        attribute.setName(name);
        // Fills the attribute's own value list returned by getValue, since the attribute is built
        // without a value setter.
        attribute.getValue().addAll(value);
        return attribute;
    }

    @Override
    public String getShortReport(String delimiter) {
        // Substitutes the caller's line delimiter and the number of roles that had a credential
        // into the summary template.
        Map<String, String> tags = Map.of(
                "%LF%", delimiter,
                "%ROLE_COUNT%", String.valueOf(entityRoleCount));
        return UpgradeServices.tagSwapReport(tags, "upgrade.realm.secret.saml2.entity.crypto.key");
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Subsections built during perform() still hold %LF% placeholders, so they are swapped
        // here before being inserted as a single tag value.
        String reportText = report.toString().replace("%LF%", delimiter);
        Map<String, String> tags = Map.of(
                "%LF%", delimiter,
                "%KEY_ALIAS_DATA%", reportText);
        return UpgradeServices.tagSwapReport(tags, "upgrade.realm.secret.saml2.entity.crypto.key.report");
    }

    /**
     * Map key pairing a credential with its realm, so that identifier sharing never crosses
     * realms.
     */
    private static final class RealmScopedCredential {

        private final Credentials.Credential credential;
        private final String realm;

        private RealmScopedCredential(Credentials.Credential credential, String realm) {
            this.credential = credential;
            this.realm = realm;
        }

        void accept(CredentialVisitor visitor, String secretIdIdentifier,
                Map<String, String> reportContents) throws UpgradeException {
            // The realm tag is set before delegating so the visitor sees it in the same map it
            // fills for the report.
            reportContents.put("%ENTITY-REALM%", realm);
            credential.accept(visitor, secretIdIdentifier, realm, reportContents);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RealmScopedCredential)) {
                return false;
            }
            RealmScopedCredential that = (RealmScopedCredential) other;
            // Equality and hashing use both fields so the map in credentialCommandMappings merges
            // only credentials that match in the same realm.
            return Objects.equals(credential, that.credential)
                    && Objects.equals(realm, that.realm);
        }

        @Override
        public int hashCode() {
            return Objects.hash(credential, realm);
        }

        static RealmScopedCredential of(Credentials.Credential credential, String realm) {
            return new RealmScopedCredential(credential, realm);
        }
    }
}
