/*
 * Adds the statelessGrantTokenUpgradeCompatibilityMode attribute, with default "true", to the
 * OAuth2Provider global schema defaults when the attribute is missing. initialize loads the global
 * schema through CoreWrapper with the admin token. It marks the step applicable only when a schema
 * exists and its defaults lack that key. perform reloads the schema, adds the key to the defaults
 * map and writes the whole map back through the default config service. Report text comes directly
 * from two bundle keys.
 */
package org.braledex.openam.upgrade.steps;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeStepInfo;

/**
 * <p>Upgrades OAuth2 to include the statelessGrantTokenUpgradeCompatibilityMode attribute where it is not already
 * present.</p>
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class StatelessGrantTokenCompatibilityModeUpgradeStep extends AbstractUpgradeStep {
    private static final String SHORT_REPORT_KEY = "upgrade.statelessGrantToken.short";
    private static final String DETAILED_REPORT_KEY = "upgrade.statelessGrantToken.detailed";
    private final CoreWrapper coreWrapper;

    /**
     * False until initialize runs, and also false when OAuth2Provider has no global schema.
     */
    private boolean applicable;

    /**
     * Constructs a new StatelessGrantTokenCompatibilityModeUpgradeStep.
     *
     * @param adminTokenAction An admin token action which returns an admin token to perform the upgrade with.
     * @param connectionFactory A connection factory to the data layer.
     * @param coreWrapper An instance of the CoreWrapper.
     */
    @Inject
    public StatelessGrantTokenCompatibilityModeUpgradeStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
            CoreWrapper coreWrapper) {
        super(adminTokenAction, connectionFactory);
        this.coreWrapper = coreWrapper;
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            ServiceSchema schema = getServiceSchema();
            if (schema == null) {
                applicable = false;
            } else {
                Map<String, Set<String>> attributes = schema.getAttributeDefaults();
                // If the key is present, with any value or even an empty set, the step does not
                // apply and the existing setting is left alone.
                applicable = !attributes.containsKey("statelessGrantTokenUpgradeCompatibilityMode");
            }
        } catch (SMSException | SSOException e) {
            throw new UpgradeException(e);
        }
    }

    @Override
    public boolean isApplicable() {
        return applicable;
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            ServiceSchema schema = getServiceSchema();
            Map<String, Set<String>> attributes = schema.getAttributeDefaults();
            attributes.put("statelessGrantTokenUpgradeCompatibilityMode", Collections.singleton("true"));
            // The full defaults map is written back, so every other attribute is passed along with
            // the values just read.
            getDefaultConfigService().setDefaultsForService(schema.getServiceName(), attributes,
                    schema.getServiceType(), schema);
        } catch (SMSException | SSOException e) {
            throw new UpgradeException(e);
        }
    }

    /**
     * initialize and perform each call this to fetch the schema again, rather than sharing a
     * stored schema between them.
     */
    private ServiceSchema getServiceSchema() throws SSOException, SMSException {
        ServiceSchemaManager ssm = coreWrapper.getServiceSchemaManager("OAuth2Provider", getAdminToken());
        return ssm.getGlobalSchema();
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString(SHORT_REPORT_KEY) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        // Only the %LF% markers in the bundle text are replaced, each with the delimiter.
        return BUNDLE.getString(DETAILED_REPORT_KEY).replace("%LF%", delimiter);
    }
}
