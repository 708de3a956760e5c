package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

/**
 * Builds the call script for a user. Each implementation overrides one form: the form without a
 * speed speaks at the normal rate, the form with a speed leaves the rate to the implementation.
 */
public interface AlarmScriptFactory {
    default Script buildScript(GatewayContext gwContext, NotificationContext context, User currentUser, String profileName, String auditProfile) throws NoCompatibleScriptOrVoiceException {
        return buildScript(gwContext, context, currentUser, profileName, auditProfile, TTSSpeed.Normal);
    }

    default Script buildScript(GatewayContext gwContext, NotificationContext context, User currentUser, String profileName, String auditProfile, TTSSpeed speed) throws NoCompatibleScriptOrVoiceException {
        return buildScript(gwContext, context, currentUser, profileName, auditProfile);
    }
}
