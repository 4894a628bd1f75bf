/*
 * Adds three attribute definitions, pageHeader, pageDescription and stage, to the PageNode service
 * schema, and only while it lacks them. initialize fetches the version 1.0 schema manager and
 * keeps it in a field. It marks the step applicable only when no AttributeSchema element is named
 * pageHeader. perform parses the stored schema XML, appends the new elements to the first
 * SubSchema element, prints the DOM back to text and replaces the stored schema with it. Any
 * failure there ends the progress entry as failed and is rethrown as UpgradeException.
 */
package org.braledex.openam.upgrade.steps.authtrees;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.xml.XMLUtils;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.braledex.openam.auth.nodes.framework.PageNode;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gives all page nodes a way to present a page header, page description, and known stage of the journey
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class PageNodeAdditionalSchemaAttributesUpgradeStep extends AbstractUpgradeStep {
    private static final Logger logger = LoggerFactory.getLogger(PageNodeAdditionalSchemaAttributesUpgradeStep.class);
    /**
     * Set by initialize and read by updateSchema. It stays null when the PageNode service is not
     * found.
     */
    private ServiceSchemaManager serviceSchemaManager;
    /**
     * Starts false and is assigned only in initialize, so it stays false when the service lookup
     * fails.
     */
    private boolean isApplicable;

    /**
     * The constructor where the admin token via the action and the connection factory are passed.
     * @param adminToken An admin SSOToken (as a {@code PrivilegedAction}).
     * @param connectionFactory A connection factory, used for table or directory based storage for the step.
     */
    @Inject
    public PageNodeAdditionalSchemaAttributesUpgradeStep(final PrivilegedAction<SSOToken> adminToken,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminToken, connectionFactory);
    }

    @Override
    public boolean isApplicable() {
        return isApplicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        SSOToken token = getAdminToken();
        try {
            ServiceManager serviceManager = new ServiceManager(token);
            serviceSchemaManager =
                    serviceManager.getSchemaManager(PageNode.class.getSimpleName(), "1.0");
            // The step applies while no attribute of the schema is named pageHeader, so the three
            // attributes are added once. A schema that cannot be parsed still applies, and perform
            // reports it.
            isApplicable =  true;
            Document document = XMLUtils.toDOMDocument(serviceSchemaManager.getSchema());
            NodeList attributeSchemas = document == null ? null : document.getElementsByTagName("AttributeSchema");
            for (int ix = 0; attributeSchemas != null && ix < attributeSchemas.getLength(); ix++) {
                // The &= operator can only clear the flag, never set it back. For example,
                // attributes named nodes and then pageHeader give true and then false. So a single
                // pageHeader anywhere makes the step not applicable.
                isApplicable &= !"pageHeader".equals(((Element) attributeSchemas.item(ix)).getAttribute("name"));
            }
        } catch (ServiceNotFoundException e) {
            // The stack trace goes only to the debug log. serviceSchemaManager stays null and
            // isApplicable stays false.
            logger.debug("PageNode not found. Nothing to upgrade: " + ExceptionUtils.getStackTrace(e));
        } catch (Exception e) {
            logger.error("An error occurred while trying to create Service Config and Schema Managers.", e);
            throw new UpgradeException("Unable to create Service Config and Schema Managers.", e);
        }
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.pagenode.start");
        try {
            updateSchema();
            UpgradeProgress.reportEnd("upgrade.success");
        } catch (SMSException | SSOException | IOException | UpgradeException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            logger.error("Page node upgrade failed", e);
            throw new UpgradeException("An error occurred while trying to upgrade PageNode");
        }
    }

    @Override
    public String getShortReport(String delimiter) {
        return BUNDLE.getString("upgrade.pagenode.short") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        return UpgradeServices.tagSwapReport(ImmutableMap.of("%LF%", delimiter),
                "upgrade.pagenode.detailed");
    }

    /**
     * Works on a parsed copy of the stored XML. Nothing is stored until replaceSchema receives the
     * printed document.
     */
    private void updateSchema() throws SMSException, IOException, SSOException, UpgradeException {
        Document document = XMLUtils.toDOMDocument(serviceSchemaManager.getSchema());
        if (document != null) {
            // Only the first SubSchema element in document order receives the new attributes.
            Node subSchema = document.getElementsByTagName("SubSchema").item(0);
            // The order values 100, 200 and 300 place the three attributes in that sequence.
            // pageHeader and pageDescription are list attributes shown as maplist, while stage is
            // a single value with no uitype.
            subSchema.appendChild(addAttributeSchema(document, "pageHeader", "pageHeader",
                    "100", "list", "maplist"));
            subSchema.appendChild(addAttributeSchema(document, "pageDescription", "pageDescription",
                    "200", "list", "maplist"));
            subSchema.appendChild(addAttributeSchema(document, "stage", "stage",
                    "300", "single", null));

            String updatedSchema = XMLUtils.print(document);
            logger.debug("Updating PageNode schema with XML:\n{}", updatedSchema);
            serviceSchemaManager.replaceSchema(new ByteArrayInputStream(updatedSchema.getBytes(StandardCharsets.UTF_8)));
        } else {
            // A schema that XMLUtils cannot turn into a document is reported here, and perform
            // then ends the step as failed.
            throw new UpgradeException("Unable to load schema for Page Node");
        }
    }

    /**
     * Builds an AttributeSchema element but does not attach it; the caller appends it.
     * resourceName repeats the name and syntax is always string. uitype is written only when
     * uiType is non-null, so it is omitted for stage.
     */
    private Element addAttributeSchema(Document document, String i18nKey, String name, String order, String type,
                                       String uiType) {
        Element attributeSchema = document.createElement("AttributeSchema");
        attributeSchema.setAttribute("i18nKey", i18nKey);
        attributeSchema.setAttribute("name", name);
        attributeSchema.setAttribute("order", order);
        attributeSchema.setAttribute("resourceName", name);
        attributeSchema.setAttribute("syntax", "string");
        attributeSchema.setAttribute("type", type);
        if (uiType != null) {
            attributeSchema.setAttribute("uitype", uiType);
        }
        return attributeSchema;
    }
}
