package com.garvozo.alarming.notification.sip.content.scripts;

/**
 * No call script, or no usable voice, exists for a user.
 */
public class NoCompatibleScriptOrVoiceException extends Exception {
    public NoCompatibleScriptOrVoiceException(String message) {
        super(message);
    }
}
