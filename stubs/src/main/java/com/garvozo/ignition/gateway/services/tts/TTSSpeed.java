// Stand-in for the gateway host: speaking rates of text-to-speech voices.
package com.garvozo.ignition.gateway.services.tts;

public enum TTSSpeed { Slow, Normal, Fast }
