/*
 * Integration tests that start an example gateway with the SIP module hook, two extra SIP profiles
 * and three test voices. They check script choice and dialogue, the script routes, profile status,
 * validators, migration and settings overrides. The gateway, the captured output and the spoken
 * list are static and shared, so tests see one another's script edits and system properties.
 * call() feeds keyed digits to a script before running it and returns what the voices were asked
 * to say, followed by any acknowledgements; send() reaches the routes over HTTP.
 */
package com.garvozo.alarming.notification.sip;

import static org.junit.jupiter.api.Assertions.*;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.*;
import com.garvozo.alarming.notification.sip.profile.*;
import com.garvozo.alarming.notification.sip.profile.web.EnvOverrideTextFieldSource;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.AlarmEvent;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.example.ExampleGateway;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.services.tts.*;
import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.util.*;
import org.apache.wicket.Component;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.tester.WicketTester;
import org.apache.wicket.validation.*;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SipModuleHookTest {
    /**
     * The test voices append the text they synthesize here. call() returns this same list, so each
     * call empties what the previous call returned.
     */
    static final List<String> spoken = new ArrayList<>();
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static ExampleGateway gateway;

    @BeforeAll
    static void start() throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("../stubs/gateway.json"))).getAsJsonObject();
        // Adds the hook class for the gateway to load and the port that send() targets.
        config.addProperty("hook", SipModuleHook.class.getName());
        config.addProperty("port", 18089);
        var records = config.getAsJsonObject("records");
        // Settings rows are paired with profiles by ProfileId. 'Other' names a host that does not
        // resolve, so it starts errored. 'Bad' has an outbound proxy that its validator refuses,
        // so it is never created.
        records.getAsJsonArray("AlarmNotificationProfiles").addAll(JsonParser.parseString(
            "[{'Id': 2, 'Name': 'Other', 'Type': 'SipNotification'}, {'Id': 3, 'Name': 'Bad', 'Type': 'SipNotification'}]").getAsJsonArray());
        records.getAsJsonArray("SipNotificationSettings").addAll(JsonParser.parseString(
            "[{'Id': 2, 'ProfileId': 2, 'Host': 'pbx'}, {'Id': 3, 'ProfileId': 3, 'OutboundProxy': 'sip:@@'}]").getAsJsonArray());
        gateway = new ExampleGateway(config, new PrintStream(out, true));
        gateway.start();
        // The it voice reports itself unavailable, which the script test expects to surface as
        // VoiceUnavailableException. Every voice records its text and returns empty audio.
        for (String voice : List.of("en", "fr", "it")) {
            gateway.getContext().getTTSManager().registerVoice(TTSVoiceDescriptor.parse("Test/" + voice + "/v"), () -> new TTSTalker() {
                public boolean isAvailable() { return !voice.equals("it"); }
                public void setDesiredSpeed(TTSSpeed speed) { }
                public byte[] synthesize(String text) {
                    spoken.add(text);
                    return new byte[0];
                }
            });
        }
    }

    @AfterAll
    static void stop() throws Exception { gateway.close(); }

    /**
     * Digits are queued before run(), so they act as keys pressed during the call. spoken is
     * cleared after the script is built, so only the speech from run() is returned.
     */
    static List<String> call(String language, String pin, String digits, AlarmEvent... alarms) throws Exception {
        User user = new User(Map.of("username", "u", "language", language, "PIN", pin), List.of());
        NotificationContext n = new NotificationContext(List.of(user), List.of(alarms), Map.of());
        Script script = ((SipModuleHook) gateway.getHook()).getAlarmScriptFactory().buildScript(gateway.getContext(), n, user, "P", "Audit", TTSSpeed.Normal);
        digits.chars().forEach(d -> script.digitReceived((char) d));
        spoken.clear();
        script.run();
        spoken.addAll(n.getAcknowledgements());
        return spoken;
    }

    static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18089" + path))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void scriptChoiceFallsBackToCountryLessThenEnglishOrThrows() throws Exception {
        // fr_CA has no script of its own and gets the French default, so the country is dropped
        // before falling back.
        assertEquals(CallScriptConfig.DefaultScripts.getFrench().getGreeting(), call("fr_CA", "", "5").get(0));
        // German has no default script, so it falls back to English. The first get(0) is read
        // before the second call clears the shared list.
        assertEquals(call("en", "", "5").get(0), call("de", "", "5").get(0));
        assertThrows(NoCompatibleScriptException.class, () -> call("de_AT_X", "", ""));
        // es_ES_X fails because no es voice was registered; it_IT_X fails because the it voice
        // reports itself unavailable.
        assertThrows(NoCompatibleVoiceException.class, () -> call("es_ES_X", "", ""));
        assertThrows(VoiceUnavailableException.class, () -> call("it_IT_X", "", ""));
        assertThrows(IllegalArgumentException.class, () -> CallScriptConfig.DefaultScripts.INSTANCE.get(Locale.GERMAN));
    }

    @Test
    void dialogueChecksThePinAndAcknowledgesOrHangsUp() throws Exception {
        var script = CallScriptConfig.DefaultScripts.getEnglish();
        // With PIN 12 and digits 12#12, 12# passes the challenge, 1 acknowledges Pump and 2
        // ignores Tank. After the greeting, which subList skips, Pump's CustomPhoneMessage
        // replaces its active message and Tank's clear message is spoken. The one acknowledgement,
        // by u under audit profile Audit, comes last.
        List<String> ok = call("en", "12", "12#12", new AlarmEvent("Pump", true, Map.of("CustomPhoneMessage", "Pump stopped")), new AlarmEvent("Tank", false, Map.of()));
        assertEquals(List.of(script.getChallenge(), script.getSummary().formatted(2), "Pump stopped",
            script.getOption1(), script.getOption2(), script.getOption3(), script.getAckConf(), "Alarm Tank has cleared.",
            script.getOption1(), script.getOption2(), script.getOption3(), script.getIgnoreConf(), script.getClosing(),
            "acknowledged 'Pump' by u (audit profile: Audit)"), ok.subList(1, 15));
        // 1#2#3#1 holds three wrong PINs. The call closes after the third, and nothing is
        // acknowledged.
        List<String> wrong = call("en", "12", "1#2#3#1", new AlarmEvent("Pump", true, Map.of()));
        assertEquals(3, Collections.frequency(wrong, script.getInvalidPin()));
        assertEquals(script.getClosing(), wrong.get(wrong.size() - 1));
        assertFalse(wrong.toString().contains("acknowledged"));
    }

    @Test
    void routesEditScriptsThatBuildScriptThenSpeaks() throws Exception {
        String url = "/data/api/v1/resources/com.garvozo.sip-notification/script-settings";
        // Builds an English script before the edit, so the next call shows that the PUT replaces a
        // script already in use.
        call("en", "", "5");
        assertEquals(200, send("PUT", url + "/en", "{\"config\": {\"locale\": \"en\", \"greeting\": \"Hi there\"}}").statusCode());
        assertEquals("Hi there", call("en", "", "5").get(0));
        assertTrue(send("GET", url, "").body().contains("\"greeting\":\"Hi there\""));
        // A locale that cannot be parsed is refused with status 400 and a message quoting it.
        var refused = send("POST", url, "{\"name\": \"english\", \"config\": {\"locale\": \"english\"}}");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Could not parse locale 'english'"), refused.body());
        // de is offered and en is not, since en already has a script; no country-specific codes
        // appear.
        String locales = send("GET", "/data/sip/call-scripts/available-locales", "").body();
        assertTrue(locales.contains("\"de\"") && !locales.contains("\"en\"") && !locales.contains("de_"), locales);
    }

    @Test
    void statusOrderAndRefusal() {
        var hook = (SipModuleHook) gateway.getHook();
        var profiles = gateway.getContext().getModuleServicesManager().getService(AlarmNotificationContext.class).getAlarmNotificationManager();
        assertEquals("Registering", profiles.getProfile("Phone").getStatus().getMessage().toString());
        // 'Bad' failed validation, so the manager logged the reason and kept no profile.
        assertNull(profiles.getProfile("Bad"));
        assertTrue(out.toString().contains("Profile 'Bad' not created: The outbound proxy is not a valid SIP address"));
        var broken = profiles.getProfile("Other");
        assertEquals(ProfileStatus.State.Errored, broken.getStatus().getState());
        assertEquals("unknown host: pbx", broken.getStatus().getMessage().toString());
        // The outcome must already be complete when sendNotification returns, since getNow gives
        // the empty default otherwise.
        NotificationContext n = new NotificationContext(List.of(), List.of(), Map.of());
        broken.sendNotification(n);
        assertTrue(n.getOutcome().getNow("").startsWith("failed: "));
        // The license state built with true makes the message 'Trial expired'; the one built with
        // false restores it.
        hook.updateLicenseState(new LicenseState(true));
        assertEquals("Trial expired", broken.getStatus().getMessage().toString());
        hook.updateLicenseState(new LicenseState(false));
        // A profile built directly, without the onStartup that the extension point calls, reports
        // 'Not started'.
        var notStarted = new SipNotificationProfile(hook, gateway.getContext(), "New", new SipNotificationSettingsRecord());
        assertEquals("Not started", notStarted.getStatus().getMessage().toString());
    }

    @Test
    void validatorReportsEachField() {
        // Blank locale and voice 'bad', with every other field null. orElseThrow fails the test if
        // no errors come back.
        var errors = CallScriptConfigValidator.INSTANCE.invoke(new CallScriptConfig(" ", "bad", null, null, null, null, null, null, null, null, null, null, null, null, null)).orElseThrow();
        assertEquals(List.of("locale cannot be blank"), errors.getFieldMessages().get("locale"));
        assertEquals(1, errors.getFieldMessages().get("voice").size());
        assertTrue(CallScriptConfigValidator.INSTANCE.invoke(CallScriptConfig.DefaultScripts.getItalian()).isEmpty());
    }

    @Test
    void defaultScriptsSpeakTheirOwnLanguage() {
        // A greeting starting with 'CallScriptConfig.' would be an unresolved key, which the
        // bundle lookup returns unchanged.
        var greetings = CallScriptConfig.DefaultScripts.getAll().stream().map(CallScriptConfig::getGreeting).distinct().toList();
        assertEquals(4, greetings.size());
        assertFalse(greetings.stream().anyMatch(g -> g.startsWith("CallScriptConfig.")));
    }

    @Test
    @Order(1)
    void migrationEncryptsThePasswordAndKeepsOldScripts() throws Exception {
        // Reads the migrated 'Phone' settings from its config.json in the core collection.
        gateway.command("migrate");
        var core = gateway.getContext().getConfigurationManager().getCollection("core");
        var phone = JsonParser.parseString(core.values().stream().filter(r -> r.getResourcePath().name().equals("Phone")).findFirst().orElseThrow()
            .getDataAsString("config.json")).getAsJsonObject().getAsJsonObject("settings");
        assertEquals("127.0.0.1:5070", phone.getAsJsonObject("voipGateway").get("host").getAsString());
        assertEquals(30, phone.getAsJsonObject("callSettings").get("answerTimeout").getAsInt());
        // The stored password is encrypted: its JSON lacks the plain text, and decrypting its data
        // field gives the plain text back.
        var secret = phone.getAsJsonObject("voipGateway").getAsJsonObject("password");
        assertFalse(secret.toString().contains("s3cret"));
        assertEquals("s3cret", gateway.getContext().getSystemEncryptionService().decryptFromJson(secret.get("data")).getAsString());
        assertTrue(out.toString().contains("\"password\": null"));
        var scripts = gateway.getContext().getConfigurationManager().getResources(CallScriptConfig.RESOURCE_TYPE);
        assertEquals(4, scripts.stream().filter(r -> r.getResourceCollectionName().equals("core")).count());
        assertTrue(out.toString().contains("Hello, this is the plant alarm line."));
    }

    @Test
    void settingsOverridesProxyCheckAndEditor() {
        var rec = new SipNotificationSettingsRecord();
        rec.setString(SipNotificationSettingsRecord.LocalAddress, "10.0.0.1");
        // Each row is {property value, expected address}. A set value overrides the record's
        // address, a blank one does not, and null clears the property.
        for (String[] c : new String[][] {{"127.0.0.1", "127.0.0.1"}, {" ", "10.0.0.1"}, {null, "10.0.0.1"}}) {
            if (c[0] == null) System.clearProperty(SipNotificationSettingsRecord.ENV_LOCAL_BIND);
            else System.setProperty(SipNotificationSettingsRecord.ENV_LOCAL_BIND, c[0]);
            assertEquals(c[1], rec.getLocalAddress());
        }
        @SuppressWarnings("unchecked")
        var validator = (IValidator<String>) SipNotificationSettingsRecord.OutboundProxy.getFormMeta().getValidators().get(0);
        for (String proxy : List.of("proxy.example.com", "SIP:proxy.example.com:5060", "sip:@@")) {
            var v = new Validatable<>(proxy);
            validator.validate(v);
            assertEquals(!proxy.contains("@@"), v.isValid(), proxy);
        }
        // A bare host parses to a value with that host; text that cannot be parsed gives null
        // instead of throwing.
        rec.setOutboundProxy("proxy.example.com");
        assertEquals("proxy.example.com", rec.getOutboundProxy().getHost());
        rec.setOutboundProxy("sip:@@");
        assertNull(rec.getOutboundProxy());
        // Sets up a Wicket application on this thread, which building the field requires.
        new WicketTester();
        var source = new EnvOverrideTextFieldSource(30, "test.override");
        // With the property unset the field is editable. Once the property is set, the field shows
        // its value instead of the model's and is disabled.
        assertTrue(source.newEditorComponent("f", Model.of("stored")).isEnabled());
        System.setProperty("test.override", "1.2.3.4");
        Component field = source.newEditorComponent("f", Model.of("stored"));
        assertEquals("1.2.3.4", field.getDefaultModelObject());
        assertFalse(field.isEnabled());
        PlatformEdition.setCurrent("edge");
        assertTrue(new SipModuleHook().getExtensionPoints().isEmpty());
        PlatformEdition.setCurrent("standard");
    }
}
