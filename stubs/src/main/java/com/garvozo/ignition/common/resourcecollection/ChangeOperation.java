// Stand-in for the gateway host: one change pushed to a resource collection.
package com.garvozo.ignition.common.resourcecollection;

public record ChangeOperation(Kind kind, Resource resource) {
    public enum Kind { CREATE, MODIFY, DELETE }

    public static ChangeOperation newCreateOp(Resource resource) { return new ChangeOperation(Kind.CREATE, resource); }

    public static ChangeOperation newDeleteOp(Resource resource) { return new ChangeOperation(Kind.DELETE, resource); }
}
