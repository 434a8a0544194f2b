// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.commands;

import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;

/**
 * {@code project buildspec -active <spec> -project <project>}: makes a build spec the active one, as
 * the IDE's build spec selector does; the build data listeners are told. The project must have that
 * build spec.
 */
public class ProjectBuildSpecCommand extends AbstractProjectCommand {
	private CmdParameter fProject;
	private CmdParameter fActive;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fActive = factory.option("-active", "<spec>", true, "the build spec to make active"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fProject = declareProject(factory, true);
	}

	@Override
	protected void execute(ICommand.DoneExecute done) {
		IProject project = findProject(fProject, done);
		if (project == null) {
			return;
		}
		IWRBuildInterfaces.IBuildInfo buildInfo = WRBuildManager.getBuildInfo(project);
		if (buildInfo == null || !Arrays.asList(buildInfo.getBuildSpec()).contains(fActive.getValue())) {
			reportError(done, "Project " + project.getName() + " has no build spec " + fActive.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			WRBuildManager.getInstance().setActiveBuildSpec(project, fActive.getValue());
		} catch (Exception e) {
			reportError(done, e);
			return;
		}
		reportSuccess(done, "Active build spec of " + project.getName() + ": " + fActive.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
