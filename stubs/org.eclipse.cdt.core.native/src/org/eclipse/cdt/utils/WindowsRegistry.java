// Stand-in for org.eclipse.cdt.core.native (not on Maven Central): the members CDT core 8.4 calls, in pure Java.
package org.eclipse.cdt.utils;

/** Minimal stand-in: no registry access; getRegistry() returns null (no Windows registry available). */
public class WindowsRegistry {
    protected WindowsRegistry() {
    }

    public static WindowsRegistry getRegistry() {
        return null;
    }

    public String getCurrentUserValue(String subkey, String name) {
        return null;
    }

    public String getCurrentUserKeyName(String subkey, int index) {
        return null;
    }

    public String getLocalMachineValue(String subkey, String name) {
        return null;
    }
}
