// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.build;

import org.eclipse.core.resources.IProject;

/** Listener with empty methods. */
public class WRBuildDataAdapter implements IWRBuildDataListener {
	@Override
	public void buildPropertiesChanged(IProject project) {
	}

	@Override
	public void activeBuildSpecChanged(IProject project, String newActiveSpec) {
	}

	@Override
	public void defaultBuildSpecChanged(IProject project, String newDefaultSpec) {
	}

	@Override
	public void activeDebugModeChanged(IProject project, boolean newActiveDebugMode) {
	}

	@Override
	public void defaultDebugModeChanged(IProject project, boolean newDefaultDebugMode) {
	}

	@Override
	public void batchNotificationStart(IProject project) {
	}

	@Override
	public void batchNotificationStartTemporary(IProject project) {
	}

	@Override
	public void batchNotificationStartSilent(IProject project) {
	}

	@Override
	public void batchNotificationEnd(IProject project) {
	}
}
