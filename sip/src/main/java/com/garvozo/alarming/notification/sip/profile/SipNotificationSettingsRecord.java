/*
 * Stores one SIP voice notification profile's settings as a persistent record and hands them out
 * through the CallManagerSettings getters; the profile passes this record straight to CallManager
 * and PeersConfig. The static field constants define the stored columns and their defaults. The
 * static block then sets up the settings form: it groups fields into categories, hides some
 * fields, assigns special editors and adds a syntax check for the outbound proxy. Most getters
 * return the stored value unchanged. The local and public address getters check system properties
 * first, and the audit profile name is looked up through a reference field.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.call.CallManagerSettings;
import com.garvozo.alarming.notification.sip.profile.web.EnvOverrideTextFieldSource;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import net.sourceforge.peers.sip.syntaxencoding.SipURI;
import net.sourceforge.peers.sip.syntaxencoding.SipUriSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

/**
 * Getters are read on each call and nothing is cached, so a change to the record shows up the next
 * time a getter runs.
 */
public class SipNotificationSettingsRecord extends PersistentRecord implements CallManagerSettings {
    /**
     * These system properties override the stored local and public addresses, and the form editor
     * is told about them.
     */
    public static final String ENV_LOCAL_BIND = "ignition.voice.localbindaddr";
    public static final String ENV_PUBLIC_BIND = "ignition.voice.publicbindaddr";
    /**
     * This sentinel is the default when a property is unset. A blank property also falls back to
     * the stored value.
     */
    private static final String ENV_NONE = "__none__";

    /**
     * Every field constant below registers itself against this META, which binds the record class
     * to the "SipNotificationSettings" table.
     */
    public static final RecordMeta<SipNotificationSettingsRecord> META = new RecordMeta<SipNotificationSettingsRecord>(SipNotificationSettingsRecord.class, "SipNotificationSettings");

