// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.runtime.utils;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class UtilityEnvironment {

	private UtilityEnvironment() {
	}

	/** Headless unless a workbench is running. */
	public static boolean isHeadless() {
		Bundle workbench = Platform.getBundle("org.eclipse.ui.workbench"); //$NON-NLS-1$
		if (workbench == null || (workbench.getState() & (Bundle.STARTING | Bundle.ACTIVE)) == 0) {
			return true;
		}
		// a started workbench bundle is not yet a running workbench (a headless application may load it)
		try {
			return !(Boolean) workbench.loadClass("org.eclipse.ui.PlatformUI").getMethod("isWorkbenchRunning").invoke(null); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			return true;
		}
	}
}
