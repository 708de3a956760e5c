// Stand-in for the gateway host: who changed a resource last, and when.
package com.garvozo.ignition.common.resourcecollection;

import java.time.Instant;

public class LastModification {
    public static Resource update(Resource resource, String actor) {
        return resource.toBuilder().setAttribute("lastModification", actor + "@" + Instant.now()).build();
    }
}
