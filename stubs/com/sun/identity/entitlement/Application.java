/*
 * Stand-in for the access-management server's API (not the server itself): an entitlement application (policy
 * set). The application service stores it in config.json as the JSON of its properties.
 */
package com.sun.identity.entitlement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds an application's properties: the resource type UUIDs start as an empty set, subjects and
 * conditions stay null until set, and the combiner is kept only as its class's simple name.
 */
public class Application {

    private String name;
    private String displayName;
    private String description;
    private ApplicationType applicationType;
    private final Set<String> resourceTypeUuids = new LinkedHashSet<>();
    private Set<String> subjects;
    private Set<String> conditions;
    private String entitlementCombinerName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public Set<String> getResourceTypeUuids() {
        return resourceTypeUuids;
    }

    public void addResourceTypeUuid(String uuid) {
        resourceTypeUuids.add(uuid);
    }

    public Set<String> getSubjects() {
        return subjects;
    }

    public void setSubjects(Set<String> subjects) {
        this.subjects = subjects;
    }

    public Set<String> getConditions() {
        return conditions;
    }

    public void setConditions(Set<String> conditions) {
        this.conditions = conditions;
    }

    public String getEntitlementCombinerName() {
        return entitlementCombinerName;
    }

    public void setEntitlementCombinerName(Class<?> entitlementCombiner) {
        this.entitlementCombinerName = entitlementCombiner.getSimpleName();
    }
}
