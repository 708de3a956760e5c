/*
 * Maps rows of the SipScriptSettings table through static field descriptors that share one
 * RecordMeta. getMeta hands that meta to the persistence layer, and getLocale turns the stored
 * locale text into a Locale.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.commons.lang3.LocaleUtils;

/**
 * A call script of the old settings table, one per locale. Field names follow CallScriptConfig, so
 * the record encodes to the same JSON.
 */
public class ScriptSettingsRecord extends PersistentRecord {
    /**
     * Every field below is built with this meta, which static initialization, running in text
     * order, has already set.
     */
    public static final RecordMeta<ScriptSettingsRecord> META = new RecordMeta<>(ScriptSettingsRecord.class, "SipScriptSettings");

    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Locale = new StringField(META, "Locale");
    public static final StringField Voice = new StringField(META, "Voice");
    public static final StringField Greeting = new StringField(META, "Greeting");
    public static final StringField Challenge = new StringField(META, "Challenge");
    public static final StringField NonChallenge = new StringField(META, "NonChallenge");
    public static final StringField InvalidPin = new StringField(META, "InvalidPin");
    public static final StringField Summary = new StringField(META, "Summary");
    public static final StringField ActiveMessage = new StringField(META, "ActiveMessage");
    public static final StringField ClearMessage = new StringField(META, "ClearMessage");
    public static final StringField Option1 = new StringField(META, "Option1");
    public static final StringField AckConf = new StringField(META, "AckConf");
    public static final StringField Option2 = new StringField(META, "Option2");
    public static final StringField IgnoreConf = new StringField(META, "IgnoreConf");
    public static final StringField Option3 = new StringField(META, "Option3");
    public static final StringField Closing = new StringField(META, "Closing");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public java.util.Locale getLocale() {
        // LocaleUtils.toLocale parses text such as fr_CA into language fr and country CA. Null
        // stored text gives null, and text it cannot parse throws IllegalArgumentException.
        return LocaleUtils.toLocale(getString(Locale));
    }
}
