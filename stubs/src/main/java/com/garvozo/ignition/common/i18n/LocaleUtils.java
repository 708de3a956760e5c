// Stand-in for the gateway host: the locales the gateway offers.
package com.garvozo.ignition.common.i18n;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class LocaleUtils {
    /** The JVM's locales with a language, those with a country or variant only when asked for. */
    public static Set<Locale> getAvailableLocales(boolean includeVariants) {
        return Arrays.stream(Locale.getAvailableLocales())
            .filter(l -> !l.getLanguage().isEmpty() && l.getScript().isEmpty())
            .filter(l -> includeVariants || (l.getCountry().isEmpty() && l.getVariant().isEmpty()))
            .collect(Collectors.toSet());
    }
}
