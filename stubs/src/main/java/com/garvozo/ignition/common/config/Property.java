// Stand-in for the gateway host: a named, typed property (of a user, an alarm or a notification profile).
package com.garvozo.ignition.common.config;

public class Property<T> {
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public Property(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public T getDefaultValue() { return defaultValue; }

    /** Reads this property's value from the stand-in's JSON text form. */
    public T fromText(String text) {
        return text == null ? null : type.cast(type == Boolean.class ? (Object) Boolean.valueOf(text) : text);
    }
}
