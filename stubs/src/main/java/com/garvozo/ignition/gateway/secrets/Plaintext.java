// Stand-in for the gateway host: secret bytes in the clear, wiped on close.
package com.garvozo.ignition.gateway.secrets;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Plaintext implements AutoCloseable {
    private final byte[] bytes;

    private Plaintext(byte[] bytes) { this.bytes = bytes; }

    public static Plaintext fromString(String text) { return new Plaintext(text.getBytes(StandardCharsets.UTF_8)); }

    public static Plaintext fromBytes(byte[] bytes) { return new Plaintext(bytes); }

    public byte[] getBytes() { return bytes; }

    public String getAsString() { return new String(bytes, StandardCharsets.UTF_8); }

    @Override
    public void close() { Arrays.fill(bytes, (byte) 0); }
}
