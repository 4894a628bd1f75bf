package org.braledex.openam.upgrade.steps.authtrees;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.xml.XMLUtils;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;

import javax.inject.Inject;

import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base upgrade step for nodes whose schema holds SMTP style username and password attributes.
 */
public abstract class AbstractSmtpBaseConfigUpgradeStep extends AbstractUpgradeStep {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSmtpBaseConfigUpgradeStep.class);

    /**
     * Set by the subclass in initialize(). It stays null when the node service is not registered,
     * and every method here then does nothing.
     */
    protected ServiceSchemaManager serviceSchemaManager;
    /**
     * Stays false unless initialize() sets it, so the step is skipped when the service lookup
     * throws ServiceNotFoundException.
     */
    protected boolean isApplicable;

    /**
     * The constructor where the admin token via the action and the connection factory are passed.
     *
     * @param adminToken        An admin SSOToken (as a {@code PrivilegedAction}).
     * @param connectionFactory A connection factory, used for table or directory based storage for the step.
     */
    @Inject
    public AbstractSmtpBaseConfigUpgradeStep(final PrivilegedAction<SSOToken> adminToken,
            @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory) {
        super(adminToken, connectionFactory);
    }

    @Override
    public boolean isApplicable() {
        return isApplicable;
    }

    /**
     * Checks if username and password are still required by the schema.
     *
     * @return true if upgrade of schema is required
     * @throws UpgradeException thrown if the organization sub-schema instance cannot be obtained.
     */
    public boolean isUpgradeToUsernameAndPasswordRequired() throws UpgradeException {
        if (serviceSchemaManager == null) {
            logger.debug("serviceSchemaManager not defined. No action taken");
            return false;
        }

        // Both attributes are read from the "instance" sub-schema of the organization schema. A
        // lookup failure becomes an UpgradeException.
        ServiceSchema subSchema = getOrganizationSubSchemaInstance();

        AttributeSchema usernameSchema = subSchema.getAttributeSchema("username");
        String usernameValidator = usernameSchema.getValidator();
        // Any one of three conditions is enough to require the upgrade: a required validator on
        // username, a required validator on password, or a password that is not optional. Username
        // optionality is not checked.
        if (StringUtils.isNotEmpty(usernameValidator) && usernameValidator.equals("RequiredValueValidator")) {
            return true;
        }

        AttributeSchema passwordSchema = subSchema.getAttributeSchema("password");
        String passwordValidator = passwordSchema.getValidator();
        if (StringUtils.isNotEmpty(passwordValidator) && passwordValidator.equals("RequiredValueValidator")) {
            return true;
        }

        // A password without a validator may still be marked as not optional
        if (!passwordSchema.isOptional()) {
            return true;
        }

        return false;
    }

    /**
     * Gets the sub-schema instance for this schema manager.
     *
     * @return the organization sub-schema instance.
     * @throws UpgradeException thrown if an error occurs while trying to obtain the instance.
     */
    private ServiceSchema getOrganizationSubSchemaInstance() throws UpgradeException {
        try {
            return serviceSchemaManager.getOrganizationSchema().getSubSchema("instance");
        } catch (SMSException e) {
            String serviceSchemaManagerName = serviceSchemaManager.getName();
            logger.error("An error occurred while trying to obtain the organization sub-schema instance for {}",
                    serviceSchemaManagerName, e);
            throw new UpgradeException("Unable to obtain the organization sub-schema instance for "
                    + serviceSchemaManagerName, e);
        }
    }

    /**
     * Makes the password optional and removes the required validator from username and password.
     */
    protected void updateSchema() throws UpgradeException {
        if (serviceSchemaManager == null) {
            logger.debug("serviceSchemaManager not defined. Update of schema not performed.");
            return;
        }

        try {
            // The whole schema is rewritten as XML and then replaced as a unit. It is not edited
            // through the AttributeSchema API.
            Document document = XMLUtils.toDOMDocument(serviceSchemaManager.getSchema());
            if (document != null) {
                // The search covers every AttributeSchema element in the document, not only the
                // instance sub-schema. Any element named username or password is changed.
                NodeList attributeSchemas = document.getElementsByTagName("AttributeSchema");
                for (int ix = 0; ix < attributeSchemas.getLength(); ix++) {
                    Element attributeSchema = (Element) attributeSchemas.item(ix);

                    NamedNodeMap attributes = attributeSchema.getAttributes();
                    Node nameAttribute = attributes.getNamedItem("name");
                    if (nameAttribute != null && "password".equals(nameAttribute.getNodeValue())) {
                        // An empty IsOptional child element marks the attribute optional. Only
                        // password gets it; username keeps its optionality and loses only its
                        // validator.
                        attributeSchema.appendChild(document.createElement("IsOptional"));
                    }
                    if (nameAttribute != null && ("password".equals(nameAttribute.getNodeValue()) ||
                            "username".equals(nameAttribute.getNodeValue()))) {
                        Node validatorAttribute = attributes.getNamedItem("validator");
                        // Only a RequiredValueValidator is removed. Any other validator value is
                        // left in place.
                        if (validatorAttribute != null &&
                                "RequiredValueValidator".equals(validatorAttribute.getNodeValue())) {
                            attributeSchema.removeAttribute(validatorAttribute.getNodeName());
                        }
                    }
                }
                String updatedSchema = XMLUtils.print(document);
                logger.debug("Updating {} schema with XML:\n{}", serviceSchemaManager.getName(), updatedSchema);
                // The edited copy replaces the stored schema for this service; a schema that cannot
                // be parsed is left as it is.
                serviceSchemaManager.replaceSchema(
                        new ByteArrayInputStream(updatedSchema.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (SMSException | SSOException | IOException e) {
            logger.debug("Failed to updateSchema for {}", serviceSchemaManager.getName(), e);
            throw new UpgradeException("Failed to updateSchema for " + serviceSchemaManager.getName(), e);
        }
    }
}
