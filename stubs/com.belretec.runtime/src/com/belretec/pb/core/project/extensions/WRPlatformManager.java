// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.extensions;

import com.belretec.core.installregistry.WRInstallRegistryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Platform types and project types, from the install registry: {@code platformType.<subType>.<key>}
 * and {@code projectType.<subType>.<type>.<key>} (sub type {@code none} for projects without a
 * platform). A type exists when at least one key names it.
 */
public final class WRPlatformManager {
	private static final WRPlatformManager fInstance = new WRPlatformManager();

	public static WRPlatformManager getInstance() {
		return fInstance;
	}

	private abstract static class WRType {
		private final Map<String, String> fKeys;

		WRType(Map<String, String> keys) {
			fKeys = keys;
		}

		boolean flag(String key, boolean defaultValue) {
			String value = fKeys.get(key);
			return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
		}

		List<String> list(String key) {
			String value = fKeys.get(key);
			return value == null || value.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.trim().split("\\s*,\\s*"))); //$NON-NLS-1$
		}

		String get(String key) {
			return fKeys.get(key);
		}

		public List<String> getBinaryParserIDs() {
			return list("binaryParsers"); //$NON-NLS-1$
		}

		public boolean hasBinaryParsersEnabled() {
			return flag("binaryParsersEnabled", true); //$NON-NLS-1$
		}
	}

	public static final class WRProjectType extends WRType {
		private final String fId;

		WRProjectType(String id, Map<String, String> keys) {
			super(keys);
			fId = id;
		}

		public String getID() {
			return fId;
		}

		public boolean supportsManagedPreprocessorConfiguration() {
			return flag("managedPreprocessor", false); //$NON-NLS-1$
		}

		public boolean hasIndexerEnabled() {
			return flag("indexerEnabled", true); //$NON-NLS-1$
		}

		public boolean indexAllFiles() {
			return flag("indexAllFiles", false); //$NON-NLS-1$
		}

		public boolean providesManagedBuildSettings() {
			return flag("managedBuildSettings", false); //$NON-NLS-1$
		}

		public boolean supportsSpecificIndexerConfigurations() {
			return flag("specificIndexerConfigurations", false); //$NON-NLS-1$
		}
	}

	public static final class WRPlatformType extends WRType {
		WRPlatformType(Map<String, String> keys) {
			super(keys);
		}

		public boolean isProjectThatSupportsPreprocessorSetup(String projectType) {
			return list("preprocessorSetup").contains(projectType); //$NON-NLS-1$
		}

		public boolean supportsStandardUserDefinedProject() {
			return flag("userDefinedProject", true); //$NON-NLS-1$
		}

		/** The compiler options every project of that type is built with. */
		public String getDefaultBuildSettingsAsString(String projectTypeId, IProject project) {
			return get("buildSettings." + projectTypeId); //$NON-NLS-1$
		}
	}

	public WRProjectType getProjectType(String platformSubType, String type) {
		Map<String, String> keys = WRInstallRegistryFactory.getEntries("projectType." + (platformSubType == null ? "none" : platformSubType) + '.' + type + '.'); //$NON-NLS-1$ //$NON-NLS-2$
		return type == null || keys.isEmpty() ? null : new WRProjectType(type, keys);
	}

	public WRPlatformType getPlatformType(String platformSubType) {
		Map<String, String> keys = WRInstallRegistryFactory.getEntries("platformType." + platformSubType + '.'); //$NON-NLS-1$
		return platformSubType == null || keys.isEmpty() ? null : new WRPlatformType(keys);
	}
}
