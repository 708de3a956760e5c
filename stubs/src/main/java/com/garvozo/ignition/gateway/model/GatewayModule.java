// Stand-in for the gateway host: a loaded module and its hook.
package com.garvozo.ignition.gateway.model;

public record GatewayModule(String id, AbstractGatewayModuleHook hook) {
    public AbstractGatewayModuleHook getHook() { return hook; }
}
