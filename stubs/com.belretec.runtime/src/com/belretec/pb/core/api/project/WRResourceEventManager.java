// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;

/** Hands workspace deltas on to element listeners. */
public final class WRResourceEventManager {
	private static final WRResourceEventManager fInstance = new WRResourceEventManager();

	public static WRResourceEventManager getInstance() {
		return fInstance;
	}

	public void addFirstOrderPostResourceChangedListener(IWRElementChangedListener listener) {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			if (event.getDelta() != null) {
				listener.elementChanged(() -> event.getDelta());
			}
		}, IResourceChangeEvent.POST_CHANGE);
	}
}
