// Stand-in for the gateway host: the routes a module mounts under its path; ":name" segments are path parameters.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class RouteGroup {
    private final GatewayContext context;
    private final List<RouteBuilder> routes = new CopyOnWriteArrayList<>();

    public RouteGroup(GatewayContext context) { this.context = context; }

    public RouteBuilder newRoute(String path) { return new RouteBuilder(path); }

    /** Serves the request if one of the routes matches its method and path (relative to the group). */
    public boolean handle(String path, HttpServletRequest req, HttpServletResponse res) throws IOException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        for (RouteBuilder route : routes) {
            Map<String, String> params = route.match(req.getMethod(), parts);
            if (params == null) continue;
            try {
                Object body = route.handler.handle(new RequestContext(context, req, params), res);
                res.setContentType(route.type);
                if (body != null) res.getWriter().write(route.renderer.apply(body));
            } catch (Exception e) {
                res.sendError(500, e.toString());
            }
            return true;
        }
        return false;
    }

    public interface RouteHandler {
        Object handle(RequestContext req, HttpServletResponse res) throws Exception;
    }

    public class RouteBuilder {
        private final String[] pattern;
        private HttpMethod method = HttpMethod.GET;
        private String type = "application/json";
        private Function<Object, String> renderer = String::valueOf;
        private RouteHandler handler;

        private RouteBuilder(String path) { pattern = path.replaceAll("^/+|/+$", "").split("/"); }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteBuilder requirePermission(PermissionType permission) { return this; }

        public RouteBuilder type(String type) {
            this.type = type;
            return this;
        }

        public RouteBuilder renderer(Function<Object, String> renderer) {
            this.renderer = renderer;
            return this;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public RouteBuilder openApi(Consumer<OpenApi> describe) {
            describe.accept(new OpenApi());
            return this;
        }

        public void mount() { routes.add(this); }

        private Map<String, String> match(String requestMethod, String[] parts) {
            if (!method.name().equals(requestMethod) || parts.length != pattern.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (pattern[i].startsWith(":")) params.put(pattern[i].substring(1), parts[i]);
                else if (!pattern[i].equals(parts[i])) return null;
            }
            return params;
        }
    }

    /** The route's API description; the stand-in keeps none of it. */
    public static class OpenApi {
        public OpenApi queryParameter(String name, String description, boolean required, JsonType type, JsonElement example) { return this; }

        public OpenApi response(int status, String description, String contentType, JsonObject schema) { return this; }
    }
}
