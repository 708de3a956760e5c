// Stand-in for the gateway host: told when a module service becomes ready or shuts down.
package com.garvozo.ignition.gateway.services;

public interface ModuleServiceConsumer {
    void serviceReady(Class<?> serviceClass);

    void serviceShutdown(Class<?> serviceClass);
}
