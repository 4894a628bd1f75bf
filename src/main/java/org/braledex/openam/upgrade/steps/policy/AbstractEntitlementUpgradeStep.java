package org.braledex.openam.upgrade.steps.policy;

import java.security.PrivilegedAction;

import com.iplanet.sso.SSOToken;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * The base of the upgrade steps that add entitlement data (resource types, applications) to the realms.
 */
public abstract class AbstractEntitlementUpgradeStep extends AbstractUpgradeStep {

    public AbstractEntitlementUpgradeStep(PrivilegedAction<SSOToken> adminTokenAction,
            ConnectionFactory connectionFactory) {
        super(adminTokenAction, connectionFactory);
    }
}
