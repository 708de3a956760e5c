/*
 * Carries the locale that has no call script; CallManager then skips the user without dialling.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import java.util.Locale;

public class NoCompatibleScriptException extends NoCompatibleScriptOrVoiceException {
    public NoCompatibleScriptException(Locale locale) {
        super("No call script found for locale '%s'.".formatted(locale));
    }
}
