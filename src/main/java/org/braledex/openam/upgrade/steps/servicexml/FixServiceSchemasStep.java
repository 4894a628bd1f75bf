/*
 * Upgrade step that, for installs older than AM 5.5, rewrites the resourceName attribute on chosen
 * subschemas of three services: the platform, scripting and identity repository schemas. perform
 * handles the services one at a time through modifyService, which wraps each in progress reporting
 * and turns any failure into an UpgradeException. Each per-service method collects XPath-targeted
 * attribute edits in a ServiceModifier. It then hands that modifier to the service's schema
 * manager, obtained through CoreWrapper with the admin token, which applies the edits. The reports
 * name the same three services.
 */
package org.braledex.openam.upgrade.steps.servicexml;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;

import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.xml.xpath.XPathExpressionException;

import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.ThrowingRunnable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the resourceName of some subschemas of the platform, scripting and identity repository services.
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class FixServiceSchemasStep extends AbstractUpgradeStep {

    private static final Logger logger = LoggerFactory.getLogger(FixServiceSchemasStep.class);
    private final CoreWrapper coreWrapper;
    /**
     * Starts as true, so isApplicable answers true if it is called before initialize has checked
     * the version.
     */
    private boolean applicable = true;

    /**
     * Creates the upgrade step with the privileged ssoToken and datalayer connections.
     *
     * @param adminTokenAction Privileged ssoToken action, not {@code null}.
     * @param connectionFactory Connection factory for interrogating the datalayer, not {@code null}.
     * @param coreWrapper Instance of the Core Wrapper.
     */
    @Inject
    public FixServiceSchemasStep(PrivilegedAction<SSOToken> adminTokenAction,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory, CoreWrapper coreWrapper) {
        super(adminTokenAction, connectionFactory);
        this.coreWrapper = coreWrapper;
    }

    @Override
    public void initialize() throws UpgradeException {
        // Only the version comparison decides applicability; nothing in the stored schemas is read
        // here.
        applicable = VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_5_5, true);
        if (applicable) {
            logger.debug("Current version is before AM 5.5 - updating schema attributes");
        }
    }

    @Override
    public boolean isApplicable() {
        return applicable;
    }

    @Override
    public void perform() throws UpgradeException {
        // Services are changed in this order, and an exception from one stops the rest, leaving
        // any earlier services already modified.
        modifyService("iPlanetAMPlatformService", this::modifyPlatformService);
        modifyService("ScriptingService", this::modifyScriptingService);
        modifyService("sunIdentityRepositoryService", this::modifyIdRepoService);
    }

    /**
     * An exception of any type from the task is logged with the service name and wrapped, so
     * callers only ever see UpgradeException. The start and success messages are reported once per
     * service.
     */
    private void modifyService(String service, ThrowingRunnable<Exception> task) throws UpgradeException {
        try {
            UpgradeProgress.reportStart("upgrade.schema.xml.attributes.progress", service);
            task.run();
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (Exception e) {
            logger.error("Error updating {} service xml definition", service, e);
            throw new UpgradeException(e);
        }
    }

    private void modifyPlatformService() throws XPathExpressionException, SMSException, SSOException {
        ServiceModificationUtils.ServiceModifier serviceModifier = new ServiceModificationUtils.ServiceModifier();

        // The Service predicate limits the path edits that follow to this service's definition in
        // the schema document.
        ServiceModificationUtils.ElementModifier elementModifier =
                serviceModifier.forService("Service[@name='iPlanetAMPlatformService']");
        // change sites resourceName to USE-PARENT
        setToUseParent(elementModifier, "com-sun-identity-sites");
        // change servers resourceName to USE-PARENT
        setToUseParent(elementModifier, "com-sun-identity-servers");

        logger.debug("Setting platform service's sites and servers resourceName to be USE-PARENT");
        // Nothing is written until modifySchema receives the modifier with all the edits queued
        // for this service.
        coreWrapper.getServiceSchemaManager("iPlanetAMPlatformService",
                getAdminToken()).modifySchema(serviceModifier);
    }

    private void modifyScriptingService() throws XPathExpressionException, SMSException, SSOException {
        ServiceModificationUtils.ServiceModifier serviceModifier = new ServiceModificationUtils.ServiceModifier();

        // Unlike the other subschemas, scriptConfigurations gets EMPTY rather than USE-PARENT, so
        // its edit is added directly instead of through setToUseParent.
        ServiceModificationUtils.ElementModifier elementModifier =
                serviceModifier.forService("Service[@name='ScriptingService']");
        // change globalScripts resourceName to USE-PARENT
        setToUseParent(elementModifier, "globalScripts");
        // change scriptConfigurations resourceName to EMPTY
        elementModifier.forPath("//SubSchema[@name='scriptConfigurations']")
                .addAttributeModifier("resourceName", "EMPTY");

        logger.debug("Setting script service's scripts and scriptConfigurations resourceName to be USE-PARENT and EMPTY");
        coreWrapper.getServiceSchemaManager("ScriptingService",
                getAdminToken()).modifySchema(serviceModifier);
    }

    private void modifyIdRepoService() throws XPathExpressionException, SMSException, SSOException {
        ServiceModificationUtils.ServiceModifier serviceModifier = new ServiceModificationUtils.ServiceModifier();

        ServiceModificationUtils.ElementModifier elementModifier =
                serviceModifier.forService("Service[@name='sunIdentityRepositoryService']");
        // change users resourceName to USE-PARENT
        setToUseParent(elementModifier, "users");

        logger.debug("Setting id repo service's users resourceName to be USE-PARENT");
        coreWrapper.getServiceSchemaManager("sunIdentityRepositoryService",
                getAdminToken()).modifySchema(serviceModifier);
    }

    private void setToUseParent(ServiceModificationUtils.ElementModifier elementModifier, String subSchemaName) {
        // The leading // matches a SubSchema with that name at any depth below the service
        // element. For example, globalScripts becomes //SubSchema[@name='globalScripts'].
        elementModifier.forPath("//SubSchema[@name='" + subSchemaName + "']")
                .addAttributeModifier("resourceName", "USE-PARENT");
    }

    @Override
    public String getShortReport(String delimiter) {
        // The count 3 is fixed and matches the three services that perform modifies; it has to
        // change if a service is added there or removed.
        return MessageFormat.format(BUNDLE.getString("upgrade.schema.xml.attributes.short"), 3) + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        // Case-insensitive ordering sorts the names as iPlanetAMPlatformService, ScriptingService,
        // sunIdentityRepositoryService. Natural String order would put ScriptingService first
        // instead, because upper-case letters sort before lower-case ones.
        TreeSet<String> services = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        services.addAll(Arrays.asList("iPlanetAMPlatformService", "ScriptingService", "sunIdentityRepositoryService"));
        tags.put("%SERVICES%", String.join(delimiter, services));
        return UpgradeServices.tagSwapReport(tags, "upgrade.schema.xml.attributes.long");
    }
}
