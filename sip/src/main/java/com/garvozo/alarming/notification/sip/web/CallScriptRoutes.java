/*
 * Serves one GET data route that lists the locale strings for which no TTS call script exists yet.
 * mount registers the route with its OpenAPI description, and each request calls
 * getAvailableLocales. That handler compares every locale known to LocaleUtils against the names
 * of the hook's current script resources. The shared Gson instance renders whatever the handler
 * returns.
 */
package com.garvozo.alarming.notification.sip.web;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public final class CallScriptRoutes {

    /**
     * Gson instances are thread-safe, so this one renderer is shared by all requests to the route.
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build(CallScriptRoutes.class);
    private static final Gson GSON =
        new GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create();

    private final SipModuleHook hook;

    public CallScriptRoutes(SipModuleHook hook) {
        this.hook = hook;
    }

    /**
     * The factory is fetched from the hook on every call rather than cached, so each request sees
     * the hook's current factory.
     */
    private SipModuleHook.TtsScriptFactory ttsScriptFactory() {
        return hook.getTtsScriptFactory();
    }

    public void mount(RouteGroup routes) {

        routes.newRoute("call-scripts/available-locales")
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .type("application/json")
            .renderer(GSON::toJson)
            .handler(this::getAvailableLocales)
            .openApi(builder -> builder
                .queryParameter(
                    "includeVariants",
                    "Include local variants in the results",
                    false,
                    JsonType.BOOLEAN,
                    new JsonPrimitive(true)
                )
                .response(
                    200,
                    "List of locales which haven't been used for scripts",
                    "application/json",
                    SchemaUtil
                        .builder()
                        .type(JsonType.ARRAY)
                        .items(JsonType.STRING)
                        .build()
                )
            )
            .mount();
    }

    @Nullable
    private List<String> getAvailableLocales(RequestContext req, HttpServletResponse res) {
        try {
            // parseBoolean gives false for a missing parameter or anything other than "true" (any
            // case), so variants are excluded unless the caller asks for them.
            boolean includeVariants = Boolean.parseBoolean(req.getParameter("includeVariants"));
            // Locales are compared in their toString form, for example en_US, because that is the
            // form the script resource names are matched against below.
            Set<String> availableLocales = LocaleUtils.getAvailableLocales(includeVariants)
                .stream()
                .map(Locale::toString)
                .collect(Collectors.toSet());

            // A script resource named "en_US" removes the locale en_US from the offer; the set
            // collapses duplicate names.
            Set<String> usedLocales = ttsScriptFactory()
                .getResources()
                .stream()
                .map(DecodedResource::name)
                .collect(Collectors.toSet());

            // Locales that already have a call script are not offered again.
            availableLocales.removeAll(usedLocales);
            // The list follows set iteration order, so callers get the locales unsorted.
            List<String> result = availableLocales.stream().toList();
            res.setStatus(200);
            return result;
        } catch (Exception e) {
            // On any failure the error is logged, the status becomes 500 and the renderer receives
            // null instead of a list.
            res.setStatus(500);
            log.error(e.getMessage(), e);
            return null;
        }
    }

}
