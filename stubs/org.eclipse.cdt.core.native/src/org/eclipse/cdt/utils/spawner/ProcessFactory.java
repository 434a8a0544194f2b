// Stand-in for org.eclipse.cdt.core.native (not on Maven Central): the members CDT core 8.4 calls, in pure Java.
package org.eclipse.cdt.utils.spawner;

import java.io.File;
import java.io.IOException;

/** Minimal stand-in: plain java.lang.Runtime.exec, no PTY / process-group support. */
public class ProcessFactory {
    private static final ProcessFactory INSTANCE = new ProcessFactory();

    protected ProcessFactory() {
    }

    public static ProcessFactory getFactory() {
        return INSTANCE;
    }

    public Process exec(String[] cmdarray, String[] envp) throws IOException {
        return Runtime.getRuntime().exec(cmdarray, envp);
    }

    public Process exec(String[] cmdarray, String[] envp, File dir) throws IOException {
        return Runtime.getRuntime().exec(cmdarray, envp, dir);
    }
}
