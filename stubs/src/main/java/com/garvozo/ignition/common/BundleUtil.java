// Stand-in for the gateway host: localized strings. A key "prefix.rest" is looked up as "rest" in the bundle added under "prefix".
package com.garvozo.ignition.common;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();
    private final Map<String, Map.Entry<String, ClassLoader>> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() { return INSTANCE; }

    public void addBundle(String prefix, Class<?> owner, String name) {
        bundles.put(prefix, Map.entry(owner.getPackageName() + "." + name, owner.getClassLoader()));
    }

    public void addBundle(Class<?> owner) { addBundle(owner.getSimpleName(), owner, owner.getSimpleName()); }

    public void removeBundle(String prefix) { bundles.remove(prefix); }

    /** The text for the key in that locale (falling back to the base bundle), or the key itself when none is found. */
    public String getString(Locale locale, String key) {
        int dot = key.indexOf('.');
        var bundle = dot < 0 ? null : bundles.get(key.substring(0, dot));
        if (bundle == null) return key;
        try {
            return ResourceBundle.getBundle(bundle.getKey(), locale, bundle.getValue(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))
                .getString(key.substring(dot + 1));
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getString(String key, Object... args) { return String.format(getString(Locale.ENGLISH, key), args); }
}
