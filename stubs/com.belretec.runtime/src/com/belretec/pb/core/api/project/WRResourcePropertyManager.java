// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IResource;

public final class WRResourcePropertyManager {
	private WRResourcePropertyManager() {
	}

	/** The project description file is the project's {@value WRProjectPropertyManager#PROJECT_FILE}. */
	public static boolean bIsWRProjectDescriptionFile(IResource resource) {
		return resource.getType() == IResource.FILE && resource.getParent().getType() == IResource.PROJECT
				&& WRProjectPropertyManager.PROJECT_FILE.equals(resource.getName());
	}
}
