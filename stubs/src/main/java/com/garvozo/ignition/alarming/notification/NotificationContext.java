// Stand-in for the gateway host: one notification handed to a profile: on-call users, alarms, profile properties, and its outcome.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.AlarmEvent;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationContext {
    private final List<User> users;
    private final List<AlarmEvent> alarms;
    private final Map<String, String> properties;
    private final List<String> acknowledgements = new CopyOnWriteArrayList<>();
    private final CompletableFuture<String> outcome = new CompletableFuture<>();

    public NotificationContext(List<User> users, List<AlarmEvent> alarms, Map<String, String> properties) {
        this.users = users;
        this.alarms = alarms;
        this.properties = properties;
    }

    public List<User> getUsers() { return users; }

    public List<AlarmEvent> getAlarmEvents() { return alarms; }

    public <T> T getOrDefault(NotificationProfileProperty<T> property) { return property.from(properties); }

    public void acknowledge(AlarmEvent alarm, User user, String auditProfile) {
        acknowledgements.add("acknowledged '%s' by %s (audit profile: %s)".formatted(alarm.name(), user.getId(), auditProfile));
    }

    public void notificationDone() { outcome.complete("done"); }

    public void notificationFailed(LocalizedString message) { outcome.complete("failed: " + message); }

    public List<String> getAcknowledgements() { return acknowledgements; }

    public CompletableFuture<String> getOutcome() { return outcome; }
}
