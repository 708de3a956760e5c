package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.List;

/**
 * The alarm property and the notification properties the SIP profile reads.
 */
public class CallProperties {
    /**
     * Spoken instead of the active/clear message when an alarm sets it.
     */
    public static final Property<String> CUSTOM_MESSAGE = new Property<>("CustomPhoneMessage", String.class, null);

    /**
     * With test mode on, the profile logs who would be called instead of calling.
     */
    public static final NotificationProfileProperty<Boolean> TEST_MODE = new NotificationProfileProperty<>("TestMode", Boolean.class, false);

    public static final List<NotificationProfileProperty<?>> PROPERTIES = List.of(TEST_MODE);
}
