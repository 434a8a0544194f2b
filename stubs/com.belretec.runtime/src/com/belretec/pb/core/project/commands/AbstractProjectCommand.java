// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.commands;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A command on a project: the project named by -project (its name, its workspace path or a file system
 * path inside it), else the project that holds the shell's current directory.
 */
public abstract class AbstractProjectCommand extends AbstractCommand {
	private IPath fPath;

	protected CmdParameter declareProject(CmdParameterFactory factory, boolean required) {
		return factory.option("-project", "<path>", required, "the project: name, workspace path or file system path"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Makes path the command's current path. */
	protected void setPath(String path, boolean resolveProject, boolean mustExist) {
		fPath = new Path(path);
	}

	/** @return the existing project of the current path, or null */
	protected IProject getProject() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IPath path = fPath != null ? fPath : getCurrentDirectory();
		IProject named = fPath != null && !path.toFile().exists() ? getProject(path.toString()) : null;
		if (named != null && named.exists()) {
			return named;
		}
		IPath absolute = path.isAbsolute() ? path : getCurrentDirectory().append(path);
		for (IProject project : root.getProjects()) {
			if (project.getLocation() != null && project.getLocation().isPrefixOf(absolute)) {
				return project;
			}
		}
		return null;
	}

	/** @return the existing project the option names, or null after reporting that there is none */
	protected IProject findProject(CmdParameter project, ICommand.DoneExecute done) {
		setPath(project.getValue(), true, true);
		IProject found = getProject();
		if (found == null) {
			reportError(done, "No project " + project.getValue()); //$NON-NLS-1$
		}
		return found;
	}

	/** @return the handle of the project a path names, which may not exist, or null */
	protected IProject getProject(String path) {
		IPath p = new Path(path);
		return p.segmentCount() > 0 && ResourcesPlugin.getWorkspace().validateName(p.segment(0), IResource.PROJECT).isOK()
				? ResourcesPlugin.getWorkspace().getRoot().getProject(p.segment(0)) : null;
	}
}
