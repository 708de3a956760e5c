/*
 * Acts as an alarm notification profile that reaches users by phone, turning each alarm
 * notification into a job for a CallManager built and started in onStartup. Until onStartup
 * succeeds, callManager is null, so getStatus reports not started and sendNotification fails every
 * request; a license expiry or an errored call manager blocks notifications the same way. The
 * inner TtsScriptFactory subscribes to the text-to-speech engine service and to script settings
 * record changes. It keeps a per-locale script cache that any record change drops, and its
 * buildScript pairs a script with an available voice by walking from the user's locale toward
 * English.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.alarming.notification.sip.call.CallInfo;
import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.call.NotificationJob;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.alarming.notification.sip.content.scripts.SettingsBasedScript;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.MDC;

import simpleorm.dataset.SQuery;

/**
 * Handles initiation of voice calls.
 */
public class SipNotificationProfile implements AlarmNotificationProfile {
    /**
     * Shared statuses for the fixed states; the errored state instead builds a new status on each
     * call, since it carries the call manager's current error text.
     */
    private static ProfileStatus REGISTERING = new ProfileStatus(ProfileStatus.State.Unknown, new LocalizedString("sip.Status.Registering"));
    private static ProfileStatus REGISTERED = new ProfileStatus(ProfileStatus.State.Good, new LocalizedString("sip.Status.Registered"));
    private static ProfileStatus NOTSTARTED = new ProfileStatus(ProfileStatus.State.Errored, new LocalizedString("sip.Status.NotStarted"));
    private static ProfileStatus DEMO_EXPIRED = new ProfileStatus(ProfileStatus.State.Unknown, new LocalizedString("sip.Status.DemoExpired"));

    LoggerEx logger;
    GatewayContext context;
    SipModuleHook moduleHook;
    SipNotificationSettingsRecord settings;
    /**
     * Read in the constructor and left null if that read throws; passed to every NotificationJob
     * this profile creates.
     */
    String auditProfile;
    TtsScriptFactory scriptFactory;
    String name;
    /**
     * Null until onStartup succeeds, and reset to null if startup throws; getStatus and canNotify
     * both treat null as not started.
     */
    CallManager callManager;

