/*
 * Brings the secret-store schemas up to date with the PropertyFormat enum by adding each constant
 * not yet offered as a choice for the format attribute. initialize compares the enum names with
 * the choices in the file-system store's instance sub-schema and records the missing ones;
 * isApplicable is true only when something was recorded. perform adds those choices to the
 * file-system store's global and organization instance schemas and to the environment store's
 * global schema. If the file-system service cannot be found, nothing is recorded and the step does
 * not apply.
 */
package org.braledex.openam.upgrade.steps.secrets;

import com.google.common.collect.Sets;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.openam.secrets.config.EnvironmentAndSystemPropertySecretStore;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.UpgradeUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds any missing property formats to the file system and environment secret stores.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.secrets.SecretsApiDefaultsStep")
public class UpgradeSecretPropertyFormatStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeSecretPropertyFormatStep.class);
    private static final String FORMAT_ATTR = "format";
    private static final String SERVICE_NAME_FILESYSTEM = FileSystemSecretStore.class.getSimpleName();
    private static final String SERVICE_NAME_ENVIRONMENT =
            EnvironmentAndSystemPropertySecretStore.class.getSimpleName();

    private static final String INSTANCE_SUB_SCHEMA = "instance";

    /**
     * Prefix of the i18n key under which each new choice value is added; the detailed report lists
     * these keys.
     */
    public static final String I18N_PREFIX = "format.";

    /**
     * The name of every PropertyFormat constant, which is the full set the format attribute should
     * offer.
     */
    private static final Set<String> ALL_PROPERTY_FORMATS = Arrays.stream(PropertyFormat.values())
            .map(Enum::name)
            .collect(Collectors.toSet());

    /**
     * Maps each missing format's i18n key to a one-element set holding the format name, the shape
     * addAttributeChoiceValues takes. Insertion order is kept for the reports.
     */
    private final Map<String, Set<String>> missingPropertyFormats = new LinkedHashMap<>();

    /**
     * Constructs the upgrade step.
     */
    @Inject
    public UpgradeSecretPropertyFormatStep(PrivilegedAction<SSOToken> adminTokenAction,
                                           @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
    }

    @Override
    public boolean isApplicable() {
        return !missingPropertyFormats.isEmpty();
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            ServiceSchemaManager serviceSchemaManager = getServiceSchemaManager(SERVICE_NAME_FILESYSTEM);
            // Only the file-system store's choices are inspected, and the missing set found here
            // is also applied to the environment store.
            ServiceSchema instanceSchema = serviceSchemaManager.getGlobalSchema().getSubSchema(INSTANCE_SUB_SCHEMA);
            Set<String> currentPropertyFormats =
                    CollectionUtils.asSet(instanceSchema.getAttributeSchema(FORMAT_ATTR).getChoiceValues());
            // For example, if the enum had constants A, B and C and the schema offered A and B,
            // the map gets one entry: "format.C" mapped to {C}.
            Set<String> missingFormats = Sets.difference(ALL_PROPERTY_FORMATS, currentPropertyFormats);
            for (String missingFormat : missingFormats) {
                missingPropertyFormats.put(I18N_PREFIX + missingFormat, Set.of(missingFormat));
            }
        } catch (SMSException e) {
            throw new UpgradeException("Unable to determine which secret stores need upgrading", e);
        } catch (UpgradeException e) {
            logger.debug("Unable to locate service {}: assuming upgrade from pre-6.5",
                    SERVICE_NAME_FILESYSTEM);
        }

    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.secrets.property.formats");
        try {
            // All three schema locations receive the same choices. A failure in any of them ends
            // the step as failed, and the exception is rethrown unchanged.
            UpgradeUtils.addAttributeChoiceValues(SERVICE_NAME_FILESYSTEM, INSTANCE_SUB_SCHEMA, "global",
                    FORMAT_ATTR, missingPropertyFormats);
            UpgradeUtils.addAttributeChoiceValues(SERVICE_NAME_FILESYSTEM, INSTANCE_SUB_SCHEMA, "organization",
                    FORMAT_ATTR, missingPropertyFormats);
            UpgradeUtils.addAttributeChoiceValues(SERVICE_NAME_ENVIRONMENT, null, "global",
                    FORMAT_ATTR, missingPropertyFormats);
        } catch (UpgradeException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw e;
        }
        UpgradeProgress.reportEnd("upgrade.success");
    }

    @Override
    public String getShortReport(String delimiter) {
        // The short report gives only the number of missing formats, inserted into the bundle
        // message, followed by the delimiter.
        return MessageFormat.format(BUNDLE.getString("upgrade.secrets.property.formats.report.short"),
                    missingPropertyFormats.size()) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        final Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        // NEWFORMATS receives the comma-separated i18n keys, not the bare format names.
        tags.put("NEWFORMATS", String.join(", ", missingPropertyFormats.keySet()));
        return UpgradeServices.tagSwapReport(tags, "upgrade.secrets.property.formats.report.long");
    }
}
