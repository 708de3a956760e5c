// Stand-in for the gateway host: the gateway's edition, set from its config.
package com.garvozo.ignition.common.model;

public class PlatformEdition {
    private static volatile String current = "standard";

    public static void setCurrent(String edition) { current = edition; }

    public static boolean isEdge() { return "edge".equalsIgnoreCase(current); }
}
