// Stand-in for the gateway host: where a resource lives: its type and its name.
package com.garvozo.ignition.common.resourcecollection;

public record ResourcePath(ResourceType type, String name) {
    @Override
    public String toString() { return type.moduleId() + "/" + type.typeId() + "/" + name; }
}
