// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.build;

import com.belretec.pb.core.api.project.IWRBuildTargetElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public interface IWRBuild {
	IProject getProject();

	IWRBuildInterfaces.IBuildInfo getBuildInfo();

	IWRBuildInterfaces.IBuildInfo getBuildInfo(IWRBuildTargetElement element);

	String getActiveBuildSpec();

	boolean getDebugMode();

	String getMakefileDir(String buildSpec);

	boolean isUserBuildSupportEnabled(String buildSpec);

	IWRBuildTargetElement[] getBuildTargetElements(IFile file);

	/** The files the project's build takes, possibly from other projects. */
	IFile[] getTargetContents(IWRBuildTargetElement element);
}
