// Stand-in for the gateway host: services by class; a subscriber to a service already there is told at once.
package com.garvozo.ignition.gateway.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleServicesManager {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<ModuleServiceConsumer>> subscribers = new ConcurrentHashMap<>();

    public synchronized void subscribe(Class<?> serviceClass, ModuleServiceConsumer consumer) {
        subscribers.computeIfAbsent(serviceClass, c -> new CopyOnWriteArrayList<>()).add(consumer);
        if (services.containsKey(serviceClass)) consumer.serviceReady(serviceClass);
    }

    public synchronized void unsubscribe(Class<?> serviceClass, ModuleServiceConsumer consumer) {
        subscribers.getOrDefault(serviceClass, List.of()).remove(consumer);
    }

    public <T> T getService(Class<T> serviceClass) { return serviceClass.cast(services.get(serviceClass)); }

    public synchronized <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
        subscribers.getOrDefault(serviceClass, List.of()).forEach(c -> c.serviceReady(serviceClass));
    }
}
