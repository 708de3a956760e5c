// Stand-in for the gateway host: the resource form of an alarm notification profile.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class AlarmNotificationProfileConfig {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.alarm-notification", "alarm-notification-profile");
}
