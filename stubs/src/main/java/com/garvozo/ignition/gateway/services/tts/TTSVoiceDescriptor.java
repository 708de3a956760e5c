// Stand-in for the gateway host: names a voice as "engine/locale/name"; a descriptor of a locale alone matches any voice of it.
package com.garvozo.ignition.gateway.services.tts;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

public class TTSVoiceDescriptor {
    private final String engine;
    private final Locale locale;
    private final String name;

    public TTSVoiceDescriptor(Locale locale) { this(null, locale, null); }

    public TTSVoiceDescriptor(String engine, Locale locale, String name) {
        this.engine = engine;
        this.locale = locale;
        this.name = name;
    }

    public static TTSVoiceDescriptor parse(String text) throws InvalidTTSVoiceDescriptorException {
        String[] parts = text.split("/");
        if (parts.length != 3 || StringUtils.isAnyBlank(parts)) throw new InvalidTTSVoiceDescriptorException("Voice '%s' is not of the form engine/locale/name".formatted(text));
        try {
            return new TTSVoiceDescriptor(parts[0], LocaleUtils.toLocale(parts[1]), parts[2]);
        } catch (IllegalArgumentException e) {
            throw new InvalidTTSVoiceDescriptorException("Voice '%s' has an invalid locale".formatted(text));
        }
    }

    public String getName() { return name; }

    public Locale getLocale() { return locale; }

    public boolean matches(TTSVoiceDescriptor other) {
        return locale.equals(other.locale) && (other.engine == null || other.engine.equals(engine)) && (other.name == null || other.name.equals(name));
    }

    @Override
    public String toString() { return engine + "/" + locale + "/" + name; }

    public static class InvalidTTSVoiceDescriptorException extends Exception {
        public InvalidTTSVoiceDescriptorException(String message) { super(message); }
    }
}
