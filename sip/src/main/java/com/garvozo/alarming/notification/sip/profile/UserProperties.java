package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.common.config.Property;

/**
 * User properties the SIP profile reads.
 */
public class UserProperties {
    /**
     * The PIN a user keys in to hear alarms; a user without one is not challenged.
     */
    public static final Property<String> PIN = new Property<>("PIN", String.class, null);
}
