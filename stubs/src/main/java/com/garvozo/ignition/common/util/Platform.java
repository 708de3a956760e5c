// Stand-in for the gateway host: the operating system and architecture the gateway runs on.
package com.garvozo.ignition.common.util;

public record Platform(String os, String arch) {
    public static Platform getCurrent() { return new Platform(System.getProperty("os.name"), System.getProperty("os.arch")); }

    @Override
    public String toString() { return os + "/" + arch; }
}
