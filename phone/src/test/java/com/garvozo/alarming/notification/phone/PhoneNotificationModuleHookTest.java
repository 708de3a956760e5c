/*
 * Starts an example gateway from the stub gateway.json on port 18088, with everything it prints
 * captured in a buffer, and checks the module through HTTP requests, gateway commands and that
 * captured output. The first test checks what setup and startup register and that closing the
 * gateway removes it again. The second runs a sipp scenario as the called phone and follows one
 * notification to its acknowledgement. The third covers test mode, a second user, and an expired
 * license.
 */
package com.garvozo.alarming.notification.phone;

import static org.junit.jupiter.api.Assertions.*;

import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.example.ExampleGateway;
import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.Test;

class PhoneNotificationModuleHookTest {
    /**
     * Holds all output of the gateways started in one test; assertions search it as one string, so
     * output of an earlier gateway in the same test is still in it.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * newConfiguration is set in the config before start; the first test shows that with false the
     * "core" collection stays empty.
     */
    ExampleGateway start(boolean newConfiguration) throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("../stubs/gateway.json"))).getAsJsonObject();
        config.addProperty("port", 18088);
        config.addProperty("newConfiguration", newConfiguration);
        ExampleGateway gateway = new ExampleGateway(config, new PrintStream(out, true));
        gateway.start();
        return gateway;
    }

    /**
     * Sends a GET to whichever gateway currently listens on port 18088 and returns the body
     * whatever the status code.
     */
    static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18088" + path)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void setupAndStartupRegisterWhatShutdownRemoves() throws Exception {
        ExampleGateway gateway = start(true);
        var context = gateway.getContext();
        var users = context.getUserSourceManager();
        assertEquals("/services/alarming/scripts", context.getWebResourceManager().getPages().get(0).path());
        assertTrue(get("/services/alarming/scripts").contains("import {ManageScriptsPage} from '/res/sip/js/web-ui/voice-notification.js'"));
        assertTrue(get("/res/sip/js/web-ui/voice-notification.js").contains("export function ManageScriptsPage"));
        assertTrue(users.getContactTypes().contains(ContactType.PHONE));
        assertTrue(users.getRegisteredUserProperties().contains(UserProperties.PIN));
        assertEquals(List.of(CallProperties.CUSTOM_MESSAGE), context.getAlarmManager().getExtendedConfigProperties().get("com.garvozo.alarm-notification"));
        assertEquals(4, context.getConfigurationManager().getCollection("system").size());
        assertEquals(4, context.getConfigurationManager().getCollection("core").size());
        assertEquals(4, context.getTTSManager().getVoices().size());
        gateway.close();
        // These checks run on the context after close, so they rely on it still answering queries
        // once the gateway is closed.
        assertTrue(context.getWebResourceManager().getPages().isEmpty());
        assertTrue(users.getContactTypes().isEmpty() && users.getRegisteredUserProperties().isEmpty());
        assertTrue(context.getAlarmManager().getExtendedConfigProperties().isEmpty());
        assertTrue(context.getTTSManager().getVoices().isEmpty());
        // The second gateway reuses the same port, so it is started only after the first has been
        // closed.
        try (ExampleGateway old = start(false)) {
            assertTrue(old.getContext().getConfigurationManager().getCollection("core").isEmpty());
        }
    }

    @Test
    void notificationCallsChecksThePinAndAcknowledges() throws Exception {
        // Runs sipp in background mode (-bg) on SIP port 5070 with media on port 6000; -m 2 ends
        // it after two calls and -timeout 90 ends it after 90 seconds at most.
        new ProcessBuilder("sipp", "-sf", "../stubs/sipp/phone.xml", "-i", "127.0.0.1", "-p", "5070", "-mi", "127.0.0.1",
            "-mp", "6000", "-m", "2", "-timeout", "90", "-bg").inheritIO().start().waitFor();
        try (ExampleGateway gateway = start(false)) {
            // Polls up to 50 times, 200 ms apart, so about 10 seconds; if registration never
            // shows, the loop ends quietly and the next assertion fails.
            for (int i = 0; i < 50 && !get("/data/sip/status/profiles").contains("Registered"); i++) Thread.sleep(200);
            assertTrue(get("/data/sip/status/profile/Phone").contains("\"status\":{\"label\":\"Good\",\"message\":\"Registered\"}"));
            assertTrue(get("/data/sip/status/voices").contains("{\"name\":\"fr-voice\",\"locale\":\"fr\"}"));
            gateway.command("notify Phone alice HighTemp");
            // The expected text needs the acknowledgement, naming alarm, user and audit profile,
            // to be followed directly by "Notification done"; the second argument prints the whole
            // output when it fails.
            assertTrue(out.toString().contains("acknowledged 'HighTemp' by alice (audit profile: Audit)\nNotification done"), out.toString());
        }
    }

    @Test
    void testModeNoUsersAndExpiredTrial() throws Exception {
        try (ExampleGateway gateway = start(false)) {
            gateway.command("notify Phone alice HighTemp test");
            gateway.command("notify Phone bruno HighTemp");
            // Counts occurrences as pieces minus one: two occurrences give three pieces. This
            // holds only when text follows the last occurrence, because String.split drops
            // trailing empty strings.
            assertEquals(2, out.toString().split("Notification done").length - 1);
            // After the license expires, the status route must report "Trial expired" and the next
            // notification must fail.
            gateway.command("license expired");
            assertTrue(get("/data/sip/status/profiles").contains("Trial expired"));
            gateway.command("notify Phone alice HighTemp");
            assertTrue(out.toString().contains("Notification failed: "), out.toString());
        }
    }
}
