// Stand-in for the gateway host: one voice speaking text.
package com.garvozo.ignition.gateway.services.tts;

public interface TTSTalker {
    boolean isAvailable();

    void setDesiredSpeed(TTSSpeed speed);

    /** The text spoken as 8 kHz, 16-bit, mono, little-endian PCM. */
    byte[] synthesize(String text);
}
