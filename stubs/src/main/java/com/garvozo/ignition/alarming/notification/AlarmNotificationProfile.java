// Stand-in for the gateway host: a profile that delivers alarm notifications.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.Collection;

public interface AlarmNotificationProfile {
    String getName();

    Collection<ContactType> getSupportedContactTypes();

    Collection<NotificationProfileProperty<?>> getProperties();

    ProfileStatus getStatus();

    void sendNotification(NotificationContext notificationContext);

    void onShutdown();
}
