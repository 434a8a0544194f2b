// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.commands;

import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRProjectCreationContributor;
import com.belretec.pb.core.api.project.IWRProjectCreationInput;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * {@code project create -name <name> [-location <dir>] [-type <type>] [-platform <platform>]
 * -buildspecs <a,b> [-active <spec>] [-properties <file>]}: creates a project as the IDE does, writes
 * its project properties and calls every project creation contributor.
 */
public class ProjectCreateCommand extends AbstractCommand {
	public static final String CONTRIBUTORS_POINT = "com.belretec.runtime.projectContributors"; //$NON-NLS-1$
	/** The contributors, each created once, as the host does. */
	private static final Map<IConfigurationElement, Object> fContributors = new HashMap<>();

	private CmdParameter fName;
	private CmdParameter fLocation;
	private CmdParameter fType;
	private CmdParameter fPlatform;
	private CmdParameter fBuildSpecs;
	private CmdParameter fActive;
	private CmdParameter fProperties;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fName = factory.option("-name", "<name>", true, "the project name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fLocation = factory.option("-location", "<dir>", false, "the project folder (default: in the workspace)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fType = factory.option("-type", "<type>", false, "the project type, e.g. UserProject"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fPlatform = factory.option("-platform", "<platform>", false, "a platform of the install registry"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fBuildSpecs = factory.option("-buildspecs", "<spec,...>", true, "the build specs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fActive = factory.option("-active", "<spec>", false, "the active build spec"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fProperties = factory.option("-properties", "<file>", false, "more project properties (build data)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	protected void execute(ICommand.DoneExecute done) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(fName.getValue());
		if (project.exists()) {
			reportError(done, "Project " + project.getName() + " exists already."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			List<IWRProjectCreationContributor> contributors = getContributors("creationContributor"); //$NON-NLS-1$
			for (IWRProjectCreationContributor contributor : contributors) {
				contributor.notify(project, 0);
			}
			IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
			if (fLocation.getValue() != null) {
				description.setLocation(getPath(fLocation.getValue(), true));
			}
			project.create(description, null);
			project.open(null);
			Properties properties = new Properties();
			if (fProperties.getValue() != null) {
				try (InputStream in = new FileInputStream(getPath(fProperties.getValue(), true).toFile())) {
					properties.load(in);
				}
			}
			put(properties, "type", fType.getValue()); //$NON-NLS-1$
			put(properties, "platform", fPlatform.getValue()); //$NON-NLS-1$
			put(properties, "buildspecs", fBuildSpecs.getValue()); //$NON-NLS-1$
			put(properties, "activeBuildSpec", fActive.getValue()); //$NON-NLS-1$
			try (OutputStream out = new FileOutputStream(project.getLocation().append(WRProjectPropertyManager.PROJECT_FILE).toFile())) {
				properties.store(out, null);
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, null);

			IWRBuildInterfaces.IBuildInfo buildInfo = WRBuildManager.getBuildInfo(project);
			IWRProjectCreationInput input = new IWRProjectCreationInput() {
				@Override
				public String[] getAvailableConfigs() {
					return buildInfo.getBuildSpec();
				}

				@Override
				public String getInternalConfigName(String config) {
					return properties.getProperty("internalName@" + config, config); //$NON-NLS-1$
				}

				@Override
				public String getActiveConfig() {
					return WRBuildManager.getInstance().getBuild(project).getActiveBuildSpec();
				}

				@Override
				public IWRBuildInterfaces.IBuildInfo getBuildInfo() {
					return buildInfo;
				}
			};
			for (IWRProjectCreationContributor contributor : contributors) {
				contributor.contribute(project, input, null);
			}
			for (IWRProjectCreationContributor contributor : contributors) {
				contributor.notify(project, 1);
			}
			reportSuccess(done, "Created project " + project.getName() + " at " + project.getLocation()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			reportError(done, e);
		}
	}

	/** @return the contributors of one kind (creationContributor, updateContributor) */
	@SuppressWarnings("unchecked")
	static synchronized <T> List<T> getContributors(String kind) throws CoreException {
		List<T> contributors = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(CONTRIBUTORS_POINT)) {
			if (kind.equals(element.getName())) {
				if (!fContributors.containsKey(element)) {
					fContributors.put(element, element.createExecutableExtension("class")); //$NON-NLS-1$
				}
				contributors.add((T) fContributors.get(element));
			}
		}
		return contributors;
	}

	private static void put(Properties properties, String key, String value) {
		if (value != null) {
			properties.setProperty(key, value);
		}
	}
}
