/*
 * Stand-in for the access-management server's API (not the server itself): the policies of one realm, kept in
 * config.json under "policies" -> realm -> policy name. Each call reads the store afresh and each change is
 * written back at once.
 */
package com.sun.identity.policy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.homedirectory.ConfigStore;

public class PolicyManager {

    private static final String POLICIES = "policies";

    private final String realm;

    public PolicyManager(SSOToken token, String realm) throws SSOException, PolicyException {
        this.realm = realm;
    }

    /**
     * The names of the realm's policies that match the pattern ("*" matches any run of characters).
     */
    public Set<String> getPolicyNames(String pattern) throws SSOException, PolicyException {
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        Set<String> names = new LinkedHashSet<>();
        for (String name : ConfigStore.names(ConfigStore.find(ConfigStore.read(), List.of(POLICIES, realm)))) {
            if (name.matches(regex)) {
                names.add(name);
            }
        }
        return names;
    }

    public void removePolicy(String policyName) throws SSOException, PolicyException {
        ObjectNode root = ConfigStore.read();
        ObjectNode policies = ConfigStore.find(root, List.of(POLICIES, realm));
        if (policies == null || policies.remove(policyName) == null) {
            throw new PolicyException("No policy " + policyName + " in realm " + realm);
        }
        ConfigStore.write(root);
    }

    /**
     * Stores a new policy of the realm.
     */
    void addPolicy(String policyName, ObjectNode policy) throws PolicyException {
        ObjectNode root = ConfigStore.read();
        ObjectNode policies = ConfigStore.findOrCreate(root, List.of(POLICIES, realm));
        if (policies.has(policyName)) {
            throw new PolicyException("Policy " + policyName + " already exists in realm " + realm);
        }
        policies.set(policyName, policy);
        ConfigStore.write(root);
    }
}
