// Stand-in for the gateway host: a named, typed property (of a user, an alarm or a notification profile).
package com.garvozo.ignition.common.config;

import java.util.Map;

public class Property<T> {
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public Property(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /** This property's value among values kept as text by name, or its default. */
    public T from(Map<String, String> values) {
        String text = values.get(name);
        return text == null ? defaultValue : type.cast(type == Boolean.class ? (Object) Boolean.valueOf(text) : text);
    }
}
