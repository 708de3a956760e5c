// Stand-in for the gateway host: the resource routes the gateway makes for a registered resource type
// with a route delegate: list, get, create, update and delete under
// /data/api/v1/resources/<module>/<type>, configs checked by the type's validator.
package com.garvozo.ignition.gateway.example;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate.ApiCapability;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

class ResourceRoutes<T> {
    private final ConfigurationManager cm;
    private final ResourceTypeMeta<T> meta;
    private final ResourceRouteDelegate<T> delegate;

    private ResourceRoutes(ConfigurationManager cm, ResourceTypeMeta<T> meta, ResourceRouteDelegate<T> delegate) {
        this.cm = cm;
        this.meta = meta;
        this.delegate = delegate;
    }

    static <T> void mount(RouteGroup group, ConfigurationManager cm, ResourceTypeMeta<T> meta) {
        meta.getRouteDelegate().ifPresent(delegate -> new ResourceRoutes<>(cm, meta, delegate).mount(group));
    }

    private void mount(RouteGroup group) {
        String base = "api/v1/resources/%s/%s".formatted(meta.getResourceType().moduleId(), meta.getResourceType().typeId());
        var caps = delegate.getCapabilities();
        if (caps.contains(ApiCapability.List_Resources)) group.newRoute(base).handler((req, res) -> {
            JsonArray all = new JsonArray();
            cm.getResources(meta.getResourceType()).forEach(r -> all.add(toJson(r)));
            return all;
        }).mount();
        if (caps.contains(ApiCapability.Get_Resource)) group.newRoute(base + "/:name").handler((req, res) ->
            cm.getResources(meta.getResourceType()).stream().filter(r -> r.getResourcePath().name().equals(req.getParameter("name")))
                .findFirst().map(this::toJson).orElseGet(() -> error(res, 404, "Not found"))).mount();
        if (caps.contains(ApiCapability.Create_Resource)) group.newRoute(base).method(HttpMethod.POST).handler((req, res) -> {
            JsonObject body = JsonParser.parseString(req.readBody()).getAsJsonObject();
            return save(req, res, body.get("name").getAsString(), body, ChangeOperation.Kind.CREATE);
        }).mount();
        if (caps.contains(ApiCapability.Update_Resource)) group.newRoute(base + "/:name").method(HttpMethod.PUT).handler((req, res) -> {
            String name = req.getParameter("name");
            boolean inCore = cm.getCollection("core").containsKey(meta.getResourceType().subPath(name));
            return save(req, res, name, JsonParser.parseString(req.readBody()).getAsJsonObject(),
                inCore ? ChangeOperation.Kind.MODIFY : ChangeOperation.Kind.CREATE);
        }).mount();
        if (caps.contains(ApiCapability.Delete_Resource)) group.newRoute(base + "/:name").method(HttpMethod.DELETE).handler((req, res) -> {
            Resource r = cm.getCollection("core").get(meta.getResourceType().subPath(req.getParameter("name")));
            if (r == null) return error(res, 404, "No resource of that name in core");
            cm.push(List.of(ChangeOperation.newDeleteOp(r)));
            return new JsonObject();
        }).mount();
    }

    private Object save(RequestContext req, HttpServletResponse res, String name, JsonObject body, ChangeOperation.Kind kind) {
        Resource resource = Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(meta.getResourceType().subPath(name))
            .putData("config.json", body.get("config").toString())
            .build();
        T config = meta.getCodec().decode(resource);
        var errors = meta.getValidator().flatMap(v -> v.validate(config));
        if (errors.isPresent()) {
            res.setStatus(400);
            return errors.get().toJson();
        }
        Resource.Builder encoded = resource.toBuilder();
        meta.getCodec().encode(config, encoded);
        try {
            cm.push(List.of(new ChangeOperation(kind, encoded.build())));
        } catch (PushException e) {
            return error(res, 409, e.getMessage());
        }
        res.setStatus(kind == ChangeOperation.Kind.CREATE ? 201 : 200);
        return toJson(encoded.build());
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

    private static JsonObject error(HttpServletResponse res, int status, String message) {
        res.setStatus(status);
        return ValidationErrors.newBuilder().addMessage(message).buildIfNotEmpty().orElseThrow().toJson();
    }
}
