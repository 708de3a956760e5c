/*
 * Registers the SipNotification profile type with its settings table. For each profile record the
 * host hands over, it builds a SipNotificationProfile from the module hook, the context, the
 * profile name and the settings, and starts it before returning it.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * The "SipNotification" profile type: each profile of the type gets a started SipNotificationProfile.
 */
public class SipNotificationProfileExtensionPoint extends ExtensionPoint<SipNotificationSettingsRecord> {
    public static final String TYPE_ID = "SipNotification";

    private final SipModuleHook moduleHook;

    public SipNotificationProfileExtensionPoint(SipModuleHook moduleHook) {
        // The settings META tells the host which table holds the settings for this type.
        super(TYPE_ID, SipNotificationSettingsRecord.META);
        this.moduleHook = moduleHook;
    }

    @Override
    public AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profile, SipNotificationSettingsRecord settings) {
        SipNotificationProfile sip = new SipNotificationProfile(moduleHook, context, profile.getName(), settings);
        // The profile is started before it is returned; a profile built without onStartup reports
        // 'Not started'.
        sip.onStartup();
        return sip;
    }
}
