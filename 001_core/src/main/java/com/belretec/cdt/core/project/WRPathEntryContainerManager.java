package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.PathEntryContainerInitializer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Sets the WRPathEntryContainer of projects whose preprocessor information is managed. CDT creates it
 * through its PathEntryContainerInitializer extension point to resolve the container's path.
 */
public class WRPathEntryContainerManager extends PathEntryContainerInitializer {
	private static final WRPathEntryContainerManager fInstance = new WRPathEntryContainerManager();

	public static WRPathEntryContainerManager getInstance() {
		return fInstance;
	}

	@Override
	public void initialize(IPath containerPath, ICProject project) throws CoreException {
		CoreModel.setPathEntryContainer(new ICProject[] { project }, new WRPathEntryContainer(project.getProject()), null);
	}

	/**
	 * Sets the container anew, so CDT reads its entries again.
	 */
	public void updatePathEntryContainer(IProject project) {
		if (project.isOpen() && CoreModel.hasCNature(project) && WRPreprocessorInfoManager.isPreprocessorInfoManaged(project)) {
			try {
				initialize(WRPathEntryContainer.fContainerPath, CoreModel.getDefault().create(project));
			} catch (CoreException e) {
				WRCDTCorePlugin.getDefault().logError(e.getMessage(), e);
			}
		}
	}
}
