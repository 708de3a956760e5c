// Stand-in for the gateway host: a logger with printf-style methods, over slf4j.
package com.garvozo.ignition.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LoggerEx {
    private final Logger log;

    private LoggerEx(Logger log) { this.log = log; }

    public static Builder newBuilder() { return new Builder(); }

    public void debug(String msg) { log.debug(msg); }

    public void debugf(String format, Object... args) { if (log.isDebugEnabled()) log.debug(String.format(format, args)); }

    public void info(String msg) { log.info(msg); }

    public void infof(String format, Object... args) { log.info(String.format(format, args)); }

    public void warn(String msg) { log.warn(msg); }

    public void warn(String msg, Throwable t) { log.warn(msg, t); }

    public void warnf(String format, Object... args) { log.warn(String.format(format, args)); }

    public void error(String msg) { log.error(msg); }

    public void error(String msg, Throwable t) { log.error(msg, t); }

    public MDC.MDCCloseable mdcPutClosable(String key, String value) { return MDC.putCloseable(key, value); }

    public static class Builder {
        public LoggerEx build(String name) { return new LoggerEx(LoggerFactory.getLogger(name)); }

        public LoggerEx build(Class<?> type) { return new LoggerEx(LoggerFactory.getLogger(type)); }
    }
}
