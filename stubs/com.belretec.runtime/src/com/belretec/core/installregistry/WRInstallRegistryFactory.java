// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.core.installregistry;

import com.belretec.core.installregistry.factories.AbstractProcessFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The install registry, read from a properties file: the system property
 * {@code com.belretec.installregistry}, else {@code installregistry.properties} in the workspace
 * folder. Keys: {@code package.<name>.type} (platform, compiler, ...), {@code package.<name>.subType},
 * {@code package.<name>.env.<VAR>} (exported variables), {@code workbench.env.<VAR>}.
 */
public final class WRInstallRegistryFactory implements IWRInstallRegistry, IWREnv {
	private static final WRInstallRegistryFactory fInstance = new WRInstallRegistryFactory();

	private final IWREnvProcessFactory fProcessFactory = new AbstractProcessFactory(this) {
	};
	private Properties fProperties = new Properties();
	private File fLoadedFile;
	private long fLoadedStamp = -1;

	private WRInstallRegistryFactory() {
	}

	public static IWRInstallRegistry getInstance() {
		return fInstance;
	}

	/** The registry file's entries, read again when the file changes. */
	public static synchronized Properties getProperties() {
		String name = System.getProperty("com.belretec.installregistry"); //$NON-NLS-1$
		File file = name != null ? new File(name)
				: ResourcesPlugin.getWorkspace().getRoot().getLocation().append("installregistry.properties").toFile(); //$NON-NLS-1$
		if (!file.equals(fInstance.fLoadedFile) || file.lastModified() != fInstance.fLoadedStamp) {
			Properties properties = new Properties();
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (IOException e) {
					// an unreadable registry is an empty one
				}
			}
			fInstance.fProperties = properties;
			fInstance.fLoadedFile = file;
			fInstance.fLoadedStamp = file.lastModified();
		}
		return fInstance.fProperties;
	}

	/** Entries whose key starts with prefix, keyed by the rest of the key. */
	public static Map<String, String> getEntries(String prefix) {
		Map<String, String> entries = new HashMap<>();
		Properties properties = getProperties();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				entries.put(key.substring(prefix.length()), properties.getProperty(key));
			}
		}
		return entries;
	}

	private static final class WRPackage implements IWRPlatform {
		private final String fName;

		WRPackage(String name) {
			fName = name;
		}

		@Override
		public String getName() {
			return fName;
		}

		@Override
		public String getSubType() {
			return getProperties().getProperty("package." + fName + ".subType"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof WRPackage && ((WRPackage) obj).fName.equals(fName);
		}

		@Override
		public int hashCode() {
			return fName.hashCode();
		}
	}

	@Override
	public IWREnv getWREnv() {
		return this;
	}

	@Override
	public IWRPackage getCurrentWorkbench() {
		return new WRPackage("workbench"); //$NON-NLS-1$
	}

	@Override
	public IWRPackage[] getPackages(String type, String version, String hostType, boolean installedOnly) {
		List<IWRPackage> packages = new ArrayList<>();
		for (Map.Entry<String, String> entry : getEntries("package.").entrySet()) { //$NON-NLS-1$
			if (entry.getKey().endsWith(".type") && entry.getValue().equals(type)) { //$NON-NLS-1$
				packages.add(new WRPackage(entry.getKey().substring(0, entry.getKey().length() - 5)));
			}
		}
		return packages.toArray(new IWRPackage[packages.size()]);
	}

	@Override
	public IWRPlatform getPlatform(String name) {
		return name != null && getProperties().containsKey("package." + name + ".type") ? new WRPackage(name) : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IWREnvProcessFactory getProcessFactory() {
		return fProcessFactory;
	}

	@Override
	public Map<String, String> getExportedVars(IWRPackage wrPackage) {
		String prefix = "workbench".equals(wrPackage.getName()) ? "workbench.env." : "package." + wrPackage.getName() + ".env."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return getEntries(prefix);
	}

	@Override
	public Map<String, String> getVars(IWRPackage wrPackage) {
		Map<String, String> vars = new HashMap<>(System.getenv());
		vars.putAll(getExportedVars(wrPackage));
		return vars;
	}
}
