/*
 * Stand-in for the access-management server's API (not the server itself): 
 * creates the configuration managers of services in the store, as the administrator.
 */
package org.braledex.openam.sm;

import java.security.PrivilegedAction;

import javax.inject.Inject;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;

public class ServiceConfigManagerFactory {

    private final PrivilegedAction<SSOToken> adminTokenAction;

    @Inject
    public ServiceConfigManagerFactory(PrivilegedAction<SSOToken> adminTokenAction) {
        this.adminTokenAction = adminTokenAction;
    }

    public ServiceConfigManager create(String serviceName, String version) throws SMSException, SSOException {
        return new ServiceConfigManager(adminTokenAction.run(), serviceName, version);
    }
}
