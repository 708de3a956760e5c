/*
 * Fixed-message NoCompatibleScriptOrVoiceException for a voice that is registered but reports
 * itself unavailable.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

public class VoiceUnavailableException extends NoCompatibleScriptOrVoiceException {
    public VoiceUnavailableException() {
        super("Voice is not available, demo may be expired.");
    }
}
