// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/** The managed build data of a project. */
public interface IManagedProject {
	IResource getOwner();
}
