package org.braledex.openam.upgrade;

import java.util.Collections;
import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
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
}
