// Stand-in for the gateway host: the alarm notification service that modules find through the module services.
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;

public class AlarmNotificationContext {
    private final AlarmNotificationManager manager;

    public AlarmNotificationContext(AlarmNotificationManager manager) { this.manager = manager; }

    public AlarmNotificationManager getAlarmNotificationManager() { return manager; }
}
