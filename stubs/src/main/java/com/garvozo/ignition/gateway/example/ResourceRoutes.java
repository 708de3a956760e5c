// Stand-in for the gateway host: the routes it makes for a resource type with a route delegate: list,
// get, create, update, delete under /data/api/v1/resources/<module>/<type>, checked by its validator.
package com.garvozo.ignition.gateway.example;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.Kind;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate.ApiCapability;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

record ResourceRoutes<T>(ConfigurationManager cm, ResourceTypeMeta<T> meta, ResourceRouteDelegate<T> delegate) {
    static <T> void mount(RouteGroup group, ConfigurationManager cm, ResourceTypeMeta<T> meta) {
        meta.getRouteDelegate().ifPresent(delegate -> new ResourceRoutes<>(cm, meta, delegate).mount(group));
    }

    private void mount(RouteGroup group) {
        var type = meta.getResourceType();
        String base = "api/v1/resources/%s/%s".formatted(type.moduleId(), type.typeId());
        var caps = delegate.getCapabilities();
        if (caps.contains(ApiCapability.List_Resources)) group.newRoute(base).handler((req, res) -> {
            JsonArray all = new JsonArray();
            cm.getResources(type).forEach(r -> all.add(toJson(r)));
            return all;
        }).mount();
        if (caps.contains(ApiCapability.Get_Resource)) group.newRoute(base + "/:name").handler((req, res) ->
            cm.getResources(type).stream().filter(r -> r.getResourcePath().name().equals(req.getParameter("name")))
                .findFirst().<JsonElement>map(this::toJson).orElseGet(() -> error(res, 404, "Not found"))).mount();
        if (caps.contains(ApiCapability.Create_Resource)) group.newRoute(base).method(HttpMethod.POST).handler((req, res) -> {
            JsonObject body = JsonParser.parseString(req.readBody()).getAsJsonObject();
            return save(res, body.get("name").getAsString(), body, Kind.CREATE);
        }).mount();
        if (caps.contains(ApiCapability.Update_Resource)) group.newRoute(base + "/:name").method(HttpMethod.PUT).handler((req, res) -> {
            String name = req.getParameter("name");
            return save(res, name, JsonParser.parseString(req.readBody()).getAsJsonObject(),
                cm.getResource(type.subPath(name)).isPresent() ? Kind.MODIFY : Kind.CREATE);
        }).mount();
        if (caps.contains(ApiCapability.Delete_Resource)) group.newRoute(base + "/:name").method(HttpMethod.DELETE).handler((req, res) -> {
            var core = cm.getResource(type.subPath(req.getParameter("name")));
            if (core.isEmpty()) return error(res, 404, "No resource of that name in core");
            cm.push(List.of(ChangeOperation.newDeleteOp(core.get())));
            return new JsonObject();
        }).mount();
    }

    private JsonElement save(HttpServletResponse res, String name, JsonObject body, Kind kind) {
        Resource.Builder builder = Resource.newBuilder().setResourceCollectionName("core")
            .setResourcePath(meta.getResourceType().subPath(name)).putData("config.json", body.get("config").toString());
        T config = meta.getCodec().decode(builder.build());
        var errors = meta.getValidator().flatMap(v -> v.validate(config));
        if (errors.isPresent()) {
            res.setStatus(400);
            return errors.get().toJson();
        }
        meta.getCodec().encode(config, builder);
        try {
            cm.push(List.of(new ChangeOperation(kind, builder.build())));
        } catch (PushException e) {
            return error(res, 409, e.getMessage());
        }
        res.setStatus(kind == Kind.CREATE ? 201 : 200);
        return toJson(builder.build());
    }

    private JsonObject toJson(Resource resource) {
        JsonObject json = new JsonObject();
        json.addProperty("name", resource.getResourcePath().name());
        json.addProperty("collection", resource.getResourceCollectionName());
        json.add("config", JsonParser.parseString(resource.getDataAsString("config.json")));
        T config = meta.getCodec().decode(resource);
        delegate.getFields().forEach((field, value) -> json.add(field, value.apply(config)));
        return json;
    }

    private static JsonElement error(HttpServletResponse res, int status, String message) {
        res.setStatus(status);
        return ValidationErrors.newBuilder().addMessage(message).buildIfNotEmpty().orElseThrow().toJson();
    }
}
