/*
 * Tests the service-schema upgrade steps: FixServiceSchemasStep sets resourceName attributes on
 * SubSchema elements, and ServiceDefaultsUpgradeStep copies each schema's attribute defaults into
 * the configuration. Each case seeds a version property and schemas through store and schema, runs
 * a step, then inspects the rewritten XML with schemaXml or the stored JSON with config. Whether a
 * step applies depends on the stored com.iplanet.am.version.
 */
package org.braledex.openam.upgrade.steps.servicexml;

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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.braledex.openam.upgrade.UpgradeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceXmlStepsTest {

    @TempDir
    Path home;

    /**
     * Stores version 5.0.0 with only the platform and scripting schemas.
     * sunIdentityRepositoryService is left out, so tests that need the fix step to succeed add it
     * themselves.
     */
    private void platformAndScripting() {
        store(home, "{'properties': {'com.iplanet.am.version': '5.0.0'}}");
        schema("iPlanetAMPlatformService", "<Global><SubSchema name='com-sun-identity-sites' resourceName='sites'>"
                + "<SubSchema name='servers'/></SubSchema><SubSchema name='com-sun-identity-servers'/></Global>");
        schema("ScriptingService", "<Global><SubSchema name='globalScripts'/>"
                + "<SubSchema name='scriptConfigurations' resourceName='contexts'/></Global>");
    }

    @Test
    void setsTheSubSchemaResourceNames() throws Exception {
        platformAndScripting();
        schema("sunIdentityRepositoryService", "<Organization><SubSchema name='users'/>"
                + "<SubSchema name='groups' resourceName='groups'/></Organization>");

        upgraded(FixServiceSchemasStep.class);

        // A missing or different resourceName becomes USE-PARENT on both top-level platform
        // sub-schemas, while the nested servers sub-schema is left untouched.
        assertTrue(schemaXml("iPlanetAMPlatformService").matches("(?s).*name=\"com-sun-identity-sites\" "
                + "resourceName=\"USE-PARENT\">\\s*<SubSchema name=\"servers\"/>.*"
                + "name=\"com-sun-identity-servers\" resourceName=\"USE-PARENT\".*"));
        // scriptConfigurations changes from 'contexts' to EMPTY. In the identity repository
        // schema, users gets USE-PARENT but groups keeps its own name.
        assertTrue(schemaXml("ScriptingService").matches("(?s).*name=\"globalScripts\" resourceName=\"USE-PARENT\""
                + ".*name=\"scriptConfigurations\" resourceName=\"EMPTY\".*"));
        String idRepo = schemaXml("sunIdentityRepositoryService");
        assertTrue(idRepo.contains("name=\"users\" resourceName=\"USE-PARENT\""));
        assertTrue(idRepo.contains("name=\"groups\" resourceName=\"groups\""));
    }

    @Test
    void stopsAtAnAbsentServiceAndSkipsNewerVersions() throws Exception {
        platformAndScripting();
        // With sunIdentityRepositoryService absent, perform throws. The scripting schema still
        // shows EMPTY, so changes written before the failure are not rolled back.
        assertThrows(UpgradeException.class, () -> initialized(FixServiceSchemasStep.class).perform());
        assertTrue(schemaXml("ScriptingService").contains("resourceName=\"EMPTY\""));

        // At version 5.5.0 the fix step no longer applies.
        store(home, "{'properties': {'com.iplanet.am.version': '5.5.0'}}");
        assertFalse(initialized(FixServiceSchemasStep.class).isApplicable());
    }

    @Test
    void storesTheDefaultsOfEveryServiceWithASchema() throws Exception {
        // ConfigOnly has configuration but no schema; Audit declares a and b with values and c
        // without; Empty declares no attributes.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}, 'services': {'ConfigOnly': {}}}");
        schema("Audit", "<Global>" + attribute("a", "1") + "</Global><Organization>" + attribute("b", "2")
                + attribute("c") + "</Organization>");
        schema("Empty", "<Global/>");

        ServiceDefaultsUpgradeStep step = upgraded(ServiceDefaultsUpgradeStep.class);

        // Two services are counted, Audit and Empty, so ConfigOnly is skipped. Only Audit, with
        // its 3 attributes, appears in the detailed report, and Empty gets no defaults node.
        assertEquals("Store the default values of 2 services|", step.getShortReport("|"));
        assertEquals("Default values stored (service : attributes):\n* Audit : 3", step.getDetailedReport("|"));
        // Defaults land under defaults, then the schema type, then the attribute name.
        assertEquals(Set.of("2"), values(config().at("/services/Audit/defaults/Organization/b")));
        assertEquals(Set.of("1"), values(config().at("/services/Audit/defaults/Global/a")));
        assertTrue(config().at("/services/Empty/defaults").isMissingNode());

        // At version 7.0.0 the step does not apply even though a schema with a default exists.
        store(home, "{'properties': {'com.iplanet.am.version': '7.0.0'}}");
        schema("Audit", "<Global>" + attribute("a", "1") + "</Global>");
        assertFalse(initialized(ServiceDefaultsUpgradeStep.class).isApplicable());
    }
}
