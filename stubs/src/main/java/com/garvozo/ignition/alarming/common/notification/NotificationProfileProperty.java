// Stand-in for the gateway host: a property that a notification sets for a profile.
package com.garvozo.ignition.alarming.common.notification;

import com.garvozo.ignition.common.config.Property;

public class NotificationProfileProperty<T> extends Property<T> {
    public NotificationProfileProperty(String name, Class<T> type, T defaultValue) { super(name, type, defaultValue); }
}
