/*
 * Stand-in for the access-management server's API (not the server itself): a resource type (its UUID, name,
 * resource patterns and actions). The resource-type service stores it in config.json as the JSON of its
 * properties.
 */
package org.braledex.openam.entitlement;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ResourceType {

    private final String uuid;
    private final String name;
    private final String description;
    private final List<String> patterns;
    private final Map<String, Boolean> actions;

    private ResourceType(Builder builder) {
        this.uuid = builder.uuid;
        this.name = builder.name;
        this.description = builder.description;
        this.patterns = builder.patterns;
        this.actions = builder.actions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    /**
     * The actions, each with its default outcome.
     */
    public Map<String, Boolean> getActions() {
        return actions;
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }

    /**
     * Collects the properties of a resource type.
     */
    public static final class Builder {

        private String uuid;
        private String name;
        private String description;
        private List<String> patterns = List.of();
        private Map<String, Boolean> actions = Map.of();

        public Builder setUUID(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPatterns(Collection<String> patterns) {
            this.patterns = List.copyOf(patterns);
            return this;
        }

        public Builder setActions(Map<String, Boolean> actions) {
            this.actions = Map.copyOf(actions);
            return this;
        }

        public ResourceType build() {
            return new ResourceType(this);
        }
    }
}
