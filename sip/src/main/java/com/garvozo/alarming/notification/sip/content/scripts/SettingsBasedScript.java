/*
 * Speaks the configured texts through the TTS talker and reads the callee's key presses, first to
 * check the PIN and then to acknowledge or skip each alarm in the notification context. It can be
 * built from a CallScriptConfig or from an old settings record converted to one. The summary
 * template is filled with the alarm count, and the active and clear templates with the alarm name.
 * Keys pressed while text plays are kept, so they count toward the next read.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.ignition.alarming.common.AlarmEvent;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The call dialogue spoken from a call script: greeting, PIN check, summary, then each alarm with
 * its options (1 acknowledge, 2 skip, 3 repeat), and the closing.
 */
public class SettingsBasedScript extends Script {
    /**
     * Number of wrong PIN entries allowed before the call is closed.
     */
    private static final int PIN_TRIES = 3;

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Sip.Script");
    private final CallScriptConfig script;
    private final TTSTalker talker;
    private final NotificationContext context;
    private final User user;
    private final String profileName;
    private final String auditProfile;

    public SettingsBasedScript(GatewayContext gwContext, CallScriptConfig script, TTSTalker talker, NotificationContext context, User user, String profileName, String auditProfile) {
        this.script = script;
        this.talker = talker;
        this.context = context;
        this.user = user;
        this.profileName = profileName;
        this.auditProfile = auditProfile;
    }

    /**
     * Serves the same dialogue from a record of the old call-script table.
     */
    public SettingsBasedScript(GatewayContext gwContext, ScriptSettingsRecord rec, TTSTalker talker, NotificationContext context, User user, String profileName, String auditProfile) {
        // The record's locale is passed as a string, followed by the voice and the texts in the
        // order CallScriptConfig takes them.
        this(gwContext, new CallScriptConfig(rec.getLocale().toString(),
            rec.getString(ScriptSettingsRecord.Voice),
            rec.getString(ScriptSettingsRecord.Greeting),
            rec.getString(ScriptSettingsRecord.Challenge),
            rec.getString(ScriptSettingsRecord.NonChallenge),
            rec.getString(ScriptSettingsRecord.InvalidPin),
            rec.getString(ScriptSettingsRecord.Summary),
            rec.getString(ScriptSettingsRecord.ActiveMessage),
            rec.getString(ScriptSettingsRecord.ClearMessage),
            rec.getString(ScriptSettingsRecord.Option1),
            rec.getString(ScriptSettingsRecord.AckConf),
            rec.getString(ScriptSettingsRecord.Option2),
            rec.getString(ScriptSettingsRecord.IgnoreConf),
            rec.getString(ScriptSettingsRecord.Option3),
            rec.getString(ScriptSettingsRecord.Closing)), talker, context, user, profileName, auditProfile);
    }

    /**
     * Synthesizes the whole text, then returns only once all of its audio has been sent.
     */
    private void say(String text) throws InterruptedException {
        play(talker.synthesize(text));
    }

    @Override
    public void run() throws InterruptedException {
        say(script.getGreeting());
        // After a failed PIN check, only the closing is spoken: no alarm is read out and nothing
        // is acknowledged.
        if (!checkPin()) {
            log.infof("User '%s' of profile '%s' entered a wrong PIN %d times.", user.getId(), profileName, PIN_TRIES);
            say(script.getClosing());
            return;
        }
        List<AlarmEvent> alarms = context.getAlarmEvents();
        // The summary is a format template filled with the alarm count; two alarms fill %d with 2.
        say(script.getSummary().formatted(alarms.size()));
        for (AlarmEvent alarm : alarms) {
            String custom = alarm.get(CallProperties.CUSTOM_MESSAGE);
            // A non-blank custom message is spoken as it is, without formatting. Otherwise the
            // active or clear template is filled with the alarm name, for example HighTemp.
            String message = StringUtils.isNotBlank(custom) ? custom
                : (alarm.active() ? script.getActiveMessage() : script.getClearMessage()).formatted(alarm.name());
            char choice;
            // Pressing '3' repeats the message and options. Any other key, or no key within the
            // input timeout (0), ends the loop.
            do {
                say(message);
                say(script.getOption1());
                say(script.getOption2());
                say(script.getOption3());
                choice = readDigit();
            } while (choice == '3');
            // '1' acknowledges the alarm under the user and audit profile before confirming, and
            // '2' confirms the skip. Any other key, such as '9', or no key at all moves on
            // silently.
            if (choice == '1') {
                context.acknowledge(alarm, user, auditProfile);
                say(script.getAckConf());
            } else if (choice == '2') {
                say(script.getIgnoreConf());
            }
        }
        say(script.getClosing());
    }

    /**
     * A user without a PIN presses any key; one with a PIN has three tries, each ended with '#'.
     */
    private boolean checkPin() throws InterruptedException {
        // With a blank PIN, any key passes, and so does no key within 10 s, because readDigit's
        // result is ignored; a key pressed during the greeting is taken here.
        String pin = user.get(UserProperties.PIN);
        if (StringUtils.isBlank(pin)) {
            say(script.getNonChallenge());
            readDigit();
            return true;
        }
        // Example with PIN 1234: pressing 1, 2, 3, 4, # matches, and the '#' is not part of the
        // entry. A timeout returns the digits entered so far and uses up one try. After three
        // misses, the invalid-PIN text has been spoken three times and false is returned.
        for (int tries = 1; ; tries++) {
            say(script.getChallenge());
            if (pin.equals(readDigits('#'))) return true;
            say(script.getInvalidPin());
            if (tries == PIN_TRIES) return false;
        }
    }
}
