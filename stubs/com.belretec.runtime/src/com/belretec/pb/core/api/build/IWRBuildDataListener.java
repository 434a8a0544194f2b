// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.build;

import org.eclipse.core.resources.IProject;

/** Told when the build data of a project changes. */
public interface IWRBuildDataListener {
	void buildPropertiesChanged(IProject project);

	void activeBuildSpecChanged(IProject project, String newActiveSpec);

	void defaultBuildSpecChanged(IProject project, String newDefaultSpec);

	void activeDebugModeChanged(IProject project, boolean newActiveDebugMode);

	void defaultDebugModeChanged(IProject project, boolean newDefaultDebugMode);

	void batchNotificationStart(IProject project);

	void batchNotificationStartTemporary(IProject project);

	void batchNotificationStartSilent(IProject project);

	void batchNotificationEnd(IProject project);
}
