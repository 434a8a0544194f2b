// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.project;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The IDE's project properties, kept in the project's {@value #PROJECT_FILE} (a properties file):
 * {@code type}, {@code platform} (a package of the install registry), {@code buildspecs},
 * {@code activeBuildSpec}, {@code defaultBuildSpec}, {@code debugMode}, {@code targets}, and the build
 * data that {@code WRBuildManager} reads.
 */
public final class WRProjectPropertyManager {
	public static final String PROJECT_FILE = ".wrproject"; //$NON-NLS-1$

	private static final WRProjectPropertyManager fInstance = new WRProjectPropertyManager();

	public static WRProjectPropertyManager getInstance() {
		return fInstance;
	}

	private static File getFile(IProject project) {
		return project.getLocation() == null ? null : project.getLocation().append(PROJECT_FILE).toFile();
	}

	/** @return the project's properties, or null when it has no {@value #PROJECT_FILE} */
	public static Properties getProperties(IProject project) {
		File file = project == null ? null : getFile(project);
		if (file == null || !file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		return properties;
	}

	/** Sets (or removes, for null) one property and refreshes the file in the workspace. */
	public static void setProperty(IProject project, String key, String value) throws IOException, CoreException {
		Properties properties = getProperties(project);
		if (properties == null) {
			properties = new Properties();
		}
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		try (OutputStream out = new FileOutputStream(getFile(project))) {
			properties.store(out, null);
		}
		project.getFile(PROJECT_FILE).refreshLocal(IResource.DEPTH_ZERO, null);
	}

	public String getProjectType(IProject project) {
		Properties properties = getProperties(project);
		return properties == null ? null : properties.getProperty("type"); //$NON-NLS-1$
	}

	public IWRInstallRegistry.IWRPlatform getPlatform(IProject project) {
		Properties properties = getProperties(project);
		return properties == null ? null : WRInstallRegistryFactory.getInstance().getPlatform(properties.getProperty("platform")); //$NON-NLS-1$
	}

	public List<String> getBuildTargets(IProject project) {
		Properties properties = getProperties(project);
		String targets = properties == null ? "" : properties.getProperty("targets", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return targets.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(targets.split(","))); //$NON-NLS-1$
	}

	public void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		if (!project.hasNature(natureId)) {
			IProjectDescription description = project.getDescription();
			List<String> natures = new ArrayList<>(Arrays.asList(description.getNatureIds()));
			natures.add(natureId);
			description.setNatureIds(natures.toArray(new String[natures.size()]));
			project.setDescription(description, monitor);
		}
	}
}
