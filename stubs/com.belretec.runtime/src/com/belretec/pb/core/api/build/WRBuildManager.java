// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.build;

import com.belretec.pb.core.api.project.IWRBuildTargetElement;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The builds of the IDE's projects, read from the project properties (see WRProjectPropertyManager).
 * Build data keys: {@code tool.<name>.signatures}, {@code tool.<name>.command}, {@code .toolFlags},
 * {@code .debugFlags}, {@code .nonDebugFlags}, {@code macro.<name>}, {@code globalMacro.<name>},
 * {@code includes} (';'-separated), {@code defines} (blank-separated), {@code makefileDir},
 * {@code userBuildSupport}, {@code targetContents} (','-separated workspace paths). A key may be
 * given for one build spec as {@code <key>@<spec>}, which wins over the plain key. Once a build data
 * listener is added, a change of a project's properties file in the workspace is told to the listeners,
 * as the IDE's build properties editor and build spec selector do.
 */
public final class WRBuildManager {
	private static final WRBuildManager fInstance = new WRBuildManager();
	private static final List<IWRBuildDataListener> fListeners = new CopyOnWriteArrayList<>();
	/** The properties last read from each project's file, to tell what a change of the file changed. */
	private static final Map<IProject, Properties> fLastProperties = Collections.synchronizedMap(new HashMap<IProject, Properties>());
	private static boolean fWatching;

	public static WRBuildManager getInstance() {
		return fInstance;
	}

