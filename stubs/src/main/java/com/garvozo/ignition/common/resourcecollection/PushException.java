// Stand-in for the gateway host: a refused change to the configuration.
package com.garvozo.ignition.common.resourcecollection;

public class PushException extends Exception {
    public PushException(String message) { super(message); }
}
