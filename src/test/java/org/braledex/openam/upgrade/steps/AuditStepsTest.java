/*
 * Tests the two audit service steps against a store and schema that mix default field filter
 * values with custom ones. The field filter step moves custom filters into blacklistFieldFilters,
 * at schema level and for each realm. Whether it reads the global filters from the stored config
 * or from the schema depends on the stored version. The global audit step copies the global config
 * into the schema defaults, but only before version 14 and only when the audit service exists.
 */
package org.braledex.openam.upgrade.steps;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditStepsTest {

    @TempDir
    Path home;

    /**
     * The global config holds globalPolicy plus a csv handler. Realm /a holds the organization
     * default /config/after, one custom filter and an existing blacklist entry. The schema's
     * Global section has default /config/before plus custom /custom/schema; its Organization
     * default is /config/after with an empty blacklist.
     */
    private void auditStore(String version, String globalPolicy) {
        store(home, "{'properties': {'com.iplanet.am.version': '" + version + "'}, 'realms': ['/', '/a'],"
                + "'services': {'AuditService': {"
                + "'global': {'attributes': {'fieldFilterPolicy': [" + globalPolicy + "],"
                + "  'handlers': ['csv']}, 'subConfigs': {}},"
                + "'realms': {'/a': {'attributes': {'fieldFilterPolicy': ['/config/after', '/custom/realm'],"
                + "  'blacklistFieldFilters': ['/kept']}, 'subConfigs': {}}}}}}");
        schema("AuditService", "<Global>" + attribute("fieldFilterPolicy", "/config/before", "/custom/schema")
                + attribute("blacklistFieldFilters", "/config/before") + attribute("handlers") + "</Global>"
                + "<Organization>" + attribute("fieldFilterPolicy", "/config/after")
                + attribute("blacklistFieldFilters") + "</Organization>");
    }

    @Test
    void movesCustomFieldFiltersToTheBlacklist() throws Exception {
        auditStore("6.5.0", "'/custom/global'");

        upgraded(UpgradeAuditFieldFilterPolicyStep.class);

        String xml = schemaXml("AuditService");
        // Takes the text from the blacklist attribute to the end of the Global element, so only
        // the global blacklist definition is checked.
        String globalBlacklist = xml.substring(xml.indexOf("name=\"blacklistFieldFilters\""), xml.indexOf("</Global>"));
        // At 6.5.0 the custom schema filter joins the global blacklist next to its default.
        assertTrue(globalBlacklist.contains("/custom/schema") && globalBlacklist.contains("/config/before"));
        // At this version the custom value in the stored global config does not reach the schema.
        assertFalse(xml.contains("/custom/global"));
        // The realm keeps /kept and gains its custom filter, but not the default /config/after.
        assertEquals(Set.of("/kept", "/custom/realm"),
                values(config().at("/services/AuditService/realms/~1a/attributes/blacklistFieldFilters")));
    }

    @Test
    void readsGlobalFiltersFromTheStoredConfigBeforeVersion14() throws Exception {
        // Before version 14 the global filters come from the stored config.
        auditStore("13.0.0", "'/custom/global'");

        upgraded(UpgradeAuditFieldFilterPolicyStep.class);

        String xml = schemaXml("AuditService");
        // So here /custom/global does reach the schema, while /custom/schema stays out of the
        // blacklist.
        assertTrue(xml.contains("/custom/global"));
        assertFalse(xml.substring(xml.indexOf("name=\"blacklistFieldFilters\"")).contains("/custom/schema"));
    }

    @Test
    void fieldFiltersStepSkipsDefaultOnlyValuesAndMissingService() throws Exception {
        // Only the default value is present, so there is nothing custom to move.
        store(home, "{'services': {'AuditService': {'realms': {'/': {'attributes': {"
                + "'fieldFilterPolicy': ['/config/after']}, 'subConfigs': {}}}}}}");
        schema("AuditService", "<Global>" + attribute("fieldFilterPolicy", "/config/before") + "</Global>"
                + "<Organization/>");
        assertFalse(initialized(UpgradeAuditFieldFilterPolicyStep.class).isApplicable());

        // An empty store has no audit service at all, which also means the step does not apply.
        store(home, "{}");
        assertFalse(initialized(UpgradeAuditFieldFilterPolicyStep.class).isApplicable());
    }

    @Test
    void copiesTheGlobalAuditConfigToTheSchemaDefaults() throws Exception {
        auditStore("13.0.0", "'/custom/global'");

        upgraded(UpgradeGlobalAuditStep.class);

        // The handlers come from the stored global config, while fieldFilterPolicy keeps the
        // schema's two values instead of the stored /custom/global.
        JsonNode defaults = config().at("/services/AuditService/defaults/Global");
        assertEquals(Set.of("csv"), values(defaults.get("handlers")));
        assertEquals(Set.of("/config/before", "/custom/schema"), values(defaults.get("fieldFilterPolicy")));
    }

    @Test
    void globalAuditStepAppliesOnlyBeforeVersion14() throws Exception {
        // At version 14 the step no longer applies.
        auditStore("14.0.0", "");
        assertFalse(initialized(UpgradeGlobalAuditStep.class).isApplicable());

        // The version qualifies, but the store has no audit service.
        store(home, "{'properties': {'com.iplanet.am.version': '13.5.0'}}");
        assertFalse(initialized(UpgradeGlobalAuditStep.class).isApplicable());
    }
}
