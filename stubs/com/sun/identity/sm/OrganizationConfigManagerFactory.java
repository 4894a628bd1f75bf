/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the factory of realm managers.
 */
package com.sun.identity.sm;

import com.iplanet.sso.SSOToken;

public class OrganizationConfigManagerFactory {

    public OrganizationConfigManager create(SSOToken token, String realm) throws SMSException {
        return new OrganizationConfigManager(token, realm);
    }
}
