// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.ui.errorparser;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.util.Properties;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Makes the error parser manager contributed to the extension point
 * com.belretec.pb.ui.errorParserManager and answers which CDT error parsers a project uses.
 */
public final class WRErrorParserFactory {
	private static final WRErrorParserFactory fInstance = new WRErrorParserFactory();

	private WRErrorParserFactory() {
	}

	public static WRErrorParserFactory getInstance() {
		return fInstance;
	}

	/** A new manager from the first contribution, or null when there is none. */
	public IWBErrorParserManager createErrorParserManager() throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.belretec.ui.errorParserManager")) { //$NON-NLS-1$
			return (IWBErrorParserManager) element.createExecutableExtension("class"); //$NON-NLS-1$
		}
		return null;
	}

	/** The error parsers of the project's active CDT configuration, else CDT's default ones. */
	public static String[] calculateEnabledParsers(IProject project) {
		ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(project, false);
		ICConfigurationDescription cfg = desc != null ? desc.getActiveConfiguration() : null;
		if (cfg != null && cfg.getBuildSetting() != null) {
			String[] ids = cfg.getBuildSetting().getErrorParserIDs();
			if (ids != null && ids.length > 0) {
				return ids;
			}
		}
		return ErrorParserManager.getDefaultErrorParserIds();
	}

	/** True when the project's properties set errorParserDisabled=true; a project without them has no such setting. */
	public boolean isErrorParserDisabledForProject(IProject project) {
		Properties properties = WRProjectPropertyManager.getProperties(project);
		return properties != null && Boolean.parseBoolean(properties.getProperty("errorParserDisabled")); //$NON-NLS-1$
	}

	/** The console offset of the output line a marker was made from: this host's console links no markers to lines. */
	public static void addOffSetChangeListener(IMarker marker, int offset) {
	}
}
