/*
 * Adds a mapping in the global keystore secret store from the auth trees transient state
 * encryption secret ID to one fixed key alias, for installs older than AM 7. The step needs no
 * initialization. perform gets or creates the global keystore and adds the mapping, and the
 * detailed report names the same secret ID and alias.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step that maps the default auth trees transient state encryption alias in the global keystore.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep")
public class AuthTreesSecretsApiStep extends AbstractUpgradeStep {

    /**
     * The only alias mapped; the same constant feeds the detailed report, so the report and the
     * stored mapping agree.
     */
    private static final String DEFAULT_ENCRYPTION_KEY_ALIAS = "directenctest";
    private static final Logger logger = LoggerFactory.getLogger(AuthTreesSecretsApiStep.class);

    /**
     * Source of the secrets configuration used to reach the global keystore.
     */
    private final AnnotatedServiceRegistry serviceRegistry;

    /**
     * Creates a new upgrade step with instance of dependencies.
     *
     * @param adminTokenAction
     *         Provides a function to retrieve an admin SSOToken
     * @param connectionFactory
     *         Instance of the DataLayer connection factory
     * @param serviceRegistry
     *         An instance of the {@link AnnotatedServiceRegistry} to get secrets service from.
     */
    @Inject
    public AuthTreesSecretsApiStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
            AnnotatedServiceRegistry serviceRegistry) {
        super(adminTokenAction, connectionFactory);
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public boolean isApplicable() {
        // Applicability depends only on the current version, so initialize has no state to load.
        return VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_7, false);
    }

    @Override
    public void initialize() throws UpgradeException { }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("upgrade.authtrees.secrets.start");

            logger.debug("Creating mapping for default encryption key alias in global keystore");

            // The secret ID serves both as the mapping key and as the purpose passed to
            // purposeMapping, and the alias list has exactly one entry.
            SecretsUpgradeUtils.getOrCreateGlobalKeyStore(serviceRegistry)
                    .mappings()
                    .add("am.authn.trees.transientstate.encryption",
                            SecretsUtils.purposeMapping("am.authn.trees.transientstate.encryption",
                                    Collections.singletonList(DEFAULT_ENCRYPTION_KEY_ALIAS)));

            UpgradeProgress.reportEnd("upgrade.success");
        } catch (SMSException | SSOException | IOException ex) {
            // Any storage or I/O failure ends the progress line as failed before being wrapped in
            // an UpgradeException.
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Unable to add auth trees encryption secret", ex);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("upgrade.authtrees.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Three tags are swapped into the long report: line breaks, a tab indent and a body line.
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        tags.put("%INDENT%", "\t");
        String template = BUNDLE.getString("upgrade.authtrees.secrets.aliasMapping");
        // MessageFormat fills the template's first placeholder with the secret ID and the second
        // with the alias, and the delimiter then ends the line.
        String body = MessageFormat.format(template,
                "am.authn.trees.transientstate.encryption", DEFAULT_ENCRYPTION_KEY_ALIAS) + delimiter;
        tags.put("%BODY%", body);

        // The whole tag map is applied to the upgrade.authtrees.long template.
        return UpgradeServices.tagSwapReport(tags, "upgrade.authtrees.long");
    }
}
