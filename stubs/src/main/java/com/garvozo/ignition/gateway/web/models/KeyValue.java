// Stand-in for the gateway host: the key of a deleted record.
package com.garvozo.ignition.gateway.web.models;

public record KeyValue(Object key) { }
