/*
 * Models the credentials to migrate into secret stores as immutable values: an alias-only
 * credential, an alias-plus-password credential, and a composite holding two others. Each accept
 * passes the credential, along with the caller's secret ID identifier, realm and report map, to
 * the matching CredentialVisitor.visit overload. A composite forwards the same arguments to its
 * two members in order. Instances come only from the static factory methods, and equals and
 * hashCode compare all fields.
 */
package org.braledex.openam.upgrade.steps.secrets;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.braledex.openam.upgrade.UpgradeException;

/**
 * Utility class that encapsulates the different credential types, along with the implementation of
 * the Visitor pattern to distinguish the different types of instances and perform actions accordingly. The
 * {@link Credential} types represent the different types of aliases and optional passwords that have to be stored
 * in different types of secret stores.
 */
final class Credentials {

    /**
     * Throwing here stops instantiation even through reflection, since the class only groups
     * nested types and factories.
     */
    private Credentials() {
        throw new AssertionError();
    }

    /**
     * Represents the type of crypto operation and the secret ID template.
     */
    enum CryptoOperation {

        /**
         * CredentialVisitor passes this template and the secret ID identifier to
         * SecretsUtils.secretId to build the secret ID for the %s slot.
         */
        SIGNING("am.applications.federation.entity.providers.saml2.%s.signing"),

        ENCRYPTION("am.applications.federation.entity.providers.saml2.%s.encryption");

        private final String secretIdTemplate;

        CryptoOperation(String secretIdTemplate) {
            this.secretIdTemplate = secretIdTemplate;
        }

        String getSecretIdTemplate() {
            return secretIdTemplate;
        }
    }

    /**
     * Interface that defines one method with the visitor signature.
     */
    interface Credential {
        /**
         * Double dispatch: each implementation passes itself, so its static type selects the
         * visitor overload without instanceof checks.
         */
        void accept(CredentialVisitor visitor, String secretIdIdentifier, String realm,
                Map<String, String> reportContents) throws UpgradeException;
    }

    /**
     * Credential that only contains the aliases mapping.
     */
    static final class AliasCredential implements Credential {

        private final List<String> aliases;
        private final CryptoOperation operation;

        /**
         * Private constructors leave the factory methods at the end of Credentials as the only way
         * to build instances from outside it.
         */
        private AliasCredential(List<String> aliases, CryptoOperation operation) {
            this.aliases = aliases;
            this.operation = operation;
        }

        List<String> getAliases() {
            return aliases;
        }

        CryptoOperation getOperation() {
            return operation;
        }

        @Override
        public void accept(CredentialVisitor visitor, String secretIdIdentifier, String realm,
                Map<String, String> reportContents) throws UpgradeException {
            visitor.visit(this, secretIdIdentifier, realm, reportContents);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof AliasCredential)) {
                return false;
            }

            AliasCredential that = (AliasCredential) other;
            // List equality is order-sensitive, so the same aliases in another order make a
            // different credential; the enum is compared by identity.
            return Objects.equals(aliases, that.aliases)
                    && operation == that.operation;
        }

        @Override
        public int hashCode() {
            return Objects.hash(aliases, operation);
        }
    }

    /**
     * Credential that contains both the aliases and the password used to protect them.
     */
    static final class AliasWithPasswordCredential implements Credential {

        private final List<String> aliases;
        /**
         * Held as a String; CredentialVisitor converts it to a char array when encrypting it into
         * the file system store.
         */
        private final String password;
        private final CryptoOperation operation;

        private AliasWithPasswordCredential(List<String> aliases, String password, CryptoOperation operation) {
            this.aliases = aliases;
            this.operation = operation;
            this.password = password;
        }

        List<String> getAliases() {
            return aliases;
        }

        String getPassword() {
            return password;
        }

        CryptoOperation getOperation() {
            return operation;
        }

        @Override
        public void accept(CredentialVisitor visitor, String secretIdIdentifier, String realm,
                Map<String, String> reportContents)
                throws UpgradeException {
            visitor.visit(this, secretIdIdentifier, realm, reportContents);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof AliasWithPasswordCredential)) {
                return false;
            }

            AliasWithPasswordCredential that = (AliasWithPasswordCredential) other;
            // Unlike in AliasCredential, the password here takes part in both equality and the
            // hash code.
            return Objects.equals(aliases, that.aliases)
                    && operation == that.operation
                    && Objects.equals(password, that.password);
        }

        @Override
        public int hashCode() {
            return Objects.hash(aliases, operation, password);
        }
    }

    /**
     * Credential to encapsulate multiple credential instances using composition.
     */
    static final class CompositeCredential implements Credential {

        private final Credential first;
        private final Credential second;

        private CompositeCredential(Credential first, Credential second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void accept(CredentialVisitor visitor, String secretIdIdentifier, String realm,
                Map<String, String> reportContents)
                throws UpgradeException {
            // Order matters: first is visited before second, and both receive the same report map.
            // Nesting composites extends the sequence, so grouping (a, b) with c visits a, b, c.
            first.accept(visitor, secretIdIdentifier, realm, reportContents);
            // A failure in first throws before second is visited, so second's stores are left
            // untouched.
            second.accept(visitor, secretIdIdentifier, realm, reportContents);
        }


        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof CompositeCredential)) {
                return false;
            }

            CompositeCredential that = (CompositeCredential) other;
            // Equality follows member order, so groupCredentials(a, b) does not equal
            // groupCredentials(b, a).
            return Objects.equals(first, that.first)
                    && Objects.equals(second, that.second);
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }
    }

    static Credential createAliasCredential(List<String> aliases, CryptoOperation operation) {
        return new AliasCredential(aliases, operation);
    }

    static Credential createAliasWithPasswordCredential(List<String> aliases,
            String password,
            CryptoOperation operation) {
        return new AliasWithPasswordCredential(aliases, password, operation);
    }

    /**
     * Returns the composite as a Credential, so callers can nest groups and treat them like single
     * credentials.
     */
    static Credential groupCredentials(Credential first, Credential second) {
        return new CompositeCredential(first, second);
    }
}