    public static final IdentityField Id = new IdentityField(META);
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    /**
     * The reference is kept through the ProfileId column and is hidden from the form in the static
     * block, so users never edit it directly.
     */
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile = new ReferenceField<AlarmNotificationProfileRecord>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);
    public static final LongField AuditProfileId = new LongField(META, "AuditProfileId");
    /**
     * The reference is kept through AuditProfileId, and getAuditProfileName follows it to the
     * referenced record's name.
     */
    public static final ReferenceField<AuditProfileRecord> AuditProfile = new ReferenceField<AuditProfileRecord>(META, AuditProfileRecord.META, "AuditProfile", AuditProfileId);

    // SIP settings
    public static final StringField Host = new StringField(META, "Host");
    public static final StringField Username = new StringField(META, "Username");
    public static final StringField Password = new StringField(META, "Password");
    public static final StringField AuthId = new StringField(META, "AuthId");
    public static final StringField OutboundProxy = new StringField(META, "OutboundProxy");
    /**
     * 5060 is the standard SIP signalling port.
     */
    public static final IntField SipPort = new IntField(META, "SipPort").setDefault(5060);
    /**
     * The RTP media port defaults to 8000 and sits beside SipPort under the Advanced category.
     */
    public static final IntField RtpPort = new IntField(META, "RtpPort").setDefault(8000);
    public static final StringField LocalAddress = new StringField(META, "LocalAddress");
    public static final StringField BackupLocalAddress = new StringField(META, "BackupLocalAddress");
    public static final StringField PublicAddress = new StringField(META, "PublicAddress");

    // Queue/Call Advanced settings
    public static final IntField MaxQueue = new IntField(META, "MaxQueue").setDefault(10);
    public static final IntField MaxWait = new IntField(META, "MaxWait").setDefault(10);
    public static final IntField MaxCallDuration = new IntField(META, "MaxCallDuration").setDefault(5);  // 5 minutes
    public static final BooleanField UseFairScheduling = new BooleanField(META, "UseFairScheduling").setDefault(false);
    /**
     * The timeout is in seconds and is read back through getAnswerTimeoutSec.
     */
    public static final IntField AnswerTimeout = new IntField(META, "AnswerTimeout").setDefault(60);    // 60 seconds
    /**
     * The rate defaults to Normal, and the profile applies it to the chosen talker each time it
     * builds a script.
     */
    public static final EnumField<TTSSpeed> VoiceRate = new EnumField<TTSSpeed>(META, "VoiceRate", TTSSpeed.class).setDefault(TTSSpeed.Normal);

    // Debugging
    public static final BooleanField MediaDebugEnabled = new BooleanField(META, "MediaDebugEnabled").setDefault(false);

    /**
     * Host, Username and Password are grouped here, while AuthId, ports, addresses and media
     * debugging go under Advanced.
     */
    static final Category VoipGateway = new Category("SipNotificationSettingsRecord.Category.VoipGateway", 1).include(Host, Username, Password, OutboundProxy);
    static final Category CallSettings = new Category("SipNotificationSettingsRecord.Category.CallSettings", 25).include(AnswerTimeout, MaxQueue, MaxWait, MaxCallDuration, UseFairScheduling, VoiceRate);
    static final Category Auditing = new Category("SipNotificationSettingsRecord.Category.Audit", 30).include(AuditProfile);
    static final Category Advanced = new Category("SipNotificationSettingsRecord.Category.Advanced", 100, true).include(AuthId, SipPort, RtpPort, LocalAddress, PublicAddress, MediaDebugEnabled);

    static {
        // Hiding a field only removes it from the form; its stored value and default stay in
        // effect.
        Profile.getFormMeta().setVisible(false);
        MaxQueue.getFormMeta().setVisible(false);
        MaxWait.getFormMeta().setVisible(false);
        UseFairScheduling.getFormMeta().setVisible(false);

        Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
        // Each editor gets the same property name that its getter checks, so the form can show
        // when the stored address is overridden.
        LocalAddress.getFormMeta().setEditorSource(new EnvOverrideTextFieldSource(30, ENV_LOCAL_BIND));
        PublicAddress.getFormMeta().setEditorSource(new EnvOverrideTextFieldSource(30, ENV_PUBLIC_BIND));

        // A value is valid if it is blank or parses as a SIP URI. Any exception while parsing logs
        // the error and attaches the InvalidProxySyntax message key.
        OutboundProxy.getFormMeta().addValidator(new IValidator<String>() {
            @Override
            public void validate(IValidatable<String> validatable) {
                String v = validatable.getValue();
                try {
                    if (StringUtils.isBlank(v)) return;
                    // The prefix check ignores case, so "SIP:host" is not prefixed a second time.
                    new SipURI(withSipScheme(v));
                } catch (Exception e) {
                    // getClass() here is the anonymous validator class, so the log entry appears
                    // under that logger.
                    LogManager.getLogger(getClass()).error("Error parsing outbound proxy setting.", e);
                    validatable.error(new ValidationError(this).addKey("SipNotificationSettingsRecord.Errors.InvalidProxySyntax"));
                }
            }
        });
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Fixed at 1, no matter what the stored queue settings say.
     */
    public int getMaxConcurrency() {
        return 1;
    }

    public String getUsername() {
        return getString(Username);
    }

    public String getAuthId() {
        return getString(AuthId);
    }

    public String getPassword() {
        return getString(Password);
    }

    public String getHost() {
        return getString(Host);
    }

    public SipURI getOutboundProxy() {
        // The stored text is parsed on every read. Because validation never rewrites the value, it
        // may be stored without the "sip:" scheme, which is added here as the validator does. A
        // blank or unparseable value gives null.
        String v = getString(OutboundProxy);
        if (StringUtils.isBlank(v)) return null;
        try {
            return new SipURI(withSipScheme(v));
        } catch (SipUriSyntaxException e) {
            return null;
        }
    }

    /**
     * The value with a lower-case "sip:" scheme, the only one Peers parses, whatever case it had.
     */
    private static String withSipScheme(String v) {
        // Only the first four characters are checked without regard to case; the rest keeps its
        // case. For example, "SIP:Host:5070" becomes "sip:Host:5070" and "host" becomes
        // "sip:host".
        return "sip:" + (v.toLowerCase().startsWith("sip:") ? v.substring(4) : v);
    }

    public void setOutboundProxy(String value) {
        setString(OutboundProxy, value);
    }

    public int getSipPort() {
        return getInt(SipPort);
    }

    public int getRtpPort() {
        return getInt(RtpPort);
    }

    public String getLocalAddress() {
        String env = System.getProperty(ENV_LOCAL_BIND, ENV_NONE);
        return (ENV_NONE.equals(env) || StringUtils.isBlank(env)) ? getString(LocalAddress) : env;
    }

    public String getPublicAddress() {
        // Same precedence as getLocalAddress: a non-blank system property wins over the stored
        // public address.
        String env = System.getProperty(ENV_PUBLIC_BIND, ENV_NONE);
        return (ENV_NONE.equals(env) || StringUtils.isBlank(env)) ? getString(PublicAddress) : env;
    }

    /**
     * The value is in minutes.
     */
    public int getMaxCallLifetimeMin() {
        // MaxCallDuration defaults to 5, which this getter gives the call manager as minutes.
        return getInt(MaxCallDuration);
    }

    public TTSSpeed getVoiceRate() {
        return getEnum(VoiceRate);
    }

    public boolean isMediaDebugEnabled() {
        return getBoolean(MediaDebugEnabled);
    }

    public int getAnswerTimeoutSec() {
        return getInt(AnswerTimeout);
    }

    public String getAuditProfileName() {
        // findReference resolves the record through AuditProfileId.
        AuditProfileRecord rec = findReference(AuditProfile);
        // Returns null when no audit profile is referenced.
        return rec == null ? null : rec.getName();
    }
}
