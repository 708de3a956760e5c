// Stand-in for the gateway host: one request to a route: path parameters first, then query parameters, and the body.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;

public class RequestContext {
    private final GatewayContext context;
    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;

    public RequestContext(GatewayContext context, HttpServletRequest request, Map<String, String> pathParameters) {
        this.context = context;
        this.request = request;
        this.pathParameters = pathParameters;
    }

    public GatewayContext getGatewayContext() { return context; }

    public String getParameter(String name) {
        return pathParameters.containsKey(name) ? pathParameters.get(name) : request.getParameter(name);
    }

    public String readBody() throws IOException { return new String(request.getInputStream().readAllBytes(), "UTF-8"); }
}