    /**
     * The logger name is "alarm.Notification.Sip." plus the profile name, so each profile logs
     * separately. A failure while reading the audit profile name is only logged, so construction
     * still completes. The session opened here is closed in the finally block, and errors from
     * closing it are swallowed.
     */
    public SipNotificationProfile(SipModuleHook moduleHook, GatewayContext context, String name, SipNotificationSettingsRecord settings) {
        logger = LoggerEx.newBuilder().build("alarm.Notification.Sip." + name);
        this.context = context;
        this.name = name;
        this.settings = settings;
        this.scriptFactory = new TtsScriptFactory();
        this.moduleHook = moduleHook;
        PersistenceSession sess = null;
        try {
            sess = context.getPersistenceInterface().getSession(settings.getDataSet());
            auditProfile = settings.getAuditProfileName();
        } catch (Exception e) {
            logger.error("Error retrieving audit profile name.", e);
        } finally {
            if (sess != null) {
                try {
                    sess.close();
                } catch (Exception throwaway) {
                    // Unforeseen DB errors trying to release the connection
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        return Arrays.asList(ContactType.PHONE);
    }

    public CallManager getCallManager() {
        return callManager;
    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        return CallProperties.PROPERTIES;
    }

    /**
     * Checks run in a fixed order: not started, then license expiry, then call manager state. A
     * manager in the Registered state still reports DEMO_EXPIRED once the license has expired,
     * because the license check comes first.
     */
    @Override
    public ProfileStatus getStatus() {
        if (callManager == null)
            return NOTSTARTED;
        if (moduleHook.isLicenseExpired())
            return DEMO_EXPIRED;
        switch (callManager.getState()) {
            case Errored:
                return new ProfileStatus(ProfileStatus.State.Errored, LocalizedString.createRaw(callManager.getError()));
            case Registering:
                return REGISTERING;
            case Registered:
                return REGISTERED;
            default:
                return ProfileStatus.UNKNOWN;
        }
    }

    /**
     * Creates the call manager with a voice subdirectory of the gateway temp dir and a PeersConfig
     * built from the same settings. Any exception leaves callManager null, which keeps the profile
     * rejecting notifications; the script factory subscriptions made by setup stay registered
     * until onShutdown.
     */
    public void onStartup() {
        try {
            scriptFactory.setup();
            callManager = new CallManager(settings,
                    GatewayUtils.getSubDir(context.getSystemManager().getTempDir(), SipModuleHook.VOICE_DIR).toString(),
                    new PeersConfig(settings));
            callManager.startup();
            logger.info("Sip notification profile started successfully.");
        } catch (Exception e) {
            logger.error("Error starting voice notification profile.", e);
            callManager = null;
        }
    }

    /**
     * Both steps are null-guarded, so shutdown can run after a failed or skipped startup.
     */
    @Override
    public void onShutdown() {
        if (scriptFactory != null)
            scriptFactory.teardown();
        if (callManager != null)
            callManager.shutdown();
        logger.info("Sip notification profile stopped successfully.");
    }

    /**
     * Replaces the logging MDC of the calling thread; a null map clears it instead of leaving
     * stale entries.
     */
    public void setContextMap(Map<String,String> contextMap) {
        if (contextMap != null)
            MDC.setContextMap(contextMap);
        else
            MDC.clear();
    }

    /**
     * Ends in one of four ways: rejected as failed, done with no users, done after a test-mode
     * log, or queued. Only the queued path leaves the context without a call to notificationDone
     * or notificationFailed here.
     */
    public void sendNotification(NotificationContext notificationContext) {
        if (!canNotify()) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, String.format("Cannot execute notification for profile '%s', the profile is currently in an errored state, or the demo is expired.", name));
            notificationContext.notificationFailed(new LocalizedString("sip.Failure.CannotAccept"));
        } else {
            NotificationJob job = new NotificationJob(context, notificationContext, moduleHook.getAlarmScriptFactory(), name, auditProfile);
            // Having no on-call users counts as done, not failed, and nothing is queued.
            if (job.getTotalUsers() == 0) {
                logger.warnf("No on-call users found for notification message.");
                notificationContext.notificationDone();
            } else if (notificationContext.getOrDefault(CallProperties.TEST_MODE)) {
                logTestMode(job);
                notificationContext.notificationDone();
            } else {
                callManager.queueJob(job);
            }
        }
    }

    /**
     * Builds one line per outstanding call, with missing name fields shown as empty strings. The
     * final get(0) needs at least one outstanding call; sendNotification calls this only after
     * getTotalUsers is nonzero.
     */
    protected void logTestMode(NotificationJob job) {
        StringBuffer str = new StringBuffer();
        for (CallInfo c : job.getOutstandingCalls()) {
            str.append('\n');
            str.append(String.format("Contact: %s %s (%s), Number: %s",
                    c.getUser().getOrElse(User.FirstName, ""),
                    c.getUser().getOrElse(User.LastName, ""),
                    c.getUser().getOrElse(User.Username, ""),
                    c.getNumber()));
        }
        str.append("\nFor alarm(s) on: ").append(job.getOutstandingCalls().get(0).getJobDescription()).append("\n");
        logger.infof("PHONE NOTIFICATION PROFILE '%s' IS RUNNING IN TEST MODE. The following contacts would have been called, but have not: %s", name, str.toString());
    }

    /**
     * Registering still counts as able to notify, so jobs can be queued while registration is in
     * progress.
     */
    protected boolean canNotify() {
        if (callManager == null || callManager.getState() == CallManager.CMState.Errored || moduleHook.isLicenseExpired())
            return false;
        else
            return true;
    }

    /**
     * Inner class that uses the outer profile's context, settings and logger. The script cache is
     * keyed by Locale.toString(), such as "en_US". It loads lazily and is dropped on any script
     * record change, while mgr follows the service lifecycle callbacks.
     */
    protected class TtsScriptFactory implements AlarmScriptFactory, IRecordListener<ScriptSettingsRecord>, ModuleServiceConsumer {
        /**
         * Guards every read and write of scriptsCache.
         */
        protected Object scriptLock = new Object();
        protected Map<String,ScriptSettingsRecord> scriptsCache = null;
        /**
         * Null before serviceReady announces the TTS engine manager and again after
         * serviceShutdown.
         */
        protected TTSEngineManager mgr;

        public void setup() {
            context.getModuleServicesManager().subscribe(TTSEngineManager.class, this);
            ScriptSettingsRecord.META.addRecordListener(this);
        }

        public void teardown() {
            context.getModuleServicesManager().unsubscribe(TTSEngineManager.class, this);
            ScriptSettingsRecord.META.removeRecordListener(this);
        }

        /**
         * Queries all script records once per invalidation. A null or empty result still yields an
         * empty map, so lookups return null without requerying. Two records with the same locale
         * string leave only the later one in query order.
         */
        protected void maybeLoadScripts() {
            synchronized (scriptLock) {
                if (scriptsCache == null) {
                    @SuppressWarnings("unchecked")
                    List<ScriptSettingsRecord> scripts = context.getPersistenceInterface().query(new SQuery<ScriptSettingsRecord>(ScriptSettingsRecord.META));
                    scriptsCache = new HashMap<String, ScriptSettingsRecord>();
                    if (scripts != null && scripts.size() > 0) {
                        for (ScriptSettingsRecord r : scripts)
                            scriptsCache.put(r.getLocale().toString(), r);
                    }
                }
            }
        }

        /**
         * Retrieve the script, or null if none could be found.  If scriptsCache hasn't been loaded
         * yet, this method will force it to be loaded.
         * @param l Locale
         * @return Script record.
         */
        protected ScriptSettingsRecord getScriptFor(Locale l) {
            // Loading and lookup share the lock (reentrant here), so a record listener cannot null
            // the cache between the load and the get.
            synchronized (scriptLock) {
                maybeLoadScripts();
                return scriptsCache.get(l.toString());
            }
        }

        @Override
        public Script buildScript(GatewayContext gwContext, NotificationContext context, User currentUser, String profileName, String auditProfile) throws NoCompatibleScriptOrVoiceException {
            // Read once: serviceShutdown may clear the field on another thread while this runs.
            TTSEngineManager mgr = this.mgr;
            if (mgr == null)
                throw new IllegalStateException("The voice notification manager isn't loaded.");

            String lang = currentUser.get(User.Language);
            // A blank language falls back to English; otherwise LocaleUtils parses strings like
            // "fr_CA" and throws on a malformed value.
            Locale locale = StringUtils.isBlank(lang) ? Locale.ENGLISH : LocaleUtils.toLocale(lang);

            // Each failed try drops the most specific part of the locale: "fr_CA" tries fr_CA,
            // then fr, then en. After English fails, locale becomes null. The cap of three tries
            // means a locale with a variant, such as de_CH_X, stops after de and never reaches
            // English.
            int iter = 0;
            ScriptSettingsRecord script = null;
            TTSTalker talker = null;
            do {
                script = getScriptFor(locale);
                talker = mgr.getTalkerFor(new TTSVoiceDescriptor(locale));
                if (script == null || talker == null || !talker.isAvailable()) {
                    logger.debugf("Could not find %s for locale '%s', or it is not currently available for some reason (such as demo expiration).", (script == null) ? "script" : "voice", locale);
                    if (!StringUtils.isBlank(locale.getVariant()))
                        locale = new Locale(locale.getLanguage(), locale.getCountry());
                    else if (!StringUtils.isBlank(locale.getCountry()))
                        locale = new Locale(locale.getLanguage());
                    else if (locale != null && !locale.equals(Locale.ENGLISH))
                        locale = Locale.ENGLISH;
                    else
                        locale = null;
                }
                iter++;
            } while ((script == null || talker == null || !talker.isAvailable()) && locale != null && iter < 3);

            // The message reflects only the last locale tried. A missing script takes precedence
            // over a missing or unavailable voice.
            if (script == null || talker == null || !talker.isAvailable()) {
                String msg;
                if (script == null)
                    msg = "Script not found.";
                else
                    msg = talker == null ? "No compatible voice found" : "Voice is not available, demo may be expired.";
                throw new NoCompatibleScriptOrVoiceException(msg);
            }
            // Applies the profile's configured voice rate to the talker before the script is built
            // around it.
            talker.setDesiredSpeed(settings.getVoiceRate());
            return new SettingsBasedScript(gwContext, script, talker, context, currentUser, profileName, auditProfile);
        }

        /**
         * Every add, update or delete drops the whole cache, and the next getScriptFor reloads it
         * from the database.
         */
        @Override
        public void recordAdded(ScriptSettingsRecord record) {
            synchronized (scriptLock) {
                scriptsCache = null;
            }
        }

        @Override
        public void recordUpdated(ScriptSettingsRecord record) {
            synchronized (scriptLock) {
                scriptsCache = null;
            }
        }

        /**
         * Only the key of the deleted record arrives, which suffices because no single entry is
         * removed.
         */
        @Override
        public void recordDeleted(KeyValue key) {
            synchronized (scriptLock) {
                scriptsCache = null;
            }
        }

        @Override
        public void serviceReady(Class<?> serviceClass) {
            // Notifications for other service classes are ignored.
            if (serviceClass == TTSEngineManager.class)
                mgr = context.getModuleServicesManager().getService(TTSEngineManager.class);
        }

        @Override
        public void serviceShutdown(Class<?> serviceClass) {
            // Clearing the manager makes buildScript throw IllegalStateException until
            // serviceReady fires again.
            if (serviceClass == TTSEngineManager.class)
                mgr = null;
        }
    }

}
