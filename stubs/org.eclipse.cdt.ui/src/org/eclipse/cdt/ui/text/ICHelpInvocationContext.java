// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui.text;

import org.eclipse.core.resources.IProject;

/** Where help was asked for. */
public interface ICHelpInvocationContext {
	IProject getProject();
}
