// Stand-in for the gateway host: the example gateway. Loads the hook named in its config, sets it up
// and starts it (trial license, not expired), registers its services, serves routes, mounted folder
// and pages on 127.0.0.1, starts the notification profiles, then runs typed commands.
package com.garvozo.ignition.gateway.example;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.AlarmEvent;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ExampleGateway implements AutoCloseable {
    private final JsonObject config;
    private final PrintStream out;
    private final GatewayContext context;
    private final AlarmNotificationManager notifications = new AlarmNotificationManager();
    private final RouteGroup moduleRoutes;
    private final RouteGroup resourceRoutes;
    private final String moduleId;
    private AbstractGatewayModuleHook hook;
    private Server server;

    public ExampleGateway(JsonObject config, PrintStream out) {
        this.config = config;
        this.out = out;
        moduleId = config.get("moduleId").getAsString();
        PlatformEdition.setCurrent(config.has("edition") ? config.get("edition").getAsString() : "standard");
        List<User> users = new ArrayList<>();
        for (JsonElement u : config.getAsJsonArray("users")) {
            Map<String, String> properties = new HashMap<>();
            u.getAsJsonObject().entrySet().stream().filter(e -> e.getValue().isJsonPrimitive())
                .forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));
            users.add(new User(properties, u.getAsJsonObject().getAsJsonArray("contacts").asList().stream().map(JsonElement::getAsJsonObject)
                .map(c -> new User.ContactInfo(new ContactType(c.get("type").getAsString()), c.get("value").getAsString())).toList()));
        }
        context = new GatewayContext(new File(config.get("home").getAsString()), users, config.getAsJsonObject("records"),
            !config.has("newConfiguration") || config.get("newConfiguration").getAsBoolean());
        moduleRoutes = new RouteGroup(context);
        resourceRoutes = new RouteGroup(context);
    }

    public GatewayContext getContext() { return context; }

    public AbstractGatewayModuleHook getHook() { return hook; }

    public void start() throws Exception {
        hook = (AbstractGatewayModuleHook) Class.forName(config.get("hook").getAsString()).getDeclaredConstructor().newInstance();
        context.getModuleManager().addModule(new GatewayModule(moduleId, hook));
        hook.setup(context);
        hook.startup(new LicenseState(false));
        context.getModuleServicesManager().registerService(AlarmNotificationContext.class, new AlarmNotificationContext(notifications));
        context.getModuleServicesManager().registerService(TTSEngineManager.class, context.getTTSManager());
        hook.mountRouteHandlers(moduleRoutes);
        context.getConfigurationManager().getResourceTypeMetas().forEach(meta -> ResourceRoutes.mount(resourceRoutes, context.getConfigurationManager(), meta));
        notifications.startProfiles(context, hook.getExtensionPoints(), out::println);
        server = new Server(new InetSocketAddress("127.0.0.1", config.get("port").getAsInt()));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException { serve(req, res); }
        }), "/*");
        server.setHandler(handler);
        server.start();
        out.printf("Gateway started on http://127.0.0.1:%d%n", config.get("port").getAsInt());
    }

    private void serve(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI();
        String alias = hook.getMountPathAlias().orElse(moduleId);
        if (path.startsWith("/data/api/") && resourceRoutes.handle(path.substring("/data/".length()), req, res)) return;
        if (path.startsWith("/data/" + alias + "/") && moduleRoutes.handle(path.substring(("/data/" + alias).length()), req, res)) return;
        if (path.startsWith("/res/" + alias + "/") && hook.getMountedResourceFolder().isPresent() && !path.contains("..")) {
            try (InputStream in = hook.getClass().getClassLoader().getResourceAsStream(
                hook.getMountedResourceFolder().get() + path.substring(("/res/" + alias).length()))) {
                if (in != null) {
                    res.setContentType(path.endsWith(".js") ? "text/javascript" : "application/octet-stream");
                    in.transferTo(res.getOutputStream());
                    return;
                }
            }
        }
        for (WebResourceManager.Page page : context.getWebResourceManager().getPages()) {
            if (page.path().equals(path)) {
                res.setContentType("text/html");
                res.getWriter().printf("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><div id=\"root\"></div>"
                    + "<script type=\"module\">import {%s} from '%s'; %2$s(document.getElementById('root'));</script></body></html>",
                    page.title(), page.exportName(), page.module().path());
                return;
            }
        }
        res.sendError(404);
    }

    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "notify" -> notify(words);
            case "migrate" -> migrate();
            case "license" -> hook.notifyLicenseStateChanged(new LicenseState(words.length > 1 && words[1].equals("expired")));
            case "quit" -> { return false; }
            case "" -> { }
            default -> out.println("Commands: notify <profile> <user>[,<user>...] <alarm>[,<alarm>...] [test] | migrate | license expired|valid | quit");
        }
        return true;
    }

    private void notify(String... words) throws Exception {
        AlarmNotificationProfile profile = notifications.getProfile(words[1]);
        List<String> names = List.of(words[2].split(","));
        List<User> users = context.getUserSourceManager().getUsers().stream().filter(u -> names.contains(u.getId())).toList();
        List<AlarmEvent> alarms = new ArrayList<>();
        for (String name : words[3].split(",")) {
            JsonObject alarm = config.getAsJsonObject("alarms").getAsJsonObject(name);
            Map<String, String> properties = new HashMap<>();
            if (alarm.has("properties")) alarm.getAsJsonObject("properties").asMap().forEach((k, v) -> properties.put(k, v.getAsString()));
            alarms.add(new AlarmEvent(name, alarm.get("active").getAsBoolean(), properties));
        }
        NotificationContext notification = new NotificationContext(users, alarms,
            words.length > 4 && words[4].equals("test") ? Map.of("TestMode", "true") : Map.of());
        profile.sendNotification(notification);
        String outcome = notification.getOutcome().get(10, TimeUnit.MINUTES);
        notification.getAcknowledgements().forEach(out::println);
        out.println("Notification " + outcome);
    }

    private void migrate() throws Exception {
        var db = context.getPersistenceInterface();
        for (IdbMigrationStrategy strategy : hook.getRecordMigrationStrategies()) {
            var result = strategy.migrate(new MigrationContext(db.getSession(db), context.getSystemEncryptionService()));
            context.getConfigurationManager().push(result.operations());
            for (ChangeOperation op : result.operations()) {
                out.printf("%s: %s%n%s%n", strategy.getStrategyName(), op.resource().getResourcePath(), op.resource().getDataAsString("config.json"));
            }
        }
    }

    @Override
    public void close() throws Exception {
        notifications.shutdown();
        hook.shutdown();
        context.getWebResourceManager().removeModule(moduleId);
        if (server != null) server.stop();
    }

    public static void main(String[] args) throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/gateway.json"))).getAsJsonObject();
        try (ExampleGateway gateway = new ExampleGateway(config, System.out)) {
            gateway.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null && gateway.command(line); line = in.readLine()) {
                System.out.flush();
            }
        }
        System.exit(0);
    }
}
