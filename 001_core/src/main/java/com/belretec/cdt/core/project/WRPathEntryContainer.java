/*
 * Turns the WRPreprocessorInfo that WRPreprocessorInfoManager returns for the project or for a
 * resource into CDT path entries, filtered by a type mask. The no-argument getPathEntries asks for
 * every type for the whole project. The path-based variant looks the path up in the workspace
 * first, and isEmpty reuses that variant.
 */
package com.belretec.cdt.core.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IContainerEntry;
import org.eclipse.cdt.core.model.IPathEntry;
import org.eclipse.cdt.core.model.IPathEntryContainerExtension;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Path entry container that hands the managed preprocessor information of a project to CDT's path
 * entries: its include paths, include files, macros and macro files, for the project or for one of
 * its resources (whose file extension and build context choose the information).
 */
public class WRPathEntryContainer implements IPathEntryContainerExtension {
	public static final String ID = "com.belretec.cdt.core.WR_PREPROCESSOR_CONTAINER"; //$NON-NLS-1$
	public static final IPath fContainerPath = new Path(ID);
	public static final IContainerEntry fContainerEntry = CoreModel.newContainerEntry(fContainerPath);
	/**
	 * Mask of the four entry kinds this container can produce; other bits in a caller's mask
	 * select nothing.
	 */
	private static final int fAllTypes = IPathEntry.CDT_INCLUDE | IPathEntry.CDT_INCLUDE_FILE | IPathEntry.CDT_MACRO
			| IPathEntry.CDT_MACRO_FILE;

	private final IProject fProject;

	public WRPathEntryContainer(IProject project) {
		fProject = project;
	}

	@Override
	public IPathEntry[] getPathEntries() {
		return getPathEntries(WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(fProject), fAllTypes);
	}

	@Override
	public IPathEntry[] getPathEntries(IPath path, int typesMask) {
		// A path with no workspace member, such as a removed file, falls back to the project's
		// information rather than getting none.
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		if (resource == null) {
			resource = fProject;
		}
		return getPathEntries(WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(resource), typesMask);
	}

	@Override
	public boolean isEmpty(IPath path) {
		// Builds the full entry list only to test its size, so it costs as much as a full query.
		return getPathEntries(path, fAllTypes).length == 0;
	}

	/**
	 * Entries come in a fixed order: local include paths first as non-system includes, then
	 * include paths flagged as system includes, then include files, macros and macro files.
	 */
	private IPathEntry[] getPathEntries(WRPreprocessorInfo info, int typesMask) {
		List<IPathEntry> entries = new ArrayList<IPathEntry>();
		if ((typesMask & IPathEntry.CDT_INCLUDE) != 0) {
			for (String path : info.getLocalIncludePath()) {
				entries.add(CoreModel.newIncludeEntry(null, null, new Path(path), false));
			}
			for (String path : info.getIncludePaths()) {
				entries.add(CoreModel.newIncludeEntry(null, null, new Path(path), true));
			}
		}
		if ((typesMask & IPathEntry.CDT_INCLUDE_FILE) != 0) {
			for (String file : info.getIncludeFiles()) {
				entries.add(CoreModel.newIncludeFileEntry(null, new Path(file)));
			}
		}
		if ((typesMask & IPathEntry.CDT_MACRO) != 0) {
			// Macro entries follow the iteration order of the map the info holds.
			for (Map.Entry<String, String> macro : info.getDefinedSymbols().entrySet()) {
				entries.add(CoreModel.newMacroEntry(null, macro.getKey(), macro.getValue()));
			}
		}
		if ((typesMask & IPathEntry.CDT_MACRO_FILE) != 0) {
			for (String file : info.getMacroFiles()) {
				entries.add(CoreModel.newMacroFileEntry(null, new Path(file)));
			}
		}
		return entries.toArray(new IPathEntry[entries.size()]);
	}

	@Override
	public String getDescription() {
		return "Managed preprocessor information"; //$NON-NLS-1$
	}

	@Override
	public IPath getPath() {
		return fContainerPath;
	}
}
