// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.runtime.utils;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class UtilityEnvironment {

	private UtilityEnvironment() {
	}

	/** Headless unless the workbench bundle is starting or running. */
	public static boolean isHeadless() {
		Bundle workbench = Platform.getBundle("org.eclipse.ui.workbench"); //$NON-NLS-1$
		return workbench == null || (workbench.getState() & (Bundle.STARTING | Bundle.ACTIVE)) == 0;
	}
}
