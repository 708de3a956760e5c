// Stand-in for the gateway host: a bundle key with arguments, or raw text; toString gives the text.
package com.garvozo.ignition.common.i18n;

import com.garvozo.ignition.common.BundleUtil;

public class LocalizedString {
    private final String key;
    private final Object[] args;
    private final boolean raw;

    public LocalizedString(String key, Object... args) { this(false, key, args); }

    private LocalizedString(boolean raw, String key, Object[] args) {
        this.key = key;
        this.raw = raw;
        this.args = args;
    }

    public static LocalizedString createRaw(String text) { return new LocalizedString(true, text, new Object[0]); }

    @Override
    public String toString() { return raw ? key : BundleUtil.get().getString(key, args); }
}
