/*
 * Keeps the CDT active configuration in step with the build spec: activeBuildSpecChanged looks up
 * the project's CDT description, activates the configuration named like the new spec, and saves
 * the description back. The one shared instance is reached through getInstance.
 */
package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.pb.core.api.build.WRBuildDataAdapter;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class WRCDTBuildDataListener extends WRBuildDataAdapter {
	private static WRCDTBuildDataListener	fInstance	= new WRCDTBuildDataListener();

	private WRCDTBuildDataListener() {
		super();
	}

	public static WRCDTBuildDataListener getInstance() {
		return fInstance;
	}

	@Override
	public void activeBuildSpecChanged(IProject project,String newActiveSpec) {
		ICProjectDescription projDesc = CCorePlugin.getDefault().getProjectDescription(project);
		if(projDesc != null) {
			ICConfigurationDescription configs[] = projDesc.getConfigurations();
			for(ICConfigurationDescription config : configs) {
				// Matching is by exact, case-sensitive name; if nothing matches, the active
				// configuration stays as it was but the description is still saved.
				if(config.getName().equals(newActiveSpec)) {
					projDesc.setActiveConfiguration(config);
					break;
				}
			}

			try {
				CCorePlugin.getDefault().setProjectDescription(project, projDesc);
			}
			catch (CoreException e) {
				// A failed save is only logged, so the caller never sees the exception.
				WRCDTCorePlugin.getDefault().logError(e.getMessage(),e);
			}
		}
	}
}
