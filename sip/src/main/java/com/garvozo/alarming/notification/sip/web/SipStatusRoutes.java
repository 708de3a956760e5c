/*
 * Exposes three read-only JSON routes: the TTS voices, a summary of every SIP notification
 * profile, and the detail of one profile chosen by name. Profiles are found by asking the alarm
 * notification manager for each profile name and keeping only the SIP profiles. Each profile is
 * written with its status, its current call and its queued calls, and each call is written through
 * the CallInfo overload of toJson. Call mountRoutes after construction. Handlers read the gateway
 * context from each request.
 */
package com.garvozo.alarming.notification.sip.web;

import com.garvozo.alarming.notification.sip.call.CallInfo;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import jakarta.servlet.http.HttpServletResponse;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipStatusRoutes {

    private final RouteGroup routes;

    /**
     * Only the route group is kept; the context argument is not stored.
     */
    public SipStatusRoutes(GatewayContext context, RouteGroup group) {
        routes = group;
    }

    public void mountRoutes() {
        routes.newRoute("/status/voices")
                .handler(this::getVoices)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .mount();
        routes.newRoute("/status/profiles")
                .handler(this::getProfiles)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .mount();
        routes.newRoute("/status/profile/:name")
                .handler(this::getDetail)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .mount();
    }

    /**
     * If no TTS engine service is registered, the response is {"voices":[]} rather than an error.
     * Each voice is written as its name and locale string.
     */
    private JSONObject getVoices(RequestContext req, HttpServletResponse res) throws JSONException {
        JSONArray voices = new JSONArray();
        final TTSEngineManager engine = req.getGatewayContext().getModuleServicesManager().getService(TTSEngineManager.class);
        if (engine != null) {
            for (TTSVoiceDescriptor voice : engine.getVoices()) {
                voices.put(
                        new JSONObject()
                                .put("name", voice.getName())
                                .put("locale", voice.getLocale().toString())
                );
            }
        }

        return new JSONObject().put("voices", voices);
    }

    private JSONObject getProfiles(
            final RequestContext req,
            final HttpServletResponse res
    ) throws JSONException {
        JSONArray profiles = new JSONArray();

        // Each entry uses the same per-profile JSON that the detail route returns.
        for (SipNotificationProfile profile : getSipProfiles(req.getGatewayContext()))
            profiles.put(toJson(profile));

        return new JSONObject().put("profiles", profiles);
    }

    private JSONObject getDetail(
            final RequestContext req,
            final HttpServletResponse res
    ) throws JSONException {
        // The name comes from the :name path segment and is matched case-sensitively against the
        // first profile with that exact name. When nothing matches, org.json's put with a null
        // value drops the key, so the response is an empty object.
        final String name = req.getParameter("name");
        final Optional<SipNotificationProfile> profile
                = getSipProfiles(req.getGatewayContext()).stream().filter(sip -> sip.getName().equals(name)).findFirst();

        return new JSONObject().put(
            "profileDetails",
            profile.isPresent() ? toJson(profile.get()) : null
        );
    }

    /**
     * Returns an empty list when the alarm notification service is absent. The isInstance filter
     * drops non-SIP profiles and also any null returned for a name.
     */
    private List<SipNotificationProfile> getSipProfiles(GatewayContext context) {
        AlarmNotificationContext notificationContext
                = context.getModuleServicesManager().getService(AlarmNotificationContext.class);

        if (notificationContext != null) {
            final AlarmNotificationManager alarmNotificationManager = notificationContext.getAlarmNotificationManager();

            return alarmNotificationManager.getProfileNames()
                    .stream()
                    .map(alarmNotificationManager::getProfile)
                    .filter(SipNotificationProfile.class::isInstance)
                    .map(SipNotificationProfile.class::cast).toList();
        }

        return Collections.emptyList();
    }

    /**
     * The contact is the last component of the user's path, or "Unknown" when the call has no
     * user.
     */
    private JSONObject toJson(final CallInfo current) throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("contact", current.getUser() == null ? "Unknown" : current.getUser().getPath().getLastPathComponent());
        json.put("number", current.getNumber());

        // A call with no start time has not been placed yet, so its duration is the time spent
        // waiting. A started call shows its start time in the default date-time format and the
        // time elapsed since then.
        if (current.getStartTime() == null) {
            json.put("starttime", "Waiting to call...");
            json.put("duration", FormatUtil.formatDuration(current.getWaitTimeMS()));
        } else {
            json.put("starttime", DateFormat.getDateTimeInstance().format(new Date(current.getStartTime())));
            json.put("duration", FormatUtil.formatDurationSince(current.getStartTime()));
        }

        json.put("state", current.getState().toString());
        json.put("desc", current.getJobDescription());

        return json;
    }

    /**
     * The status label is the enum constant name of the profile's state.
     */
    private JSONObject toJson(final SipNotificationProfile profile) throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("name", profile.getName());
        json.put("status", new JSONObject()
                .put("label", profile.getStatus().getState().name())
                .put("message", profile.getStatus().getMessage()));

        // Write the current call and queue.
        final JSONObject calls = new JSONObject();
        // The calls object is attached before it is filled; later puts on it still appear in the
        // output because json holds the same object.
        json.put("calls", calls);

        final CallInfo current = profile.getCallManager().getCurrentCallDetails();
        // "current" is left out when no call is active. "queue" is always written, even as an
        // empty array.
        if (current != null)
            calls.put("current", this.toJson(current));

        final JSONArray queue = new JSONArray();
        for (CallInfo info : profile.getCallManager().getOutstandingQueue())
            queue.put(this.toJson(info));

        calls.put("queue", queue);

        return json;
    }
}
