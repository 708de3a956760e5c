// Stand-in for the gateway host: an alarm that a notification is about, active or cleared, with its properties.
package com.garvozo.ignition.alarming.common;

import com.garvozo.ignition.common.config.Property;

import java.util.Map;

public record AlarmEvent(String name, boolean active, Map<String, String> properties) {
    public <T> T get(Property<T> property) { return property.from(properties); }
}
