// Stand-in for the gateway host: a resource type of a module.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {
    public ResourcePath subPath(String name) { return new ResourcePath(this, name); }

    public ResourcePath childPath(String name) { return subPath(name); }
}
