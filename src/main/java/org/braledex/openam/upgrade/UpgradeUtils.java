package org.braledex.openam.upgrade;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceNotFoundException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

/**
 * Helpers the upgrade steps use to read and change service schemas.
 */
public final class UpgradeUtils {

    private UpgradeUtils() {
    }

    /**
     * The schema of the service of that type, or the named sub-schema below it; null when there is none.
     */
    public static ServiceSchema getServiceSchema(String serviceName, String subSchemaName, SchemaType schemaType,
            SSOToken adminToken) throws UpgradeException {
        try {
            ServiceSchema schema = new ServiceSchemaManager(serviceName, adminToken).getSchema(schemaType);
            return schema == null || subSchemaName == null ? schema : schema.getSubSchema(subSchemaName);
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to read the " + schemaType + " schema of " + serviceName, e);
        }
    }

    /**
     * Leaves the attribute in the schema with no default value.
     */
    public static void removeAllAttributeDefaultValues(String serviceName, SchemaType schemaType,
            String attributeName, String subSchemaName, SSOToken adminToken) throws UpgradeException {
        ServiceSchema schema = getServiceSchema(serviceName, subSchemaName, schemaType, adminToken);
        AttributeSchema attribute = schema == null ? null : schema.getAttributeSchema(attributeName);
        if (attribute == null) {
            throw new UpgradeException("No attribute " + attributeName + " in the " + schemaType + " schema of "
                    + serviceName);
        }
        try {
            attribute.setDefaultValues(Collections.emptySet());
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to remove the default values of " + attributeName, e);
        }
    }

    /**
     * The names of the services registered in the store (those that have a schema).
     */
    public static Set<String> getExistingServiceNames(SSOToken adminToken) throws UpgradeException {
        try {
            return new ServiceManager(adminToken).getServiceNames();
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to list the services", e);
        }
    }

    /**
     * Takes the attribute out of the schema, if it is there.
     */
    public static void removeAttributeSchema(ServiceSchema schema, String attributeName) throws UpgradeException {
        try {
            schema.removeAttributeSchema(attributeName);
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to remove the attribute " + attributeName, e);
        }
    }

    /**
     * Takes the named sub-schema out of the service's schema.
     */
    public static void removeSubSchema(String serviceName, String subSchemaName, ServiceSchema schema)
            throws UpgradeException {
        try {
            schema.removeSubSchema(subSchemaName);
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to remove the sub-schema " + subSchemaName + " of " + serviceName, e);
        }
    }

    /**
     * The first value of the attribute, or null when it has none.
     */
    public static String getAttributeString(String attributeName, Map<String, Set<String>> attributes) {
        return CollectionHelper.getMapAttr(attributes, attributeName);
    }

    /**
     * The first default value of the attribute in the service's schema of that type ("global",
     * "organization"...), or null when the service, the schema or a default is absent.
     */
    public static String getAttributeValueString(String serviceName, String attributeName, String schemaType)
            throws UpgradeException {
        try {
            ServiceSchema schema = new ServiceSchemaManager(serviceName, null).getSchema(toSchemaType(schemaType));
            return schema == null ? null : getAttributeString(attributeName, schema.getAttributeDefaults());
        } catch (ServiceNotFoundException e) {
            return null;
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to read the schema of " + serviceName, e);
        }
    }

    /**
     * Adds choice values to the attribute of the schema (or of its sub-schema): i18n key -> value.
     */
    public static void addAttributeChoiceValues(String serviceName, String subSchemaName, String schemaType,
            String attributeName, Map<String, Set<String>> choiceValues) throws UpgradeException {
        ServiceSchema schema = getServiceSchema(serviceName, subSchemaName, toSchemaType(schemaType), null);
        AttributeSchema attribute = schema == null ? null : schema.getAttributeSchema(attributeName);
        if (attribute == null) {
            throw new UpgradeException("No attribute " + attributeName + " in the " + schemaType + " schema of "
                    + serviceName);
        }
        try {
            for (Map.Entry<String, Set<String>> choice : choiceValues.entrySet()) {
                for (String value : choice.getValue()) {
                    attribute.addChoiceValue(value, choice.getKey());
                }
            }
        } catch (SMSException | SSOException e) {
            throw new UpgradeException("Unable to add choice values to " + attributeName, e);
        }
    }

    private static SchemaType toSchemaType(String type) {
        for (SchemaType value : SchemaType.values()) {
            if (value.getType().equalsIgnoreCase(type)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No schema type " + type);
    }
}
