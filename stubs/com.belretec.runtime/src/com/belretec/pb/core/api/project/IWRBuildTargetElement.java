// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import org.eclipse.core.resources.IProject;

public interface IWRBuildTargetElement {
	IProject getProject();
}
