// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.ui.errorparser;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Error parsing of the build console: the console sets the project, feeds each output line with its
 * offset in the console and ends the build.
 */
public interface IWBErrorParserManager {
	String[] getAllErrorParserIds();

	Map<String, String> getErrorParserNameMap();

	/** Returns the severity of the last marker made for the line, or -1. */
	int processLine(String line, int offSet);

	void setCurrentProject(IProject project, IPath workingDirectory);

	void setWorkingDirectory(IPath workingDirectory);

	boolean generateScanMarker(String line, int location);

	void generateResourceMarker(String line, IResource resource, int severity, int location);

	void buildFinished(boolean bWasAborted);
}
