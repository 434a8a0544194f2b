package com.belretec.cdt.core.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IContainerEntry;
import org.eclipse.cdt.core.model.IPathEntry;
import org.eclipse.cdt.core.model.IPathEntryContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Path entry container that hands the managed preprocessor information of a project to CDT's path
 * entries: its include paths, include files, macros and macro files.
 */
public class WRPathEntryContainer implements IPathEntryContainer {
	public static final String ID = "com.belretec.cdt.core.WR_PREPROCESSOR_CONTAINER"; //$NON-NLS-1$
	public static final IPath fContainerPath = new Path(ID);
	public static final IContainerEntry fContainerEntry = CoreModel.newContainerEntry(fContainerPath);

	private final IProject fProject;

	public WRPathEntryContainer(IProject project) {
		fProject = project;
	}

	@Override
	public IPathEntry[] getPathEntries() {
		WRPreprocessorInfo info = WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(fProject);
		List<IPathEntry> entries = new ArrayList<IPathEntry>();
		for (String path : info.getLocalIncludePath()) {
			entries.add(CoreModel.newIncludeEntry(null, null, new Path(path), false));
		}
		for (String path : info.getIncludePaths()) {
			entries.add(CoreModel.newIncludeEntry(null, null, new Path(path), true));
		}
		for (String file : info.getIncludeFiles()) {
			entries.add(CoreModel.newIncludeFileEntry(null, new Path(file)));
		}
		for (Map.Entry<String, String> macro : info.getDefinedSymbols().entrySet()) {
			entries.add(CoreModel.newMacroEntry(null, macro.getKey(), macro.getValue()));
		}
		for (String file : info.getMacroFiles()) {
			entries.add(CoreModel.newMacroFileEntry(null, new Path(file)));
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
