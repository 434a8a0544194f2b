// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.build;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.util.Properties;

import org.eclipse.core.resources.IProject;

/**
 * Compiler inspection defaults of a platform, from the install registry:
 * {@code package.<platform>.inspection.configs} (','-separated), {@code .inspection.default}, and per
 * configuration {@code .inspection.<config>.toolchain} (GNU or DIAB), {@code .includes} and
 * {@code .defines} (the inspection commands). A project may name its tool chain with the project
 * property {@code toolchain} (or {@code toolchain@<spec>}).
 */
public final class WRBuildDefaultsManager {

	private WRBuildDefaultsManager() {
	}

	public static final class WRCompilerInspectionConfig {
		public enum ToolChainVariant {
			GNU, DIAB
		}

		private final ToolChainVariant fToolChainVariant;
		private final String fCommandIncludes;
		private final String fCommandDefines;

		WRCompilerInspectionConfig(ToolChainVariant variant, String commandIncludes, String commandDefines) {
			fToolChainVariant = variant;
			fCommandIncludes = commandIncludes;
			fCommandDefines = commandDefines;
		}

		public ToolChainVariant getToolChainVariant() {
			return fToolChainVariant;
		}

		public String getCommandIncludes() {
			return fCommandIncludes;
		}

		public String getCommandDefines() {
			return fCommandDefines;
		}
	}

	private static String get(IWRInstallRegistry.IWRPlatform platform, String key) {
		return platform == null ? null : WRInstallRegistryFactory.getProperties().getProperty("package." + platform.getName() + ".inspection." + key); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static WRCompilerInspectionConfig.ToolChainVariant variant(String name, String configName) {
		if (name != null) {
			return WRCompilerInspectionConfig.ToolChainVariant.valueOf(name.trim().toUpperCase());
		}
		return configName != null && configName.toLowerCase().contains("diab") ? WRCompilerInspectionConfig.ToolChainVariant.DIAB //$NON-NLS-1$
				: WRCompilerInspectionConfig.ToolChainVariant.GNU;
	}

	/** @return the platform's inspection configuration of that name, or null */
	public static WRCompilerInspectionConfig getCompilerInspectionConfiguration(IProject project, String configName) {
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
		String includes = get(platform, configName + ".includes"); //$NON-NLS-1$
		String defines = get(platform, configName + ".defines"); //$NON-NLS-1$
		String toolChain = get(platform, configName + ".toolchain"); //$NON-NLS-1$
		if (includes == null && defines == null && toolChain == null) {
			return null;
		}
		return new WRCompilerInspectionConfig(variant(toolChain, configName), includes, defines);
	}

	public static WRCompilerInspectionConfig.ToolChainVariant getToolChainVariant(IProject project, String buildSpec) {
		Properties properties = WRProjectPropertyManager.getProperties(project);
		String name = properties == null ? null : properties.getProperty("toolchain@" + buildSpec, properties.getProperty("toolchain")); //$NON-NLS-1$ //$NON-NLS-2$
		if (name == null) {
			WRCompilerInspectionConfig config = getCompilerInspectionConfiguration(project, buildSpec);
			if (config != null) {
				return config.getToolChainVariant();
			}
		}
		return variant(name, buildSpec);
	}

	public static String[] getCompilerInspectionConfigurations(IWRInstallRegistry.IWRPlatform platform) {
		String configs = get(platform, "configs"); //$NON-NLS-1$
		return configs == null || configs.trim().isEmpty() ? new String[0] : configs.trim().split("\\s*,\\s*"); //$NON-NLS-1$
	}

	public static String getCompilerInspectionDefaultConfiguration(IWRInstallRegistry.IWRPlatform platform) {
		return get(platform, "default"); //$NON-NLS-1$
	}
}
