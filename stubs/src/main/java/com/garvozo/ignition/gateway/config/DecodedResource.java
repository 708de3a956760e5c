// Stand-in for the gateway host: a resource decoded into its config object.
package com.garvozo.ignition.gateway.config;

public record DecodedResource<T>(String name, T config) { }
