/*
 * Stand-in for the access-management server's API (not the server itself): creates the policies of a policy
 * document (Policies / Policy (name, description, active) with Rule (name; ServiceName, ResourceName and
 * AttributeValuePair actions) and Subjects / Subject (name, type) elements) through a policy manager.
 */
package com.sun.identity.policy;

import java.io.InputStream;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.sun.identity.shared.xml.XMLUtils;
import com.sun.identity.sm.ServiceSchema;
import org.braledex.openam.homedirectory.ConfigStore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads only each policy's rules and subjects, with its description and active flag, unlike the
 * server's PolicyUtils, which also creates the policy's conditions, referrals and response
 * providers.
 */
public final class PolicyUtils {

    private PolicyUtils() {
    }

    public static void createPolicies(PolicyManager policyManager, InputStream xml)
            throws PolicyException, SSOException {
        Document parsed = XMLUtils.toDOMDocument(xml);
        if (parsed == null) {
            throw new PolicyException("Unable to read the policies");
        }
        Element root = parsed.getDocumentElement();
        for (Element policy : ServiceSchema.children(root, "Policy")) {
            ObjectNode stored = JsonNodeFactory.instance.objectNode();
            stored.put("description", policy.getAttribute("description"));
            stored.put("active", !"false".equals(policy.getAttribute("active")));
            ObjectNode rules = stored.putObject("rules");
            for (Element rule : ServiceSchema.children(policy, "Rule")) {
                ObjectNode storedRule = rules.putObject(rule.getAttribute("name"));
                storedRule.put("serviceName", ServiceSchema.children(rule, "ServiceName").get(0).getAttribute("name"));
                storedRule.put("resourceName", ServiceSchema.children(rule, "ResourceName").get(0)
                        .getAttribute("name"));
                ConfigStore.putAttributes(storedRule.putObject("actions"), ServiceSchema.attributeValuePairs(rule));
            }
            ObjectNode subjects = stored.putObject("subjects");
            for (Element subject : ServiceSchema.descendants(policy, "Subject")) {
                subjects.put(subject.getAttribute("name"), subject.getAttribute("type"));
            }
            policyManager.addPolicy(policy.getAttribute("name"), stored);
        }
    }
}
