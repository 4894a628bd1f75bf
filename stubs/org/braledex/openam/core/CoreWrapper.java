/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the injectable wrapper around the service-management managers.
 */
package org.braledex.openam.core;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchemaManager;

public class CoreWrapper {

    public ServiceConfigManager getServiceConfigManager(String serviceName, SSOToken token)
            throws SMSException, SSOException {
        return new ServiceConfigManager(serviceName, token);
    }

    public ServiceSchemaManager getServiceSchemaManager(String serviceName, SSOToken token)
            throws SMSException, SSOException {
        return new ServiceSchemaManager(serviceName, token);
    }
}
