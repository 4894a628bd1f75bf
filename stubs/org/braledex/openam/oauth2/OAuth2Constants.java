/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the OAuth2 provider's secret purposes: each gives the secret id (label) of one use of a key with
 * one algorithm, the algorithm's JWA name ending the label with its dashes made dots.
 */
package org.braledex.openam.oauth2;

import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;

public final class OAuth2Constants {

    private OAuth2Constants() {
    }

    /**
     * A secret purpose.
     */
    public static final class Purpose {

        private final String label;

        private Purpose(String prefix, String algorithm) {
            this.label = prefix + algorithm.replace('-', '.');
        }

        public String getLabel() {
            return label;
        }
    }

    public static final class StatelessTokenSigningPurpose {

        public static Purpose forSigning(JwsAlgorithm algorithm) {
            return new Purpose("am.services.oauth2.stateless.signing.", algorithm.name());
        }
    }

    public static final class OpenIdConnectSigningPurpose {

        public static Purpose forSigning(JwsAlgorithm algorithm) {
            return new Purpose("am.services.oauth2.oidc.signing.", algorithm.name());
        }
    }

    public static final class RemoteConsentAgentPurpose {

        public static Purpose forSigning(JwsAlgorithm algorithm) {
            return new Purpose("am.applications.agents.remote.consent.request.signing.", algorithm.name());
        }
    }

    public static final class OpenIdConnectDecryptionPurpose {

        public static Purpose forEncryption(JweAlgorithm algorithm) {
            return new Purpose("am.services.oauth2.oidc.decryption.", algorithm.getJwaAlgorithmName());
        }
    }
}
