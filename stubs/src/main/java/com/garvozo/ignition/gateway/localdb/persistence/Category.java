// Stand-in for the gateway host: a group of fields in the settings form (the stand-in draws no form).
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;

public class Category {
    public Category(String key, int order) { }

    public Category(String key, int order, boolean advanced) { }

    public Category include(SFieldMeta... fields) { return this; }
}
