// Stand-in for Eclipse CDT make core (org.eclipse.cdt.make.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.core.resources.IProject;

/** Keeps the legacy scanner discovery data of projects; this stand-in keeps none. */
public final class ScannerConfigProfileManager {
	private static final ScannerConfigProfileManager fInstance = new ScannerConfigProfileManager();

	public static ScannerConfigProfileManager getInstance() {
		return fInstance;
	}

	/** Forgets what was discovered for a project: nothing is kept here. */
	public void handleProjectRemoved(IProject project) {
	}
}
