/*
 * Marks a project file or folder as excluded from the build, in one named configuration or in
 * every configuration, and stores the changed project description. execute resolves the project
 * and the resource, fetches one project description, and calls addExcludeToConfig for each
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

public class ExcludesAddCommand extends AbstractIndexerCommand {

	// parameters
	protected CmdParameter fResource;

	// ----- parameters

	protected CmdParameter declareResource(CmdParameterFactory factory,
			boolean required) {
		// Required: the command cannot run without a resource path.
		return factory
				.option("-path", "<path>", required,
						"project relative path of file or folder to add to exclude list");
	}

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fBuildSpec = declareBuildspec(factory, false);
		// The resource is the only mandatory parameter; a missing build spec selects every
		// configuration.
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
				// The path is resolved relative to the project. A path that names no member, or a
				// member that no longer exists, ends the command.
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
				// The configurations are taken from the same description object that is saved
				// later, so the edits made on them are the ones that get stored.
				if (allSpecs == true) {
					List<ICConfigurationDescription> specList = new ArrayList<ICConfigurationDescription>();

					for (ICConfigurationDescription config : prjDesc
							.getConfigurations())
						specList.add(config);

					// A project description with no configurations is reported as an access
					// failure.
					if (specList.size() == 0) {
						reportError(callback,
								"Failed to access CDT project configurations");
						return;
					}

					Iterator<ICConfigurationDescription> iterator;
					for (iterator = specList.iterator(); iterator.hasNext();) {
						ICConfigurationDescription config = iterator.next();
						// Processing stops at the first configuration that refuses. Exclusions
						// already set on earlier configurations are not saved, because the save
						// step is skipped.
						if (!addExcludeToConfig(callback, project,
								config.getName(), config, res, output))
							return;
					}

				} else {
					// getConfigurationByName gives null when no configuration has that name, which
					// is reported with the name.
					ICConfigurationDescription configDesc = prjDesc
							.getConfigurationByName(buildSpec);
					if (configDesc == null) {
						reportError(callback,
								"Failed to access CDT project description for "
										+ buildSpec);
						return;
					}
					if (!addExcludeToConfig(callback, project, buildSpec,
							configDesc, res, output))
						return;
				}

				try {
					// One save covers every configuration that was changed above.
					CoreModel.getDefault().setProjectDescription(project,
							prjDesc);
				} catch (CoreException e) {
					reportError(callback, e);
					return;
				}

				// addExcludeToConfig never writes to output, so a successful run reports an empty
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
	private boolean addExcludeToConfig(ICommand.DoneExecute callback, IProject project,
			String config, ICConfigurationDescription configDesc, IResource res,
			StringBuffer output) {
		// Returns true only when the configuration has a resource description and canExclude(true)
		// allows the change. A missing description and a refusal each report their own error and
		// return false.
		boolean canEdit;
		IPath p = res.getProjectRelativePath();
		ICResourceDescription resDesc = getResourceDescription(project,
				configDesc, res);
		if (null != resDesc) {
			// The exclusion is set only after this check agrees, so a configuration that refuses
			// is left as it was.
			canEdit = resDesc.canExclude(true);
			if (canEdit) {
				resDesc.setExcluded(true);
				return true;
			}
		} else {
			reportError(callback, "Failed to add resource " + p + " for "
					+ config + " to excluded resources.");
			return false;
		}
		// Reached when canExclude refuses.
		reportError(callback, "Failed to add access resource config of " + p
				+ " for " + config);
		return false;
	}
}
