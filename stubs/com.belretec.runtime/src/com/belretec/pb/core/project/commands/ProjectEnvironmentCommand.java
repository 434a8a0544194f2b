// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.commands;

import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.core.resources.IProject;

/**
 * {@code project environment -project <project>}: the variables a build of the project gets, asked as
 * managed build asks: its environment variable provider, one NAME=value line each.
 */
public class ProjectEnvironmentCommand extends AbstractProjectCommand {
	private CmdParameter fProject;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fProject = declareProject(factory, true);
	}

	@Override
	protected void execute(ICommand.DoneExecute done) {
		IProject project = findProject(fProject, done);
		if (project == null) {
			return;
		}
		StringBuilder out = new StringBuilder();
		for (IBuildEnvironmentVariable variable : ManagedBuildManager.getEnvironmentVariableProvider()
				.getVariables(ManagedBuildManager.getManagedProject(project))) {
			out.append(variable.getName()).append('=').append(variable.getValue()).append('\n');
		}
		reportSuccess(done, out.toString().trim());
	}
}
