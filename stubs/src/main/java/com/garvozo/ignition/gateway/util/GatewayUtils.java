// Stand-in for the gateway host: file helpers.
package com.garvozo.ignition.gateway.util;

import java.io.File;

public class GatewayUtils {
    /** The named folder under the parent, made if missing. */
    public static File getSubDir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }
}
