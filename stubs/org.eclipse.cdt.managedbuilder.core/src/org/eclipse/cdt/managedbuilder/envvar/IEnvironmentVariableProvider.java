// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.envvar;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;

/** Asks the variable suppliers of a build for the build environment. */
public interface IEnvironmentVariableProvider {
	/** The variables that the project environment suppliers of the project types give for the project. */
	IBuildEnvironmentVariable[] getVariables(IManagedProject project);
}
