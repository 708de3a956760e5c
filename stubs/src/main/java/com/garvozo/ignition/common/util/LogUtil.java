// Stand-in for the gateway host: logs a message at one level once a minute and at another level in between.
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public class LogUtil {
    private static final Map<String, Long> lastLogged = new ConcurrentHashMap<>();

    public static void logOncePerMinute(LoggerEx log, Level first, Level meantime, String message) {
        long now = System.currentTimeMillis();
        Long last = lastLogged.get(message);
        boolean once = last == null || now - last >= 60_000;
        if (once) lastLogged.put(message, now);
        if ((once ? first : meantime).isGreaterOrEqual(Level.WARN)) log.warn(message);
        else log.debug(message);
    }
}
