// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.ui.activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Base activator of UI plug-ins: logging into the bundle's log and images by registry key. */
public abstract class WRAbstractUIPlugin extends AbstractUIPlugin {

	public void logError(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public void logError(Throwable t) {
		logError(null, t);
	}

	public void logWarning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	/** The plug-in is its own log manager. */
	public WRAbstractUIPlugin getLogManager() {
		return this;
	}

	public Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	private void log(int severity, String message, Throwable t) {
		String text = message != null ? message : t != null ? String.valueOf(t.getMessage()) : ""; //$NON-NLS-1$
		getLog().log(new Status(severity, getBundle().getSymbolicName(), text, t));
	}
}
