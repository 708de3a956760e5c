package com.garvozo.alarming.notification.sip.content;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The dialogue of one answered call. The call manager runs it on its own thread, pulls the audio it
 * plays and hands it the keypad digits the callee presses; digits pressed while audio plays are kept.
 */
public abstract class Script {
    /** 20 ms of 8 kHz, 16-bit mono PCM. */
    public static final int FRAME_BYTES = 320;
    protected static final long INPUT_TIMEOUT_MS = 10_000;

    private final BlockingQueue<Character> digits = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    /**
     * Runs the dialogue; when it returns the call is hung up.
     */
    public abstract void run() throws InterruptedException;

    public void digitReceived(char digit) { digits.add(digit); }

    /**
     * The next frame to send, silence when nothing is playing.
     */
    public byte[] readAudio() {
        byte[] frame = frames.poll();
        return frame == null ? new byte[FRAME_BYTES] : frame;
    }

    /**
     * Queues the audio and returns once it has all been sent.
     */
    protected void play(byte[] pcm) throws InterruptedException {
        for (int i = 0; i < pcm.length; i += FRAME_BYTES) {
            byte[] frame = new byte[FRAME_BYTES];
            System.arraycopy(pcm, i, frame, 0, Math.min(FRAME_BYTES, pcm.length - i));
            frames.add(frame);
        }
        while (!frames.isEmpty()) Thread.sleep(20);
    }

    /**
     * The next digit, or 0 when none comes in time.
     */
    protected char readDigit() throws InterruptedException {
        Character digit = digits.poll(INPUT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return digit == null ? 0 : digit;
    }

    /**
     * Digits up to the terminator (left out), or what came before the input timed out.
     */
    protected String readDigits(char terminator) throws InterruptedException {
        StringBuilder entered = new StringBuilder();
        for (char d = readDigit(); d != 0 && d != terminator; d = readDigit()) entered.append(d);
        return entered.toString();
    }
}
