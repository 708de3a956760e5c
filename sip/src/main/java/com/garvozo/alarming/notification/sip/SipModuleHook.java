/*
 * Wires SIP voice alarm notification into the gateway: setup registers the message bundle, the
 * phone contact type, the call script resource type and built-in default scripts, then subscribes
 * to the alarm notification service and creates the script factory. Startup registers the custom
 * message property and the PIN user property, seeds default scripts into a new configuration,
 * stores the license and starts the factory; shutdown undoes these steps. Legacy settings records
 * are migrated to nested JSON with an encrypted password. The inner TtsScriptFactory keeps a
 * per-locale cache of call scripts and pairs each with a text-to-speech voice when a call script
 * is built.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleLocaleException;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptException;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleVoiceException;
import com.garvozo.alarming.notification.sip.content.scripts.SettingsBasedScript;
import com.garvozo.alarming.notification.sip.content.scripts.VoiceUnavailableException;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.CallScriptMigrationStrategy;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileExtensionPoint;
import com.garvozo.alarming.notification.sip.profile.SipNotificationSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.alarming.notification.sip.web.CallScriptRoutes;
import com.garvozo.alarming.notification.sip.web.SipStatusRoutes;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.RecordUtils;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import simpleorm.dataset.SFieldMeta;

public class SipModuleHook extends AbstractGatewayModuleHook implements ModuleServiceConsumer {

    public static final String MODULE_ID = "com.garvozo.sip-notification";
    public static final String VOICE_DIR = "voice";
    /**
     * Built with new Locale("es") for Spanish because java.util.Locale has no predefined Spanish
     * constant.
     */
    protected static final Locale[] DEFAULT_SCRIPTS = {
            Locale.ENGLISH,
            Locale.ITALIAN,
            Locale.FRENCH,
            new Locale("es") // Spanish
    };
    private static final String ALARM_NOTIFICATION_MODULEID = "com.garvozo.alarm-notification";

    private static final String TWILIO_MODULE_ID = "com.garvozo.twilio";
    /**
     * Shared by the hook and both inner classes, which reach it through SipModuleHook.this.log.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Voice");
    private GatewayContext context = null;
    /**
     * Stays null until serviceReady reports the alarm notification service and is cleared again by
     * serviceShutdown, so readers must allow for null.
     */
    @Nullable
    private AlarmNotificationContext alarmContext;
    /**
     * Null until startup calls updateLicenseState, and isLicenseExpired treats that null as
     * expired.
     */
    private LicenseState license = null;
    private TtsScriptFactory ttsScriptFactory;

    /**
     * Builds one overridable resource per default call script config in the given collection,
     * keyed by the config's locale string under the call script resource type and holding the
     * config as Gson JSON in config.json. Setup uses the "system" collection and startup the
     * "core" collection.
     */
    private static List<Resource> defaultCallScriptResources(String collection) {
        return CallScriptConfig.DefaultScripts.getAll()
            .stream()
            .map(config -> Resource.newBuilder()
                .setResourceCollectionName(collection)
                .setResourcePath(CallScriptConfig.RESOURCE_TYPE.subPath(config.getLocaleString()))
                .setOverridable(true)
                .setDocumentation("Default %s Call Script".formatted(config.getLocale().getDisplayName()))
                .putData("config.json", new Gson().toJson(config))
                .build())
            .toList();
    }

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        BundleUtil.get()
            .addBundle("sip", getClass(), "SipNotification");
        // The phone contact type is registered here and unregistered in shutdown, so both steps
        // must stay paired.
        var usm = context.getUserSourceManager();
        usm.registerContactType(ContactType.PHONE);

        var cm = context.getConfigurationManager();
        // The resource type meta must be registered before the system resources of that type are
        // added on the next line.
        cm.getResourceTypeMetaRegistry().register(CallScriptConfig.META);
        cm.addSystemResources(defaultCallScriptResources("system"));

        context.getModuleServicesManager().subscribe(AlarmNotificationContext.class, this);

        // Created in setup but only started in startup, since it needs the gateway context and the
        // configuration manager set up above.
        ttsScriptFactory = new TtsScriptFactory(context);
    }

    @Override
    public void startup(LicenseState activationState) {
        context.getAlarmManager()
            .registerExtendedConfigProperties(
                ALARM_NOTIFICATION_MODULEID,
                CallProperties.CUSTOM_MESSAGE
            );

        var moduleManager = context.getModuleManager();

        var userSourceManager = context.getUserSourceManager();
        // Registers PIN when the module with TWILIO_MODULE_ID is not loaded, or when it is loaded
        // but PIN is not yet among the registered user properties.
        if (moduleManager.getModule(TWILIO_MODULE_ID) == null || !userSourceManager
            .getRegisteredUserProperties()
            .contains(UserProperties.PIN)) {
            userSourceManager.registerUserProperties(UserProperties.PIN);
        }

        var cm = context.getConfigurationManager();
        // Default scripts are seeded only into a brand-new configuration, and the filter skips any
        // path that already holds a resource, so existing scripts are never replaced by a create
        // operation.
        if (cm.isNewConfiguration()) {
            try {
                cm.push(defaultCallScriptResources("core").stream()
                    .filter(resource -> cm.getResource(resource.getResourcePath()).isEmpty())
                    .map(ChangeOperation::newCreateOp)
                    .toList());
            } catch (PushException e) {
                // A failed push is only logged, so startup continues and the built-in system
                // scripts from setup remain.
                log.warn("Unable to create default call scripts", e);
            }
        }

        updateLicenseState(activationState);
        ttsScriptFactory.startup();
    }

    /**
     * Synchronized together with isLicenseExpired so that a license change is seen by threads
     * checking expiry.
     */
    synchronized public void updateLicenseState(LicenseState state) {
        license = state;
    }

    synchronized public boolean isLicenseExpired() {
        // Counts as expired both before any license is stored and when the stored license reports
        // an expired trial.
        return license == null || license.isTrialExpired();
    }

    @SuppressWarnings("unused")
    public String getVoiceDir() {
        // Resolves the "voice" subdirectory of the gateway temp directory through
        // GatewayUtils.getSubDir and returns it as a path string.
        return GatewayUtils.getSubDir(context.getSystemManager()
                .getTempDir(), VOICE_DIR)
            .toString();
    }

    @Override
    public void shutdown() {
        context.getModuleServicesManager().unsubscribe(AlarmNotificationContext.class, this);

        context.getAlarmManager()
            .unregisterExtendedConfigProperties(ALARM_NOTIFICATION_MODULEID);

        var userSourceManager = context.getUserSourceManager();
        var moduleManager = context.getModuleManager();
        // Mirrors startup: PIN is left registered when the module with TWILIO_MODULE_ID is loaded,
        // since that module also uses the property.
        if (moduleManager.getModule(TWILIO_MODULE_ID) == null) {
            userSourceManager.unregisterUserProperties(UserProperties.PIN);
        }

        userSourceManager.unregisterContactType(ContactType.PHONE);

        BundleUtil.get()
            .removeBundle("sip");

        ttsScriptFactory.shutdown();
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Two migrations run: the extension point strategy moves legacy SipNotification settings
        // rows linked to alarm notification profiles, using the custom encoder below, and
        // CallScriptMigrationStrategy handles call scripts.
        return List.of(
            ExtensionPointRecordMigrationStrategy.newBuilder("SipNotification")
                .resourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
                .profileMeta(AlarmNotificationProfileRecord.META)
                .settingsRecordForeignKey(SipNotificationSettingsRecord.Profile)
                .settingsMeta(SipNotificationSettingsRecord.META)
                .withSettingsEncoder(new SipNotificationSettingsEncoder())
                .build(),
            new CallScriptMigrationStrategy()
        );
    }

    @Override
    public List<? extends ExtensionPoint<?>> getExtensionPoints() {
        // On the Edge platform edition no SIP profile type is offered, so an empty list is
        // returned.
        return PlatformEdition.isEdge()
            ? Collections.emptyList()
            : List.of(new SipNotificationProfileExtensionPoint(this));
    }

    @Override
    public void serviceReady(Class<?> serviceClass) {
        // Compares by class identity, so other services reported to this consumer are ignored.
        if (serviceClass == AlarmNotificationContext.class) {
            alarmContext = context.getModuleServicesManager()
                .getService(AlarmNotificationContext.class);
        }
    }

    @Override
    public void serviceShutdown(Class<?> serviceClass) {
        if (serviceClass == AlarmNotificationContext.class) {
            alarmContext = null;
        }
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new SipStatusRoutes(context, routes).mountRoutes();
        new CallScriptRoutes(this).mount(routes);
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("sip");
    }

    /**
     * Both getters return the same TtsScriptFactory instance, one typed as the AlarmScriptFactory
     * interface and one as the concrete class.
     */
    public AlarmScriptFactory getAlarmScriptFactory() { return ttsScriptFactory; }

    public TtsScriptFactory getTtsScriptFactory() { return ttsScriptFactory; }

    /**
     * Encodes one legacy SIP settings record into the grouped JSON layout; all of it comes from
     * the base delegate except the password, which is replaced with an embedded encrypted secret.
     */
    private class SipNotificationSettingsEncoder extends DefaultRecordEncodingDelegate {

        /**
         * Maps each legacy column to a dotted name; the prefix gives its group, for example Host
         * becomes "voipGateway.host" and RtpPort becomes "advanced.rtpPort".
         */
        private static Map<SFieldMeta, String> getFieldCustomNames() {
            var customNames = new HashMap<SFieldMeta, String>();

            customNames.put(SipNotificationSettingsRecord.Host, "voipGateway.host");
            customNames.put(SipNotificationSettingsRecord.Username, "voipGateway.username");
            customNames.put(SipNotificationSettingsRecord.Password, "voipGateway.password");
            customNames.put(SipNotificationSettingsRecord.OutboundProxy, "voipGateway.outboundProxy");

            customNames.put(SipNotificationSettingsRecord.AnswerTimeout, "callSettings.answerTimeout");
            customNames.put(SipNotificationSettingsRecord.MaxQueue, "callSettings.maxQueue");
            customNames.put(SipNotificationSettingsRecord.MaxCallDuration, "callSettings.maxCallDuration");
            customNames.put(SipNotificationSettingsRecord.UseFairScheduling, "callSettings.useFairScheduling");
            customNames.put(SipNotificationSettingsRecord.VoiceRate, "callSettings.voiceRate");

            customNames.put(SipNotificationSettingsRecord.AuthId, "advanced.authId");
            customNames.put(SipNotificationSettingsRecord.SipPort, "advanced.sipPort");
            customNames.put(SipNotificationSettingsRecord.RtpPort, "advanced.rtpPort");
            customNames.put(SipNotificationSettingsRecord.LocalAddress, "advanced.localAddress");
            customNames.put(SipNotificationSettingsRecord.BackupLocalAddress, "advanced.backupLocalAddress");
            customNames.put(SipNotificationSettingsRecord.PublicAddress, "advanced.publicAddress");
            customNames.put(SipNotificationSettingsRecord.MediaDebugEnabled, "advanced.mediaDebugEnabled");

            return customNames;
        }

        SipNotificationSettingsEncoder() {
            // The last argument picks the record's name from the field that RecordUtils finds as
            // its name field, or null if the record has none.
            super(
                getFieldCustomNames(),
                Collections.emptySet(),
                Set.of(
                    SipNotificationSettingsRecord.Password
                ),
                Collections.emptyMap(),
                rec -> RecordUtils.findNameField(rec.getMeta())
                    .map(rec::getString)
                    .orElse(null)
            );
        }

        /**
         * Returns JsonNull when the stored password is null or cannot be encrypted, so the record
         * still migrates, just without a password. Otherwise the encrypted JSON is wrapped in an
         * embedded SecretConfig and serialized with the secret-aware Gson.
         */
        private JsonElement encryptPassword(RecordEncodingContext context) {
            PersistentRecord rec = context.getPersistentRecord();
            String password = rec.getString(SipNotificationSettingsRecord.Password);

            if (password == null) {
                return JsonNull.INSTANCE;
            }

            JsonElement encryptedPassword;

            // Try-with-resources closes the Plaintext as soon as encryption finishes or fails.
            try (Plaintext plaintext = Plaintext.fromString(password)) {
                encryptedPassword = context
                    .getMigrationContext()
                    .getSystemEncryptionService()
                    .encryptToJson(plaintext);
            } catch (SystemEncryptionServiceException e) {
                SipModuleHook.this.log.error("Failed to encrypt password.", e);
                return JsonNull.INSTANCE;
            }

            return getSecretGson().toJsonTree(
                SecretConfig.embedded(encryptedPassword),
                SecretConfig.class
            );
        }

        @Override
        public JsonElement encodeRecord(RecordEncodingContext context) {
            // Expects the base encoding to be a JsonObject with a "voipGateway" object, which the
            // dotted "voipGateway.*" names above are meant to produce.
            JsonObject res = (JsonObject) super.encodeRecord(context);

            JsonElement passwordJson = encryptPassword(context);
            // Overwrites whatever the base encoder wrote for the password with the encrypted
            // secret or JsonNull.
            res.getAsJsonObject("voipGateway")
                .add("password", passwordJson);

            return res;
        }
    }

    /**
     * Watches every call script resource, caches lookups by locale and, once the TTS engine
     * manager is available, builds scripts that combine a locale's call script with a voice for
     * that locale.
     */
    public class TtsScriptFactory extends NamedResourceHandler<CallScriptConfig> implements
        AlarmScriptFactory,
        ModuleServiceConsumer {
        /**
         * Guards scriptsCache, which is read by call threads in getScriptFor and cleared by
         * resource callbacks.
         */
        private final Object scriptLock = new Object();
        private final Map<Locale, CallScriptConfig> scriptsCache = new HashMap<>();
        /**
         * Set and cleared through serviceReady and serviceShutdown; buildScript refuses to run
         * while it is null.
         */
        private TTSEngineManager mgr;

        private TtsScriptFactory(GatewayContext context) {
            super(context, CallScriptConfig.META);
        }

        @Override
        protected boolean filter(DecodedResource<CallScriptConfig> resource) {
            // Accepts every decoded call script, so any locale that has a resource can be found.
            return true;
        }

        @Override
        protected void onStartup() {
            super.onStartup();

            // The factory subscribes for the TTS engine manager only after the base handler has
            // started, and onShutdown drops that subscription.
            SipModuleHook.this.context.getModuleServicesManager().subscribe(TTSEngineManager.class, this);
        }

        @Override
        protected void onShutdown() {
            super.onShutdown();
            SipModuleHook.this.context.getModuleServicesManager().unsubscribe(TTSEngineManager.class, this);
        }

        @Override
        @SuppressWarnings("DuplicatedCode")
        public Script buildScript(
            GatewayContext gwContext,
            NotificationContext context,
            User currentUser,
            String profileName,
            String auditProfile,
            TTSSpeed speed
        ) throws NoCompatibleScriptOrVoiceException, IllegalStateException {
            // Fails fast when the TTS engine manager service has not been reported ready or has
            // shut down.
            if (mgr == null) {
                throw new IllegalStateException("The voice notification manager isn't loaded.");
            }

            String lang = currentUser.get(User.Language);

            // A blank user language falls back to English; otherwise LocaleUtils parses strings
            // such as "fr_CA" into a Locale.
            Locale locale = StringUtils.isBlank(lang)
                ? Locale.ENGLISH
                : LocaleUtils.toLocale(lang);

            int i = 0;

            // Downgrade the locale if we don't have a script or an available voice for it
            CallScriptConfig script;
            TTSTalker talker;
            try (var mdc = SipModuleHook.this.log.mdcPutClosable("profileName", profileName)) {
                SipModuleHook.this.log.debugf("Building script for user '%s' with locale '%s'", currentUser.getId(), locale);
                // Each failed try drops one part of the locale: variant, then country, then falls
                // back to English, and after English nothing is left. At most three tries are
                // made. Example: "fr_CA" without a script tries fr_CA, moves to fr, finds the
                // French script and voice there and stops on the second try.
                do {
                    script = getScriptFor(locale);
                    talker = mgr.getTalkerFor(new TTSVoiceDescriptor(locale));

                    // The same test as the loop condition, so the locale changes only when this
                    // try failed.
                    if (script == null || talker == null || !talker.isAvailable()) {
                        SipModuleHook.this.log.debugf(
                            "Could not find %s for locale '%s', or it is not currently available for some reason (such as demo expiration).",
                            script == null ? "script" : "voice",
                            locale
                        );

                        if (!StringUtils.isBlank(locale.getVariant())) {
                            locale = new Locale(locale.getLanguage(), locale.getCountry());
                        } else if (!StringUtils.isBlank(locale.getCountry())) {
                            locale = new Locale(locale.getLanguage());
                        } else if (!locale.equals(Locale.ENGLISH)) {
                            locale = Locale.ENGLISH;
                        } else {
                            // A null locale ends the loop and produces NoCompatibleLocaleException
                            // below.
                            locale = null;
                        }
                    }
                    i++;
                } while ((script == null || talker == null || !talker.isAvailable()) && locale != null && i < 3);
            }

            // The checks run in order, so the first missing piece found picks the exception:
            // locale, then script, then voice, then voice availability.
            if (locale == null) {
                throw new NoCompatibleLocaleException(lang);
            }
            if (script == null) {
                throw new NoCompatibleScriptException(locale);
            }
            if (talker == null) {
                throw new NoCompatibleVoiceException(locale);
            }
            if (!talker.isAvailable()) {
                throw new VoiceUnavailableException();
            }

            // Speed is set on the talker that was found for the chosen locale before it is passed
            // into the script.
            talker.setDesiredSpeed(speed);

            return new SettingsBasedScript(gwContext, script, talker, context, currentUser, profileName, auditProfile);
        }

        @Override
        protected void onInitialResources(List<DecodedResource<CallScriptConfig>> decodedResources) {
            synchronized (scriptLock) {
                // Each resource callback clears the whole cache instead of patching one entry, so
                // the next lookup reads the current resources for any locale.
                scriptsCache.clear();
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<CallScriptConfig> newResource) {
            synchronized (scriptLock) {
                scriptsCache.clear();
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<CallScriptConfig> removedResource) {
            synchronized (scriptLock) {
                scriptsCache.clear();
            }
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<CallScriptConfig> modifiedResource) {
            synchronized (scriptLock) {
                scriptsCache.clear();
            }
        }

        @Override
        public void serviceReady(Class<?> serviceClass) {
            if (serviceClass == TTSEngineManager.class) {
                mgr = SipModuleHook.this.context.getModuleServicesManager()
                    .getService(TTSEngineManager.class);
            }
        }

        @Override
        public void serviceShutdown(Class<?> serviceClass) {
            if (serviceClass == TTSEngineManager.class) {
                mgr = null;
            }
        }

        private CallScriptConfig getScriptFor(Locale l) {
            synchronized (scriptLock) {
                // Keyed by Locale and looked up by its string form, for example "fr_CA".
                // HashMap.computeIfAbsent stores nothing when the function returns null, so a
                // locale with no script is searched again on every call.
                return scriptsCache.computeIfAbsent(
                    l,
                    k -> findResource(k.toString())
                        .map(DecodedResource::config)
                        .orElse(null)
                );
            }
        }
    }
}
