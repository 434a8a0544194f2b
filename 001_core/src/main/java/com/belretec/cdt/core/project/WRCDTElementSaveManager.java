/*
 * Checks whether the .cproject file of a resource's project can be written, and asks the workspace
 * to make it writable. Both public methods find the file through getElementSaveFile and are
 * synchronized on the class, so they never run at the same time.
 */
package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;

public class WRCDTElementSaveManager {

	/**
	 * An unlocatable file counts as read-only (true). A .cproject that does not exist yet gives
	 * false, so it counts as writable.
	 */
	public static synchronized boolean isSaveLocationReadOnly(IResource resource) {
		IFile rscFile = getElementSaveFile(resource);

		if (rscFile == null) {
			WRCDTCorePlugin.getDefault().logError("ReadOnly check of " + resource.getName() + " failed. Location not accessible.", null);
			return true;
		}
		else if(rscFile.exists()) {
			return rscFile.isReadOnly();
		}
		return false;
	}

	/**
	 * Lets the workspace's validateEdit hook make the existing .cproject writable. The computation
	 * context is passed through unchanged. Returns false when the location is not accessible or
	 * validation reports a non-OK status.
	 */
	public static synchronized boolean makeSaveLocationWritable(IResource resource,Object computationContext) {
		IFile rscFile = getElementSaveFile(resource);
		if (rscFile == null) {
			WRCDTCorePlugin.getDefault().logError("ReadOnly check of " + resource.getName() + " failed. Location not accessible.", null);
			return false;
		}
		else if(rscFile.exists()) {
			IStatus status = ResourcesPlugin.getWorkspace().validateEdit(new IFile[]{rscFile}, computationContext);

			if(!status.isOK()) {
				return false;
			}
			return true;
		}

		// A .cproject that does not exist yet gives false here, even though isSaveLocationReadOnly
		// reports it as not read-only.
		return false;
	}

	private static IFile getElementSaveFile(IResource resource) {
		IFile descriptionFile = null;
		IProject project = resource.getProject();

		if (project.exists()) {
			descriptionFile = project.getFile(".cproject");
			// A null location means the file has no local filesystem path, so it is treated as
			// inaccessible and null is returned.
			if(descriptionFile.getLocation() != null) {
				return descriptionFile;
			}
		}
		return null;
	}
}
