/*
 * The constructor makes one call per user and fixes the list that the call manager queues through
 * getCalls. Each user's script is built through the script factory. The worker reports finished
 * calls back through callFinished, and notificationDone fires once the outstanding list empties.
 * The outstanding list is read by status callers and written by the worker, so both lock on the
 * job.
 */
package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.ignition.alarming.common.AlarmEvent;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The calls of one notification: one per on-call user with a phone contact. The notification is
 * done when the last call ends.
 */
public class NotificationJob {
    private final GatewayContext context;
    private final NotificationContext notificationContext;
    private final AlarmScriptFactory scriptFactory;
    private final String profileName;
    private final String auditProfile;
    private final List<CallInfo> calls = new ArrayList<>();
    private final List<CallInfo> outstanding;

    public NotificationJob(GatewayContext context, NotificationContext notificationContext, AlarmScriptFactory scriptFactory, String profileName, String auditProfile) {
        this.context = context;
        this.notificationContext = notificationContext;
        this.scriptFactory = scriptFactory;
        this.profileName = profileName;
        this.auditProfile = auditProfile;
        // Only a user's first phone contact is called, and users without one get no call. Example:
        // alice with two phone numbers and bruno with none give one call, so getTotalUsers counts
        // called users.
        for (User user : notificationContext.getUsers()) {
            user.getContactInfo().stream()
                .filter(c -> ContactType.PHONE.equals(c.type()))
                .findFirst()
                .ifPresent(c -> calls.add(new CallInfo(this, user, c.value())));
        }
        // A separate copy, so removing finished calls leaves the full list in calls.
        outstanding = new ArrayList<>(calls);
    }

    public int getTotalUsers() { return calls.size(); }

    List<CallInfo> getCalls() { return calls; }

    public synchronized List<CallInfo> getOutstandingCalls() { return new ArrayList<>(outstanding); }

    /**
     * Alarm names joined by commas, for example "HighTemp, LowLevel".
     */
    public String getDescription() {
        return notificationContext.getAlarmEvents().stream().map(AlarmEvent::name).collect(Collectors.joining(", "));
    }

    Script buildScript(User user, TTSSpeed speed) throws NoCompatibleScriptOrVoiceException {
        return scriptFactory.buildScript(context, notificationContext, user, profileName, auditProfile, speed);
    }

    /**
     * The removal and the emptiness check happen under one lock, so only the report that empties
     * the list sees last. remove returns false for a repeated report, so notificationDone cannot
     * fire twice. The callback runs outside the lock.
     */
    void callFinished(CallInfo call) {
        boolean last;
        synchronized (this) {
            last = outstanding.remove(call) && outstanding.isEmpty();
        }
        if (last) notificationContext.notificationDone();
    }
}
