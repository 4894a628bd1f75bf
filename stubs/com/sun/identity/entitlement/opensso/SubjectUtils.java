/*
 * Stand-in for the access-management server's API (not the server itself): the subjects that the entitlement
 * calls are made as. The stand-ins check no rights, so the subjects carry no principals.
 */
package com.sun.identity.entitlement.opensso;

import javax.security.auth.Subject;

import com.iplanet.sso.SSOToken;

public final class SubjectUtils {

    private SubjectUtils() {
    }

    public static Subject createSubject(SSOToken token) {
        return new Subject();
    }

    public static Subject createSuperAdminSubject() {
        return new Subject();
    }
}
