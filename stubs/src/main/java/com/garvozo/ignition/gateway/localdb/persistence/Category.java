// Stand-in for the gateway host: a group of fields in the settings form.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SFieldMeta;

public class Category {
    private final String key;
    private final int order;
    private final boolean advanced;
    private List<SFieldMeta> fields = List.of();

    public Category(String key, int order) { this(key, order, false); }

    public Category(String key, int order, boolean advanced) {
        this.key = key;
        this.order = order;
        this.advanced = advanced;
    }

    public Category include(SFieldMeta... fields) {
        this.fields = List.of(fields);
        return this;
    }
}
