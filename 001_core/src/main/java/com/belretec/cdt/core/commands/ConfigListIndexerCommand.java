/*
 * Lists the names of a project's CDT build configurations, one per line, as the success output.
 * The project comes from -project, or from the current project when the option is absent. Nothing
 * is changed.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;

public class ConfigListIndexerCommand extends AbstractIndexerCommand {

	// ----- parameters

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fProject = declareProject(factory, false);
	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		IProject project = getProject();
		String projectPath = fProject.getValue();
		if (projectPath != null) {
			setPath(projectPath, true, true);
			project = getProject();
			if (project == null) {
				// trying to get non existent project
				project = getProject(projectPath);
			}
		}

		// A path that resolves to no project does not hit this check; it ends in "Project does not
		// exist."
		if ((project == null) && (projectPath == null)) {
			reportError(callback, "No project specified.");
			return;
		}

		if ((project != null) && (project.exists())) {
			if (project.isOpen()) {
				StringBuffer output = new StringBuffer();
				List<ICConfigurationDescription> configs = getConfigurationDescriptions(
						project, false);

				// An empty configuration list counts as a failure, so a successful result always
				// names at least one configuration.
				if ((configs == null) || (configs.size() == 0)) {
					reportError(callback,
							"Failed to access CDT project configurations");
					return;
				}

				Iterator<ICConfigurationDescription> iterator;
				for (iterator = configs.iterator(); iterator.hasNext();) {
					ICConfigurationDescription config = iterator.next();
					// Example: configurations Debug and Release give the output
					// "Debug\nRelease\n".
					output.append(config.getName() + "\n");
				}

				reportSuccess(callback, output.toString());
			} else {
				reportError(callback, "Project is not open.");
			}
		} else {
			reportError(callback, "Project does not exist.");
		}
	}
}
