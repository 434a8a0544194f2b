/*
 * Removes the build exclusion from a project file or folder, in one named configuration or in
 * every configuration, and stores the changed project description. execute resolves the project
 * and the resource, fetches one project description, and calls removeExcludeFromConfig for each
 * selected configuration of that description. It then saves the description with a single
 * CoreModel.setProjectDescription call. If any configuration fails, execute returns before that
 * call, so this command stores nothing.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ExcludesRemoveCommand extends AbstractIndexerCommand {

	// parameters
	protected CmdParameter fResource;

	// ----- parameters

	protected CmdParameter declareResource(CmdParameterFactory factory,
			boolean required) {
		// Required: the resource whose exclusion is removed.
		return factory
				.option("-path", "<path>", required,
						"project relative path of file or folder to remove from exclude list");
	}

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fBuildSpec = declareBuildspec(factory, false);
		// Only -path is mandatory; without -buildspec every configuration is changed.
		fResource = declareResource(factory, true);
		fProject = declareProject(factory, false);
	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		String buildSpec = fBuildSpec.getValue();

		// Optional
		boolean allSpecs = false;
		// A null build spec selects every configuration of the project description.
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
				// The path is resolved relative to the project. A null or no longer existing
				// member ends the command with an error.
				IResource res = project.findMember(path);
				if ((res == null) || (res.exists() == false)) {
					reportError(callback, "Resource " + path
							+ " not found in project.");
					return;
				}

				ICProjectDescription prjDesc = getProjectDescription(project,
						true);
				if (prjDesc == null) {
					reportError(callback,
							"Failed to access CDT project description");
					return;
				}

				StringBuffer output = new StringBuffer();
				if (allSpecs == true) {
					List<ICConfigurationDescription> specList = new ArrayList<ICConfigurationDescription>();

					// The configurations are copied from the same description that is saved later,
					// so the changes made through them are the ones stored.
					for (ICConfigurationDescription config : prjDesc
							.getConfigurations())
						specList.add(config);

					// A description with no configurations is reported as an access failure.
					if (specList.size() == 0) {
						reportError(callback,
								"Failed to access CDT project configurations");
						return;
					}

					Iterator<ICConfigurationDescription> iterator;
					for (iterator = specList.iterator(); iterator.hasNext();) {
						ICConfigurationDescription config = iterator.next();
						// Stops at the first configuration that refuses, and returns before the
						// save, so earlier changes are not stored.
						if (!removeExcludeFromConfig(callback, project,
								config.getName(), config, res, output))
							return;
					}
				} else {
					// A name that matches no configuration gives null and is reported together
					// with the name.
					ICConfigurationDescription configDesc = prjDesc
							.getConfigurationByName(buildSpec);
					if (configDesc == null) {
						reportError(callback,
								"Failed to access CDT project description for "
										+ buildSpec);
						return;
					}
					if (!removeExcludeFromConfig(callback, project, buildSpec,
							configDesc, res, output))
						return;
				}

				try {
					// One save covers all configurations changed above.
					CoreModel.getDefault().setProjectDescription(project,
							prjDesc);
				} catch (CoreException e) {
					reportError(callback, e);
					return;
				}

				// removeExcludeFromConfig never appends to output, so success reports an empty
				// message.
				reportSuccess(callback, output.toString());
			} else {
				reportError(callback, "Project is not open.");
			}
		} else {
			reportError(callback, "Project does not exist.");
		}
	}

	// ----- helpers
	private boolean removeExcludeFromConfig(ICommand.DoneExecute callback,
			IProject project, String config,
			ICConfigurationDescription configDesc, IResource res,
			StringBuffer output) {
		// Returns true only when the configuration has a resource description and
		// canExclude(false) allows the change. Otherwise it reports an error and returns false.
		boolean canEdit;
		IPath p = res.getProjectRelativePath();
		ICResourceDescription resDesc = getResourceDescription(project,
				configDesc, res);
		if (null != resDesc) {
			// The excluded state is cleared only after this check agrees, so a configuration that
			// refuses keeps its state.
			canEdit = resDesc.canExclude(false);
			if (canEdit) {
				resDesc.setExcluded(false);
				return true;
			}
		} else {
			reportError(callback, "Failed to remove resource " + p + " for "
					+ config + " from excluded resources.");
			return false;
		}
		// Reached when canExclude refuses.
		reportError(callback, "Failed to add access resource config of " + p
				+ " for " + config);
		// A refusal from canExclude ends here, and the caller stops processing any further
		// configurations.
		return false;
	}
}
