/*
 * Checks three upgrade steps against config stores written into a per-test temporary home folder:
 * removing social identity providers, clearing the SAML1 monitoring class default, and unassigning
 * the SAML2 configuration service from realms. Each test writes a store, and where needed a
 * schema, with the StoreFixture helpers. It either runs a step through upgraded or only builds it
 * with initialized, then reads the store back through config() or schemaXml and checks the step's
 * reports. A second initialized call after an upgrade checks that the step no longer applies to
 * the store it changed.
 */
package org.braledex.openam.upgrade.steps;

import static org.braledex.openam.upgrade.StoreFixture.attribute;
import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.schema;
import static org.braledex.openam.upgrade.StoreFixture.schemaXml;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocialAndSamlStepsTest {

    /**
     * JUnit gives each test method a fresh directory, so no test sees another test's store.
     */
    @TempDir
    Path home;

    /**
     * Builds a root realm with three OIDC providers that differ only in clientSecret: google has
     * an empty list, apple one value, custom no attribute at all. The version string decides
     * whether the step applies.
     */
    private void socialStore(String version) {
        store(home, "{'properties': {'com.iplanet.am.version': '" + version + "'}, 'services': {"
                + "'socialidentityproviders': {'realms': {'/': {'attributes': {}, 'subConfigs': {"
                + "'oidcconfig': {'id': 'oidcconfig', 'attributes': {}, 'subConfigs': {"
                + "'google': {'id': 'oidcconfig', 'attributes': {'clientSecret': []}, 'subConfigs': {}},"
                + "'apple': {'id': 'oidcconfig', 'attributes': {'clientSecret': ['s']}, 'subConfigs': {}},"
                + "'custom': {'id': 'oidcconfig', 'attributes': {}, 'subConfigs': {}}}}}}}}}}");
    }

    @Test
    void removesListedProvidersWithoutClientSecret() throws Exception {
        socialStore("7.0.0");

        RemoveRedundantSocialIdentityProvidersStep step = upgraded(RemoveRedundantSocialIdentityProvidersStep.class);

        // In a JSON pointer ~1 escapes '/', so this path reaches the root realm's key "/".
        JsonNode providers = config().at("/services/socialidentityproviders/realms/~1/subConfigs/oidcconfig/subConfigs");
        // custom survives although it has no secret, so the expectation is that only providers the
        // step names are candidates for removal.
        assertEquals(List.of("apple", "custom"), ConfigStore.names(providers));
        assertTrue(step.getDetailedReport("\n").contains("Removed: google"));
    }

    @Test
    void socialProvidersStepRulesOutLaterVersionsAndMissingService() throws Exception {
        socialStore("7.1.0");
        assertFalse(initialized(RemoveRedundantSocialIdentityProvidersStep.class).isApplicable());

        // Without the socialidentityproviders service the step still runs and must report nothing
        // removed, unlike the SAML1 step, whose initialization fails without its service.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        RemoveRedundantSocialIdentityProvidersStep step = upgraded(RemoveRedundantSocialIdentityProvidersStep.class);
        assertFalse(step.getDetailedReport("\n").contains("Removed"));
    }

    @Test
    void clearsTheSaml1MonitoringClassDefault() throws Exception {
        store(home, "{}");
        // Only the SAML1 class default is expected to go; the SAML2 one in the same Global block
        // must stay.
        schema("sunFAMFederationCommon", "<Global>" + attribute("MonSAML1Class", "Saml1Monitor")
                + attribute("MonSAML2Class", "Saml2Monitor") + "</Global>");

        upgraded(RemoveSaml1UpgradeStep.class);

        String xml = schemaXml("sunFAMFederationCommon");
        assertFalse(xml.contains("Saml1Monitor"));
        assertTrue(xml.contains("Saml2Monitor"));
        // A fresh step over the upgraded schema must find nothing left to clear.
        assertFalse(initialized(RemoveSaml1UpgradeStep.class).isApplicable());
    }

    @Test
    void saml1StepFailsWithoutTheFederationService() {
        store(home, "{}");
        // With no sunFAMFederationCommon schema the step fails while being initialized, before
        // isApplicable could be asked.
        assertThrows(UpgradeException.class, () -> initialized(RemoveSaml1UpgradeStep.class));
    }

    @Test
    void unassignsTheSaml2ServiceFromTheRealmsThatHaveIt() throws Exception {
        // Realm /b holds only AuditService and the root realm holds nothing, so the report must
        // list /a alone and /b's other service must be left in place.
        store(home, "{'realms': ['/', '/a', '/b'], 'services': {'sunFAMSAML2Configuration': {'realms': {"
                + "'/a': {'attributes': {}, 'subConfigs': {}}}},"
                + "'AuditService': {'realms': {'/b': {'attributes': {}, 'subConfigs': {}}}}}}");

        RemoveSaml2RealmConfigStep step = upgraded(RemoveSaml2RealmConfigStep.class);

        assertTrue(config().at("/services/sunFAMSAML2Configuration/realms").isEmpty());
        assertTrue(config().at("/services/AuditService/realms").has("/b"));
        // The report uses the argument as its line separator and puts each realm on its own '* '
        // line.
        assertEquals("The SAML2 configuration service was removed from these realms:\n* /a\n",
                step.getDetailedReport("\n"));
        assertFalse(initialized(RemoveSaml2RealmConfigStep.class).isApplicable());
    }
}
