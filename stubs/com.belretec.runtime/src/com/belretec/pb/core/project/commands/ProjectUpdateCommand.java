// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.commands;

import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRProjectCreationContributor;
import com.belretec.pb.core.api.project.IWRProjectUpdateContributor;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * {@code project update [-buildspecs <a,b>] [-active <spec>] -project <project>}: what the IDE does when
 * a project's build specs change or a project of an older version is opened: it writes the new build
 * specs, lets each creation contributor migrate the project if it needs it, then calls every update
 * contributor with the build specs and their internal names ({@code internalName@<spec>}).
 */
public class ProjectUpdateCommand extends AbstractProjectCommand {
	private CmdParameter fProject;
	private CmdParameter fBuildSpecs;
	private CmdParameter fActive;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fBuildSpecs = factory.option("-buildspecs", "<spec,...>", false, "the new build specs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fActive = factory.option("-active", "<spec>", false, "the new active build spec"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fProject = declareProject(factory, true);
	}

	@Override
	protected void execute(ICommand.DoneExecute done) {
		IProject project = findProject(fProject, done);
		if (project == null) {
			return;
		}
		if (WRProjectPropertyManager.getProperties(project) == null) {
			reportError(done, "Project " + project.getName() + " has no build information (" + WRProjectPropertyManager.PROJECT_FILE + ')'); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			if (fBuildSpecs.getValue() != null) {
				WRProjectPropertyManager.setProperty(project, "buildspecs", fBuildSpecs.getValue()); //$NON-NLS-1$
			}
			if (fActive.getValue() != null) {
				WRProjectPropertyManager.setProperty(project, "activeBuildSpec", fActive.getValue()); //$NON-NLS-1$
			}
			List<String> migrated = new ArrayList<>();
			for (IWRProjectCreationContributor contributor : ProjectCreateCommand.<IWRProjectCreationContributor> getContributors("creationContributor")) { //$NON-NLS-1$
				if (contributor.needsMigration(project, new ArrayList<IFile>())) {
					contributor.migrate(project, null, null);
					migrated.add(contributor.getClass().getSimpleName());
				}
			}
			IWRBuild build = WRBuildManager.getInstance().getBuild(project);
			Properties properties = WRProjectPropertyManager.getProperties(project);
			String[] configs = build.getBuildInfo().getBuildSpec();
			Map<String, String> mapping = new HashMap<>();
			for (String config : configs) {
				mapping.put(config, properties.getProperty("internalName@" + config, config)); //$NON-NLS-1$
			}
			for (IWRProjectUpdateContributor contributor : ProjectCreateCommand.<IWRProjectUpdateContributor> getContributors("updateContributor")) { //$NON-NLS-1$
				contributor.contribute(project, configs, mapping, build.getActiveBuildSpec(), null);
			}
			reportSuccess(done, "Updated project " + project.getName() + (migrated.isEmpty() ? "" : ", migrated by " + migrated)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			reportError(done, e);
		}
	}
}
