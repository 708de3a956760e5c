// Stand-in for the gateway host: a resource before and after a change.
package com.garvozo.ignition.gateway.config;

public record ModifiedResource<T>(DecodedResource<T> previous, DecodedResource<T> current) { }
