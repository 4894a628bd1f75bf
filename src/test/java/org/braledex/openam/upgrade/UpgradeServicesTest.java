/*
 * Tests UpgradeServices end to end: finding step classes, ordering them by their UpgradeStepInfo
 * dependencies, running them with printed reports and an exit code, and swapping tags in report
 * templates. Each test seeds a store under its own temporary home through StoreFixture, runs the
 * code, then reads the result back through config() and schemaXml(). captured grabs everything the
 * run prints and checks its exit code at the same time. Failing and Later are steps defined only
 * for these tests: Failing applies every time and throws when performed, and Later inherits that
 * behaviour and adds dependencies.
 */
package org.braledex.openam.upgrade;

import static org.braledex.openam.upgrade.StoreFixture.attribute;
import static org.braledex.openam.upgrade.StoreFixture.config;
import static org.braledex.openam.upgrade.StoreFixture.schema;
import static org.braledex.openam.upgrade.StoreFixture.schemaXml;
import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.braledex.openam.upgrade.StoreFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

import com.iplanet.sso.SSOToken;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.upgrade.steps.RemoveSaml1UpgradeStep;
import org.braledex.openam.upgrade.steps.RemoveSaml2RealmConfigStep;
import org.braledex.openam.upgrade.steps.UpgradeAuditFieldFilterPolicyStep;
import org.braledex.openam.upgrade.steps.UpgradeGlobalAuditStep;
import org.braledex.openam.upgrade.steps.UpgradeMonitoringServiceStep;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeServicesTest {

    /**
     * JUnit makes a new directory for each test, so every store() call starts from an empty home.
     */
    @TempDir
    Path home;

    /**
     * Swaps System.out for an in-memory stream, checks that run returns expectedExit, and returns
     * the captured text. The finally block puts the real stream back even when the assertion
     * fails, so later tests still print normally. The stream flushes on each write, so the buffer
     * holds all the output by the time it is read.
     */
    private static String captured(Supplier<Integer> run, int expectedExit) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            assertEquals(expectedExit, run.get());
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void runsEveryApplicableStepWithBothReports() throws Exception {
        // Version 7.1.0 with realms / and /a; the SAML2 configuration exists only in /a, and the
        // monitoring service has no global config yet, so at least the SAML2 and monitoring steps
        // have work to do.
        store(home, "{'properties': {'com.iplanet.am.version': '7.1.0', 'NORMALIZED_ORGBASE': 'dc=example'},"
                + "'realms': ['/', '/a'], 'services': {"
                + "'sunFAMSAML2Configuration': {'realms': {'/a': {'attributes': {}, 'subConfigs': {}}}},"
                + "'iPlanetAMMonitoringService': {}, 'AgentService': {},"
                + "'iPlanetAMSessionService': {}, 'RemoteConsentService': {}}}");
        // The federation common schema holds a SAML1 monitor attribute, which the run must remove.
        schema("sunFAMFederationCommon", "<Global>" + attribute("MonSAML1Class", "Saml1Monitor") + "</Global>");
        schema("OAuth2Provider", "<Global/>");
        schema("IdmIntegrationService", "<Organization>" + attribute("enabled", "true") + "</Organization>");
        List<Class<? extends AbstractUpgradeStep>> found = UpgradeServices.findStepClasses();
        assertTrue(found.contains(RemoveSaml1UpgradeStep.class));

        // Runs every discovered step and expects exit 0.
        String output = captured(() -> UpgradeServices.upgrade(found), 0);

        // The step's description must print before its per-realm progress line, and the report
        // heading must print before the detailed "* /a" entry.
        assertTrue(output.indexOf("Remove the SAML2 configuration service from realms") < output.indexOf(
                "Removing the SAML2 configuration service from realm /a: Success"));
        assertTrue(output.indexOf("Upgrade report:") < output.indexOf("* /a"));
        assertTrue(output.contains("Adding the monitoring service containers: Success"));
        // These three checks show the SAML2, monitoring and SAML1 steps each changed the store or
        // the schema.
        assertTrue(config().at("/services/sunFAMSAML2Configuration/realms").isEmpty());
        assertTrue(config().at("/services/iPlanetAMMonitoringService/global/subConfigs").has("crestContainer"));
        assertFalse(schemaXml("sunFAMFederationCommon").contains("Saml1Monitor"));
        // A second run on the upgraded store finds nothing to do; it prints exactly this line and
        // still exits 0.
        assertEquals("No upgrade step applies to this configuration.\n",
                captured(() -> UpgradeServices.upgrade(List.of(RemoveSaml1UpgradeStep.class)), 0));
    }

    @Test
    void ordersStepsAfterTheirKnownDependencies() {
        // The input order is reversed. Later must follow RemoveSaml1UpgradeStep, and its unknown
        // dependency name must not stop the sort.
        assertEquals(List.of(RemoveSaml1UpgradeStep.class, Later.class, RemoveSaml2RealmConfigStep.class),
                UpgradeServices.order(List.of(RemoveSaml2RealmConfigStep.class, Later.class,
                        RemoveSaml1UpgradeStep.class)));
    }

    @Test
    void theFieldFilterStepRunsAfterTheGlobalAuditStepAndKeepsItsFilters() throws Exception {
        // Version 13.5.0 with a custom global field filter that exists only in the stored config.
        store(home, "{'properties': {'com.iplanet.am.version': '13.5.0'}, 'services': {'AuditService': {'global': "
                + "{'attributes': {'fieldFilterPolicy': ['/custom/legacy-global']}, 'subConfigs': {}}}}}");
        schema("AuditService", "<Global>" + attribute("fieldFilterPolicy", "/config/before")
                + attribute("blacklistFieldFilters", "/config/before") + "</Global><Organization/>");

        // The field filter step is listed first, so the expected blacklist shows that the run
        // reordered the two steps.
        String output = captured(() -> UpgradeServices.upgrade(
                List.of(UpgradeAuditFieldFilterPolicyStep.class, UpgradeGlobalAuditStep.class)), 0);

        // The blacklist defaults keep the schema value /config/before and gain the stored custom
        // filter.
        assertEquals(Set.of("/config/before", "/custom/legacy-global"),
                values(config().at("/services/AuditService/defaults/Global/blacklistFieldFilters")));
        // The line feed tag in the report templates turns into "\n", and two reports are separated
        // by a blank line.
        assertTrue(output.contains("to the audit service defaults\n"));
        assertTrue(output.contains("default configuration of the audit service.\n\n"));
    }

    @Test
    void aFailingStepStopsTheRunWithANonZeroExit() {
        // No version and a monitoring service with no global config, so the monitoring step would
        // apply if it were reached.
        store(home, "{'services': {'iPlanetAMMonitoringService': {}}}");

        // Failing comes first and throws, so the run must end with exit code 1.
        captured(() -> UpgradeServices.upgrade(List.of(Failing.class, UpgradeMonitoringServiceStep.class)), 1);

        // No global config was written, which shows the run stopped before the monitoring step.
        assertFalse(config().at("/services/iPlanetAMMonitoringService").has("global"));
    }

    @Test
    void swapsTagsLiterallyWithLineFeedsLast() {
        // Trace: %A% becomes "$1\b%LF%x", %B% becomes "c", and only then does every %LF%,
        // including the one brought in by %A%, become "|". This gives a$1\b|x|c|. The "$1" and the
        // backslash survive, which shows the replacement is literal and not regex-based.
        assertEquals("a$1\\b|x|c|", UpgradeServices.tagSwap(
                Map.of("%LF%", "|", "%A%", "$1\\b%LF%x", "%B%", "c"), "a%A%%LF%%B%%LF%"));
        // The second argument is a message key: its template is looked up and %REPORT_DATA% is
        // filled in before the line feeds are replaced.
        assertEquals("Federation common service:\n* x\n",
                UpgradeServices.tagSwapReport(Map.of("%LF%", "\n", "%REPORT_DATA%", "* x%LF%"),
                        "upgrade.saml1.remove.report"));
    }

    /**
     * dependsOn names classes as strings: one is a real step, and "not.a.Step" names no class at
     * all.
     */
    @UpgradeStepInfo(dependsOn = {"org.braledex.openam.upgrade.steps.RemoveSaml1UpgradeStep", "not.a.Step"})
    static class Later extends Failing {
        // Takes the same injected admin token action and data-layer connection factory as the base
        // step, and passes them straight on.
        @Inject
        Later(PrivilegedAction<SSOToken> adminTokenAction,
                @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
            super(adminTokenAction, factory);
        }
    }

    /**
     * isApplicable returns true every time and perform throws every time, so any run that includes
     * this step fails when it gets to it.
     */
    @UpgradeStepInfo
    static class Failing extends AbstractUpgradeStep {
        @Inject
        Failing(PrivilegedAction<SSOToken> adminTokenAction,
                @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
            super(adminTokenAction, factory);
        }

        @Override
        public void initialize() {
        }

        @Override
        public boolean isApplicable() {
            return true;
        }

        @Override
        public void perform() throws UpgradeException {
            throw new UpgradeException("cannot upgrade");
        }

        @Override
        public String getShortReport(String delimiter) {
            return "";
        }

        @Override
        public String getDetailedReport(String delimiter) {
            return "";
        }
    }
}
