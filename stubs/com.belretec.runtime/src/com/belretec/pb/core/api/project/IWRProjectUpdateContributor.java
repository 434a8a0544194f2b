// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/** Called by the host when the build specs of a project were updated. */
public interface IWRProjectUpdateContributor {
	void contribute(IProject project, String[] configs, Map<String, String> configMapping, String activeConfig,
			IProgressMonitor monitor);
}
