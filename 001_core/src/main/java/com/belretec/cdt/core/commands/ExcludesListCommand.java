/*
 * Reports, for one resource, whether it is excluded in one named configuration or in every
 * configuration. The output is one block per configuration: a "::config=<name>" header, then the
 * resource path and its excluded state. No description is saved, so the project is not changed.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ExcludesListCommand extends AbstractIndexerCommand {

	// parameters
	protected CmdParameter fResource;

	// ----- parameters

	protected CmdParameter declareResource(CmdParameterFactory factory,
			boolean required) {
		// Required: the resource whose exclusion state is listed.
		return factory
				.option("-path", "<path>", required,
						"project relative path of fiel or filder to list exclude information");
	}

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fBuildSpec = declareBuildspec(factory, false);
		// Only -path is mandatory; without -buildspec every configuration is listed.
		fResource = declareResource(factory, true);
		fProject = declareProject(factory, false);
	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		String buildSpec = fBuildSpec.getValue();

		// Optional
		boolean allSpecs = false;
		if (buildSpec == null) {
			allSpecs = true;
		}

		// Mandatory
		String path = fResource.getValue();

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

		if ((project == null) && (projectPath == null)) {
			reportError(callback, "No project specified.");
			return;
		}

		if ((project != null) && (project.exists())) {
			if (project.isOpen()) {
				IResource res = null;
				// The path is resolved relative to the project; a missing or no longer existing
				// member ends the command.
				res = project.findMember(path);

				if ((res == null) || (res.exists() == false)) {
					reportError(callback, "Resource " + path
							+ " not found in project.");
					return;
				}

				StringBuffer output = new StringBuffer();
				if (allSpecs == true) {
					// Here the configurations come from getConfigurationDescriptions; nothing read
					// from them is written back.
					List<ICConfigurationDescription> specList = getConfigurationDescriptions(
							project, true);

					// A null or empty list is reported as an access failure before any output is
					// produced.
					if ((specList == null) || (specList.size() == 0)) {
						reportError(callback,
								"Failed to access CDT project configurations");
						return;
					}

					Iterator<ICConfigurationDescription> iterator;
					for (iterator = specList.iterator(); iterator.hasNext();) {
						ICConfigurationDescription config = iterator.next();
						// listExcludesOfConfig always returns true, so the loop visits every
						// configuration.
						if (!listExcludesOfConfig(callback, project,
								config.getName(), config, res, output))
							return;
					}
					reportSuccess(callback, output.toString());
				} else {
					// A null result for the given name is reported together with that name.
					ICConfigurationDescription configDesc = getConfigurationDescription(
							project, buildSpec, true);
					if (configDesc == null) {
						reportError(callback,
								"Failed to access CDT project description for "
										+ buildSpec);
						return;
					}
					if (!listExcludesOfConfig(callback, project, buildSpec,
							configDesc, res, output))
						return;
					reportSuccess(callback, output.toString());
				}
			} else {
				reportError(callback, "Project is not open.");
			}
		} else {
			reportError(callback, "Project does not exist.");
		}
	}

	// ----- helpers
	protected void dumpListHeader(String config, StringBuffer output) {
		// Example: configuration Debug gives the line "::config=Debug".
		output.append("::config=" + config + "\n");
	}

	private boolean listExcludesOfConfig(ICommand.DoneExecute callback,
			IProject project, String config,
			ICConfigurationDescription configDesc, IResource res,
			StringBuffer output) {
		// The header is written even when there is no resource description, so such a
		// configuration shows only its header line.
		dumpListHeader(config, output);

		ICResourceDescription resDesc = getResourceDescription(project,
				configDesc, res);
		if (null != resDesc) {
			// Writes the description's path, a space, and "true" or "false" for its excluded
			// state.
			output.append(resDesc.getPath() + " " + resDesc.isExcluded()
					+ "\n");

		}
		// Never fails: a missing resource description adds no line but is not an error.
		return true;
	}

}
