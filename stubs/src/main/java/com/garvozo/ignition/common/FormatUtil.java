// Stand-in for the gateway host: duration formatting.
package com.garvozo.ignition.common;

public class FormatUtil {
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static String formatDurationSince(long startMs) { return formatDuration(System.currentTimeMillis() - startMs); }
}
