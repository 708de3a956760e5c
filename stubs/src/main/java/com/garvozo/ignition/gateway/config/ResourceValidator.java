// Stand-in for the gateway host: checks a resource's config before it is saved.
package com.garvozo.ignition.gateway.config;

import java.util.Optional;

public interface ResourceValidator<T> {
    Optional<ValidationErrors> validate(T config);
}
