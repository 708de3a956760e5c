/*
 * Carries the language that has no locale with both a script and a voice; CallManager skips the
 * user.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

public class NoCompatibleLocaleException extends NoCompatibleScriptOrVoiceException {
    public NoCompatibleLocaleException(String language) {
        super("No locale with a script and voice found for language '%s'.".formatted(language));
    }
}
