// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import com.belretec.pb.core.api.build.IWRBuildInterfaces;

/** What the user chose when creating a project. */
public interface IWRProjectCreationInput {
	String[] getAvailableConfigs();

	String getInternalConfigName(String config);

	String getActiveConfig();

	IWRBuildInterfaces.IBuildInfo getBuildInfo();
}
