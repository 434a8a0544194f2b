// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.runtime.utils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public final class ProcessMonitor {

	private ProcessMonitor() {
	}

	/** Copies standard output and standard error of the process into output until it ends. */
	public static void monitorProcess(Process process, IProgressMonitor monitor, StringBuffer output) throws IOException {
		Thread err = new Thread(() -> copy(process.getErrorStream(), output));
		err.setDaemon(true);
		err.start();
		copy(process.getInputStream(), output);
		try {
			err.join();
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void copy(InputStream in, StringBuffer output) {
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				output.append(new String(buffer, 0, n));
			}
		} catch (IOException e) {
			// stream closed: the process was destroyed
		}
	}
}
