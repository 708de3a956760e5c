// Stand-in for the gateway host: the voices that TTS engines offer, each giving a fresh talker.
package com.garvozo.ignition.gateway.services.tts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class TTSEngineManager {
    private final Map<TTSVoiceDescriptor, Supplier<TTSTalker>> voices = new java.util.concurrent.ConcurrentHashMap<>();

    public void registerVoice(TTSVoiceDescriptor voice, Supplier<TTSTalker> talkers) { voices.put(voice, talkers); }

    public void unregisterVoice(TTSVoiceDescriptor voice) { voices.remove(voice); }

    public List<TTSVoiceDescriptor> getVoices() { return new ArrayList<>(voices.keySet()); }

    public TTSTalker getTalkerFor(TTSVoiceDescriptor wanted) {
        return voices.entrySet().stream().filter(e -> e.getKey().matches(wanted)).findFirst().map(e -> e.getValue().get()).orElse(null);
    }
}
