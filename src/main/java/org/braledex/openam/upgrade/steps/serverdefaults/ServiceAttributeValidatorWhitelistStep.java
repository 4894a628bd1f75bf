package org.braledex.openam.upgrade.steps.serverdefaults;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.configuration.ServerConfiguration;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies updated class whitelist to service attribute validator to list.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class ServiceAttributeValidatorWhitelistStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(ServiceAttributeValidatorWhitelistStep.class);
    private static final String WHITE_LIST_KEY = "openam.serviceattributevalidator.classes.whitelist";
    private static final String SHORT_REPORT = "service.attribute.validator.whitelist.short";
    private static final String DETAILED_REPORT = "service.attribute.validator.whitelist.detailed";
    private static final String TAG_UPDATED = "%UPDATED_VALIDATORS%";

    private Map<String, String> existingDefaults;
    /**
     * This is null until initialize runs. isApplicable, perform and both reports rely on it being
     * set.
     */
    private Set<String> difference;
    private Set<String> newWhitelist;

    /*
     * This set contains all classes that should NOT be updated by this step.
     */
    private Set<String> validatorsToRemove = new HashSet<>();

    /**
     * Constructor.
     *
     * @param adminTokenAction Admin token action.
     * @param factory Connection factory.
     */
    @Inject
    public ServiceAttributeValidatorWhitelistStep(
            PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory factory) {
        super(adminTokenAction, factory);
    }

    @Override
    public boolean isApplicable() {
        return !difference.isEmpty();
    }

    @Override
    public void initialize() throws UpgradeException {
        try {
            existingDefaults = Maps.fromProperties(ServerConfiguration.getServerInstance(getAdminToken(),
                    "server-default"));
            // If server-default lacks the key, difference stays empty and the step is not
            // applicable.
            if (existingDefaults.containsKey(WHITE_LIST_KEY)) {
                Set<String> existingWhitelist = Sets.newHashSet(
                        existingDefaults.get(WHITE_LIST_KEY).split(","));

                Map<String, String> newDefaults = ServerConfiguration.getNewServerDefaults(getAdminToken());

                // This assumes the new defaults carry the key. A missing value throws and surfaces
                // as UpgradeException.
                newWhitelist = Sets.newHashSet(newDefaults.get(WHITE_LIST_KEY).split(","));

                // The result holds the new classes that the existing list lacks. It is copied
                // into a HashSet because the Guava result is an unmodifiable view and removeAll
                // needs a mutable set.
                difference = Sets.difference(newWhitelist, existingWhitelist).copyInto(new HashSet<>());
                // Entries in validatorsToRemove are left out of both the merge in perform and the
                // reports.
                difference.removeAll(validatorsToRemove);
                // The whitelist that perform writes starts from the existing classes.
                newWhitelist = Sets.difference(existingWhitelist, validatorsToRemove).copyInto(new HashSet<>());
            } else {
                difference = Collections.emptySet();
            }
        } catch (Exception ex) {
            throw new UpgradeException(ex);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        try {
            UpgradeProgress.reportStart("service.attribute.validator.whitelist.start");
            // The defaults are read again, so changes that other steps made since initialize are
            // kept. Every other server default stays as it is. Only the whitelist value is replaced.
            Map<String, String> upgradedValues = new HashMap<>(Maps.fromProperties(
                    ServerConfiguration.getServerInstance(getAdminToken(), "server-default")));
            // Adding the difference to the existing list yields the union, so classes found only
            // in the existing list are kept. Example: existing {A,B} and new {B,C} give difference
            // {C} and whitelist {A,B,C}. The joined order follows HashSet iteration.
            newWhitelist.addAll(difference);
            upgradedValues.put(WHITE_LIST_KEY, String.join(",", newWhitelist));
            ServerConfiguration.upgradeServerInstance(getAdminToken(), "server-default",
                    "00", upgradedValues);
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (Exception ex) {
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("Unable to upgrade whitelisted service attribute validator list", ex);
            throw new UpgradeException(ex);
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        // The count covers the added classes only, so the example above reports 1.
        return MessageFormat.format(BUNDLE.getString(SHORT_REPORT), difference.size()) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        String validators = difference.stream().collect(Collectors.joining(delimiter));
        tags.put(TAG_UPDATED, validators);
        return UpgradeServices.tagSwapReport(tags, DETAILED_REPORT);
    }
}
