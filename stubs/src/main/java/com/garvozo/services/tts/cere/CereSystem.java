// Stand-in for the CereProc voice system: registers one voice each for English, Spanish, French and
// Italian with the gateway's TTS engine manager, available only while the trial has not expired.
// Its talkers render a tone per word as 8 kHz, 16-bit mono PCM, longer for longer words and slower speed.
package com.garvozo.services.tts.cere;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

public class CereSystem {
    private static final List<TTSVoiceDescriptor> VOICES = List.of(
        new TTSVoiceDescriptor("CereProc", Locale.ENGLISH, "en-voice"),
        new TTSVoiceDescriptor("CereProc", new Locale("es"), "es-voice"),
        new TTSVoiceDescriptor("CereProc", Locale.FRENCH, "fr-voice"),
        new TTSVoiceDescriptor("CereProc", Locale.ITALIAN, "it-voice"));

    private TTSEngineManager manager;
    private volatile boolean available;

    public boolean supportsPlatform(Platform platform) {
        return platform.os().matches("(?i)linux|windows.*|mac.*") && platform.arch().matches("amd64|x86_64|aarch64");
    }

    public void setup(GatewayContext context) {
        manager = context.getTTSManager();
        VOICES.forEach(voice -> manager.registerVoice(voice, Talker::new));
    }

    public void startup(LicenseState state) { updateLicenseState(state); }

    public void updateLicenseState(LicenseState state) { available = !state.isTrialExpired(); }

    public void shutdown() { VOICES.forEach(manager::unregisterVoice); }

    private class Talker implements TTSTalker {
        private TTSSpeed speed = TTSSpeed.Normal;

        @Override
        public boolean isAvailable() { return available; }

        @Override
        public void setDesiredSpeed(TTSSpeed speed) { this.speed = speed; }

        @Override
        public byte[] synthesize(String text) {
            double stretch = speed == TTSSpeed.Slow ? 1.5 : speed == TTSSpeed.Fast ? 0.75 : 1;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (String word : text.trim().split("\\s+")) {
                double hz = 300 + Math.floorMod(word.hashCode(), 500);
                int tone = (int) ((60 + 25 * word.length()) * 8 * stretch);
                for (int i = 0; i < tone + 320; i++) {
                    int sample = i < tone ? (int) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)) : 0;
                    pcm.write(sample & 0xff);
                    pcm.write(sample >> 8 & 0xff);
                }
            }
            return pcm.toByteArray();
        }
    }
}
