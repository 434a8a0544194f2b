// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public final class WRProjectStructureManager {
	private static final WRProjectStructureManager fInstance = new WRProjectStructureManager();

	public static WRProjectStructureManager getInstance() {
		return fInstance;
	}

	public List<IProject> getAllProjects() {
		return Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects());
	}
}