	public static synchronized void addBuildDataListener(IWRBuildDataListener listener) {
		if (!fListeners.contains(listener)) {
			fListeners.add(listener);
		}
		if (!fWatching) {
			fWatching = true;
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				fLastProperties.put(project, WRProjectPropertyManager.getProperties(project));
			}
			ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
				@Override
				public void resourceChanged(IResourceChangeEvent event) {
					if (event.getDelta() != null) {
						for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
							IResourceDelta file = delta.findMember(new Path(WRProjectPropertyManager.PROJECT_FILE));
							if (file != null || (delta.getFlags() & IResourceDelta.OPEN) != 0) {
								propertiesChanged((IProject) delta.getResource(), file != null && file.getKind() == IResourceDelta.CHANGED);
							}
						}
					}
				}
			}, IResourceChangeEvent.POST_CHANGE);
		}
	}

	/** Tells the listeners what changed in the project's properties since they were last read. */
	private static void propertiesChanged(IProject project, boolean tell) {
		Properties now = WRProjectPropertyManager.getProperties(project);
		Properties before = fLastProperties.put(project, now);
		if (!tell || before == null || now == null) {
			return;
		}
		Set<String> changed = new LinkedHashSet<>(before.stringPropertyNames());
		changed.addAll(now.stringPropertyNames());
		changed.removeIf(key -> Objects.equals(before.getProperty(key), now.getProperty(key)));
		boolean active = changed.remove("activeBuildSpec"); //$NON-NLS-1$
		boolean standard = changed.remove("defaultBuildSpec"); //$NON-NLS-1$
		boolean debug = changed.remove("debugMode"); //$NON-NLS-1$
		boolean others = !changed.isEmpty();
		WRBuild build = new WRBuild(project, now);
		// told after the resource change notification, when the listeners may change the workspace
		Job job = new Job("Build data of " + project.getName() + " changed") { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				for (IWRBuildDataListener listener : fListeners) {
					if (active) {
						listener.activeBuildSpecChanged(project, build.getActiveBuildSpec());
					}
					if (standard) {
						listener.defaultBuildSpecChanged(project, build.getBuildInfo().getDefaultBuildSpec());
					}
					if (debug) {
						listener.activeDebugModeChanged(project, build.getDebugMode());
					}
					if (others) {
						listener.buildPropertiesChanged(project);
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	public static void removeBuildDataListener(IWRBuildDataListener listener) {
		fListeners.remove(listener);
	}

	public static IWRBuildInterfaces.IBuildInfo getBuildInfo(IProject project) {
		IWRBuild build = getInstance().getBuild(project);
		return build == null ? null : build.getBuildInfo();
	}

	/** @return the build of an open project that has project properties, else null */
	public IWRBuild getBuild(IProject project) {
		if (project == null || !project.isOpen()) {
			return null;
		}
		Properties properties = WRProjectPropertyManager.getProperties(project);
		return properties == null ? null : new WRBuild(project, properties);
	}

	/** Makes a build spec the active one; the change of the properties file tells the build data listeners. */
	public void setActiveBuildSpec(IProject project, String buildSpec) throws IOException, CoreException {
		WRProjectPropertyManager.setProperty(project, "activeBuildSpec", buildSpec); //$NON-NLS-1$
	}

	private static final class WRBuild implements IWRBuild, IWRBuildInterfaces.IBuildInfo {
		private final IProject fProject;
		private final Properties fProperties;

		WRBuild(IProject project, Properties properties) {
			fProject = project;
			fProperties = properties;
		}

		private String get(String key, String buildSpec) {
			String value = buildSpec == null ? null : fProperties.getProperty(key + '@' + buildSpec);
			return value != null ? value : fProperties.getProperty(key);
		}

		private String[] split(String value, String separator) {
			return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split(separator);
		}

		/** Distinct names of the keys {@code <prefix><name><suffix>}, with or without a spec. */
		private String[] keys(String prefix, String suffix) {
			Set<String> names = new LinkedHashSet<>();
			for (String key : fProperties.stringPropertyNames()) {
				int at = key.indexOf('@');
				String plain = at < 0 ? key : key.substring(0, at);
				if (plain.startsWith(prefix) && plain.endsWith(suffix) && plain.length() > prefix.length() + suffix.length()) {
					names.add(plain.substring(prefix.length(), plain.length() - suffix.length()));
				}
			}
			return names.toArray(new String[names.size()]);
		}

		@Override
		public IProject getProject() {
			return fProject;
		}

		@Override
		public IWRBuildInterfaces.IBuildInfo getBuildInfo() {
			return this;
		}

		@Override
		public IWRBuildInterfaces.IBuildInfo getBuildInfo(IWRBuildTargetElement element) {
			return this;
		}

		@Override
		public String getActiveBuildSpec() {
			return fProperties.getProperty("activeBuildSpec", getDefaultBuildSpec()); //$NON-NLS-1$
		}

		@Override
		public boolean getDebugMode() {
			return Boolean.parseBoolean(fProperties.getProperty("debugMode", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String getMakefileDir(String buildSpec) {
			String dir = get("makefileDir", buildSpec); //$NON-NLS-1$
			return dir != null ? dir : fProject.getLocation().toString();
		}

		@Override
		public boolean isUserBuildSupportEnabled(String buildSpec) {
			return Boolean.parseBoolean(get("userBuildSupport", buildSpec.isEmpty() ? null : buildSpec)); //$NON-NLS-1$
		}

		@Override
		public IWRBuildTargetElement[] getBuildTargetElements(IFile file) {
			return new IWRBuildTargetElement[0];
		}

		@Override
		public IFile[] getTargetContents(IWRBuildTargetElement element) {
			String contents = fProperties.getProperty("targetContents"); //$NON-NLS-1$
			if (contents == null) {
				return null;
			}
			List<IFile> files = new ArrayList<>();
			for (String path : split(contents, ",")) { //$NON-NLS-1$
				files.add(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path.trim())));
			}
			return files.toArray(new IFile[files.size()]);
		}

		@Override
		public String[] getBuildSpec() {
			return split(fProperties.getProperty("buildspecs"), ","); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String getDefaultBuildSpec() {
			String[] specs = getBuildSpec();
			return fProperties.getProperty("defaultBuildSpec", specs.length > 0 ? specs[0] : null); //$NON-NLS-1$
		}

		@Override
		public String[] keysBuildTool() {
			return keys("tool.", ".signatures"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public IWRBuildInterfaces.IBuildTool fetchBuildTool(String name) {
			String prefix = "tool." + name + '.'; //$NON-NLS-1$
			if (fProperties.getProperty(prefix + "signatures") == null) { //$NON-NLS-1$
				return null;
			}
			return new IWRBuildInterfaces.IBuildTool() {
				@Override
				public String getSignatures() {
					return fProperties.getProperty(prefix + "signatures"); //$NON-NLS-1$
				}

				@Override
				public String fetchCommand(String buildSpec) {
					return get(prefix + "command", buildSpec); //$NON-NLS-1$
				}

				@Override
				public String fetchToolFlags(String buildSpec) {
					return get(prefix + "toolFlags", buildSpec); //$NON-NLS-1$
				}

				@Override
				public String fetchDebugFlags(String buildSpec) {
					return get(prefix + "debugFlags", buildSpec); //$NON-NLS-1$
				}

				@Override
				public String fetchNonDebugFlags(String buildSpec) {
					return get(prefix + "nonDebugFlags", buildSpec); //$NON-NLS-1$
				}
			};
		}

		@Override
		public String[] keysGlobalBuildMacro() {
			return keys("globalMacro.", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public IWRBuildInterfaces.IGlobalBuildMacro fetchGlobalBuildMacro(String name) {
			String value = fProperties.getProperty("globalMacro." + name); //$NON-NLS-1$
			return value == null ? null : () -> value;
		}

		@Override
		public String[] keysBuildMacro() {
			return keys("macro.", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public IWRBuildInterfaces.IBuildMacro fetchBuildMacro(String name) {
			if (!Arrays.asList(keysBuildMacro()).contains(name)) {
				return null;
			}
			return buildSpec -> get("macro." + name, buildSpec); //$NON-NLS-1$
		}

		@Override
		public String[] fetchBuildInclude(String buildSpec) {
			return split(get("includes", buildSpec), ";"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String[] fetchDefines(String buildSpec) {
			return split(get("defines", buildSpec), "\\s+"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
