/*
 * Stand-in for the access-management server's API (not the server itself): makes the application service of a
 * realm.
 */
package org.braledex.openam.entitlement.service;

import javax.security.auth.Subject;

public class ApplicationServiceFactory {

    public ApplicationService create(Subject subject, String realm) {
        return new ApplicationService(realm);
    }
}
