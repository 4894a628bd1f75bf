/*
 * Exercises the authentication tree upgrade steps: moving trees out of their container into the
 * realm's subconfigs, making OTP sender node credentials optional, and adding page node
 * attributes. Each test writes a config store and, where the step edits a service schema, a schema
 * XML, runs the step and reads the written store or schema back. Schema checks match regular
 * expressions against the written XML, and these expect double-quoted attributes although the
 * fixture strings use single quotes. The last test gathers cases where none of the steps should
 * apply.
 */
package org.braledex.openam.upgrade.steps.authtrees;

import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.initialized;
import static org.braledex.openam.upgrade.StoreFixture.schema;
import static org.braledex.openam.upgrade.StoreFixture.schemaXml;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.upgraded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthTreeStepsTest {

    private static final String TREES = "authenticationTreesService";

    @TempDir
    Path home;

    /**
     * Wraps attribute schemas in the Organization-level SubSchema named instance, where these
     * tests place the node attributes.
     */
    private static String instance(String attributes) {
        return "<Organization><SubSchema name='instance'>" + attributes + "</SubSchema></Organization>";
    }

    @Test
    void movesTheTreesOutOfTheirContainer() throws Exception {
        // Realm /a holds a treesContainer with tree Login, whose entry node n1 has one outcome
        // subconfig, 'true', pointing at n2. The root realm has the service but no container.
        store(home, "{'properties': {'com.iplanet.am.version': '6.0.0'}, 'realms': ['/', '/a'], 'services': {'"
                + TREES + "': {'realms': {'/': {'attributes': {}, 'subConfigs': {}},"
                + "'/a': {'attributes': {}, 'subConfigs': {'treesContainer': {'id': 'treesContainer', 'attributes': {},"
                + "'subConfigs': {'Login': {'id': 'tree', 'attributes': {'entryNodeId': ['n1']}, 'subConfigs': {"
                + "'n1': {'id': 'node', 'attributes': {'nodeType': ['T'], 'displayName': ['D']}, 'subConfigs': {"
                + "'true': {'attributes': {'destinationNodeId': ['n2']}, 'subConfigs': {}}}}}}}}}}}}}}");
        schema(TREES, "<Organization><SubSchema name='treesContainer'/><SubSchema name='tree'/></Organization>");

        AuthenticationTreeUpgradeStep step = upgraded(AuthenticationTreeUpgradeStep.class);

        // After the move the tree sits directly under the realm's subConfigs instead of inside the
        // container.
        JsonNode realm = config().at("/services/" + TREES + "/realms/~1a/subConfigs");
        assertFalse(realm.has("treesContainer"));
        assertEquals("tree", realm.at("/Login/id").asText());
        assertEquals("n1", realm.at("/Login/attributes/entryNodeId/0").asText());
        // Worked example: n1's nodeType T and displayName D become plain strings, and its outcome
        // subconfig true with destination n2 becomes connections {"true":"n2"}, all serialised as
        // one JSON string in the first nodes value.
        assertEquals("{\"n1\":{\"nodeType\":\"T\",\"displayName\":\"D\",\"connections\":{\"true\":\"n2\"}}}",
                realm.at("/Login/attributes/nodes/0").asText());
        assertFalse(schemaXml(TREES).contains("treesContainer"));
        // Only realm /a is reported, and each tree name is indented by a tab under its realm line.
        assertEquals("Authentication trees moved:|Realm: /a|\tAuthentication tree: Login|",
                step.getDetailedReport("|"));
    }

    @Test
    void makesTheSmsSenderCredentialsOptional() throws Exception {
        store(home, "{}");
        // Both credentials carry the required validator here; the SMTP test instead gives password
        // a different validator.
        schema("OneTimePasswordSmsSenderNode", instance("<AttributeSchema name='username' validator="
                + "'RequiredValueValidator'/><AttributeSchema name='password' validator='RequiredValueValidator'/>"));

        upgraded(OtpSmsSenderNodeUpgradeStep.class);

        String xml = schemaXml("OneTimePasswordSmsSenderNode");
        assertFalse(xml.contains("RequiredValueValidator"));
        // (?s) lets .* span lines, and [^>]* keeps the match inside the password element's start
        // tag, so IsOptional must be that element's first child.
        assertTrue(xml.matches("(?s).*name=\"password\"[^>]*>\\s*<IsOptional/>.*"));
        assertFalse(initialized(OtpSmsSenderNodeUpgradeStep.class).isApplicable());
    }

    @Test
    void makesTheSmtpSenderPasswordOptionalAndKeepsOtherValidators() throws Exception {
        store(home, "{}");
        schema("OneTimePasswordSmtpSenderNode", instance("<AttributeSchema name='username' validator="
                + "'RequiredValueValidator'/><AttributeSchema name='password' validator='PasswordValidator'/>"));

        upgraded(OtpSmtpSenderNodeUpgradeStep.class);

        String xml = schemaXml("OneTimePasswordSmtpSenderNode");
        assertFalse(xml.contains("RequiredValueValidator"));
        // PasswordValidator must remain, and the formerly self-closing password element must now
        // open and enclose IsOptional.
        assertTrue(xml.matches("(?s).*validator=\"PasswordValidator\">\\s*<IsOptional/>.*"));
        assertFalse(initialized(OtpSmtpSenderNodeUpgradeStep.class).isApplicable());
    }

    @Test
    void addsThePageAttributesToThePageNode() throws Exception {
        store(home, "{}");
        schema("PageNode", instance("<AttributeSchema name='nodes'/>"));

        upgraded(PageNodeAdditionalSchemaAttributesUpgradeStep.class);

        // The pattern fixes an order: the existing nodes attribute, then pageHeader with a maplist
        // UI type, then pageDescription and stage, all before a closing SubSchema.
        assertTrue(schemaXml("PageNode").matches("(?s).*<SubSchema name=\"instance\">.*name=\"nodes\".*"
                + "name=\"pageHeader\".*uitype=\"maplist\".*name=\"pageDescription\".*name=\"stage\".*</SubSchema>.*"));
        assertFalse(initialized(PageNodeAdditionalSchemaAttributesUpgradeStep.class).isApplicable());
    }

    @Test
    void skipsAbsentNodesOptionalCredentialsAndNewerTrees() throws Exception {
        // No schemas exist for any of these steps, and unlike the SAML1 step none of them throws;
        // each simply reports that it does not apply.
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        assertFalse(initialized(OtpSmsSenderNodeUpgradeStep.class).isApplicable());
        assertFalse(initialized(OtpSmtpSenderNodeUpgradeStep.class).isApplicable());
        assertFalse(initialized(PageNodeAdditionalSchemaAttributesUpgradeStep.class).isApplicable());
        assertFalse(initialized(AuthenticationTreeUpgradeStep.class).isApplicable());

        // With password already optional and no required validators, the SMS step has nothing to
        // change.
        schema("OneTimePasswordSmsSenderNode", instance("<AttributeSchema name='username'/>"
                + "<AttributeSchema name='password'><IsOptional/></AttributeSchema>"));
        assertFalse(initialized(OtpSmsSenderNodeUpgradeStep.class).isApplicable());
    }
}
