// Stand-in for org.eclipse.cdt.core.native (not on Maven Central): the members CDT core 8.4 calls, in pure Java.
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

/** Minimal stand-in: the members org.eclipse.cdt.core 8.4 calls, backed by System.getenv(). */
public final class EnvironmentReader {
    private EnvironmentReader() {
    }

    public static Properties getEnvVars() {
        Properties p = new Properties();
        p.putAll(System.getenv());
        return p;
    }

    public static String getEnvVar(String key) {
        return System.getenv(key);
    }
}
