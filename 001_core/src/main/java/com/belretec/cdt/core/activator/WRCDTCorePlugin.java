package com.belretec.cdt.core.activator;

import com.belretec.cdt.core.project.WRBuildInfoManager;
import com.belretec.cdt.core.project.WRCompilerInspectionInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.runtime.activator.WRAbstractPlugin;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.BundleContext;

/**
 * The activator class for this plugin
 */
public class WRCDTCorePlugin extends WRAbstractPlugin {

	/**
	 * The unique identifier for this plugin
	 */
	public static final String PLUGIN_ID = "com.belretec.cdt.core";

	// The shared instance
	private static WRCDTCorePlugin plugin;

	private ErrorParserManager fProjectErrorParserManager = null;

	/**
	 * Listener reacting to removed and renamed projects
	 */
	private WRPreprocessorManagerResourceChangeListener fResourceChangeListener = null;

	/**
	 * @return the shared instance
	 */
	public static WRCDTCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * The constructor
	 */
	public WRCDTCorePlugin() {
		super();
		// Created once per plugin instance but only registered with the workspace in start, so no
		// events arrive before the plugin is running.
		fResourceChangeListener = new WRPreprocessorManagerResourceChangeListener();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		if (fResourceChangeListener != null) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(fResourceChangeListener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the superclass shuts down, and the listener is
		// removed only after that.
		plugin = null;
		super.stop(context);
		if (fResourceChangeListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(fResourceChangeListener);
		}
	}

	private static class WRPreprocessorManagerResourceChangeListener implements IResourceChangeListener {

		@Override
		public void resourceChanged(IResourceChangeEvent event) {

			// Only POST_CHANGE deltas are acted on; other event types sent to this listener are
			// ignored.
			if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
				IResourceDelta resourceDelta = event.getDelta();

				// Check for null
				if (resourceDelta != null) {

					// Only the direct children of the workspace delta are examined, so only
					// top-level resources, the projects, are considered.
					IResourceDelta[] affectedChildren = resourceDelta.getAffectedChildren();

					for (IResourceDelta affectedChildDelta : affectedChildren) {

						// Get the resource affected
						IResource resource = affectedChildDelta.getResource();

						switch (affectedChildDelta.getKind()) {
							case IResourceDelta.REMOVED:

								// Check if project has been removed
								if (resource.getType() == IResource.PROJECT) {
									// If the project was renamed, then reuse
									// the old project's info
									IPath movedTo = null;
									// A renamed project shows up as a REMOVED delta for the old
									// project carrying the MOVED_TO flag; without that flag the
									// removal is treated as a deletion.
									if ((affectedChildDelta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
										movedTo = affectedChildDelta.getMovedToPath();
									}

									if (movedTo != null) {
										if (resource instanceof IProject) {
											IProject project = (IProject) resource;

											// Update the preprocessor data for
											// the project
											WRPreprocessorInfoManager.getInstance().updatePreprocessorInformation(project);
										}

										// Make sure the project's old
										// information is used for the new
										// project
										WRPreprocessorInfoManager.getInstance().handleProjectRename(affectedChildDelta.getFullPath().lastSegment(),
												movedTo.lastSegment());
										// On rename, preprocessor and user info are moved from the
										// old name to the new one; build and compiler inspection
										// caches are not touched in this branch.
										WRUserInfoManager.getInstance().handleProjectRename(affectedChildDelta.getFullPath().lastSegment(), movedTo.lastSegment());
									} else {
										// Clear record of project
										if (resource instanceof IProject) {
											// A plain deletion drops every cache kept for the
											// project: preprocessor, build, compiler inspection
											// and user info.
											IProject project = (IProject) resource;

											// Clear preprocessor values
											WRPreprocessorInfoManager.getInstance().clearPreprocessorInfoCaches(project);

											// Clear build related caches
											WRBuildInfoManager.getInstance().clearCache(project);
											WRCompilerInspectionInfoManager.getInstance().clearCache(project);

											// Clear user info
											WRUserInfoManager.getInstance().clearUserInfoCache(project);
										}
									}

								}
								break;
							default:
								break;
						}
					}
				}
			}
		}

	}

	/**
	 * Stored as given, including null; the getter returns null until something is set.
	 */
	public void setProjectErrorParserManager(ErrorParserManager epm) {
		fProjectErrorParserManager = epm;
	}

	public ErrorParserManager getProjectErrorParserManager() {
		return fProjectErrorParserManager;
	}

}
