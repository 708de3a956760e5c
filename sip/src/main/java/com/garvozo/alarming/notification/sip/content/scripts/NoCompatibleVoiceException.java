/*
 * Carries the locale that has no compatible voice; CallManager then skips the user without
 * dialling.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import java.util.Locale;

public class NoCompatibleVoiceException extends NoCompatibleScriptOrVoiceException {
    public NoCompatibleVoiceException(Locale locale) {
        super("No compatible voice found for locale '%s'.".formatted(locale));
    }
}
