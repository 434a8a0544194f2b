// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/** Called by the host for every new project, and for projects of an older version. */
public interface IWRProjectCreationContributor {
	/** Creation of a project starts (type 0) or has ended (any other type). */
	void notify(IProject project, int type);

	void contribute(IProject project, IWRProjectCreationInput input, IProgressMonitor monitor);

	boolean needsMigration(IProject project, List<IFile> filesToModify);

	void migrate(IProject project, IProgressMonitor monitor, Object computationContext);
}
