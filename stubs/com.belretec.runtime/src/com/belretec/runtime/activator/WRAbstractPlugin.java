// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.runtime.activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/** Base activator: logging into the bundle's log. */
public abstract class WRAbstractPlugin extends Plugin {

	public void logError(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public void logWarning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	public void logWarning(String message) {
		logWarning(message, null);
	}

	/** The plug-in is its own log manager. */
	public WRAbstractPlugin getLogManager() {
		return this;
	}

	private void log(int severity, String message, Throwable t) {
		String text = message != null ? message : t != null ? String.valueOf(t.getMessage()) : ""; //$NON-NLS-1$
		getLog().log(new Status(severity, getBundle().getSymbolicName(), text, t));
	}
}
