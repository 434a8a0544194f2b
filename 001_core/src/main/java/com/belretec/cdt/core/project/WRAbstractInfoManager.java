package com.belretec.cdt.core.project;

import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Base of the managers that compute and cache a part of the preprocessor information.
 */
public abstract class WRAbstractInfoManager {

	/**
	 * Shared empty information, returned where nothing could be computed.
	 */
	protected static final WRPreprocessorInfo fEmptyPreprocessorInfo = new WRPreprocessorInfo(null, null, null, null, null, null);

	/**
	 * Extensions whose build command stands for a file without one of its own, tried in this order.
	 */
	private static final String[] DEFAULT_EXTENSIONS = { ".c", ".cpp" }; //$NON-NLS-1$ //$NON-NLS-2$

	public abstract void clearCache(IProject project);

	/**
	 * Finds the build command of the tool that compiles the extension, or the first default extension
	 * that has one.
	 *
	 * @return the command line (null if none) and the extension it was found for
	 */
	protected String[] getCommandLineAndExtension(IWRBuild bld, IWRBuildInterfaces.IBuildInfo buildInfo, String extension, String buildSpec) {
		List<String> candidates = new ArrayList<String>();
		if (extension != null && extension.length() != 0) {
			candidates.add(extension);
		}
		for (String defaultExtension : DEFAULT_EXTENSIONS) {
			candidates.add(defaultExtension);
		}
		for (String candidate : candidates) {
			String commandLine = WRBuildUtils.getBuildCmd(bld, buildInfo, Collections.singleton(candidate), Collections.<String>emptySet(), buildSpec);
			if (commandLine != null) {
				return new String[] { commandLine, candidate };
			}
		}
		return new String[2];
	}

	protected void addMacro(Map<String, String> macros, String name, String value) {
		macros.put(name, value);
	}

	protected void removeMacro(Map<String, String> macros, String name) {
		macros.remove(name);
	}

	/**
	 * Adds a path once; empty paths are left out.
	 */
	protected void addPathString(List<String> paths, String path) {
		if (path != null && path.length() != 0 && !paths.contains(path)) {
			paths.add(path);
		}
	}

	/**
	 * Expands the $(VAR) and ${VAR} references of the installation's environment; the text is kept
	 * when one of them is unknown.
	 */
	protected String resolveString(String text) {
		String resolved = WindUtils.expandPath(null, text);
		return resolved != null ? resolved : text;
	}

	/**
	 * Appends the appended paths (from -isystem, -idirafter, -Y) that are neither include paths nor
	 * local include paths yet.
	 */
	protected void mergePathLists(List<String> includePaths, List<String> appendedPaths, List<String> localIncludePaths) {
		for (String path : appendedPaths) {
			if (!includePaths.contains(path) && !localIncludePaths.contains(path)) {
				includePaths.add(path);
			}
		}
	}
}
