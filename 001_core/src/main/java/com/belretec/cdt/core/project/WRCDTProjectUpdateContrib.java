/*
 * Refreshes or rebuilds the CDT configuration for each named build configuration of a project,
 * then saves the project description once. A configuration that exists and keeps language settings
 * providers only gets its build-derived provider entries refreshed. Any other configuration is
 * removed, keeping its user settings first, and recreated from a Diab or GNU preference template.
 * The matching configuration then becomes both active and the default setting configuration.
 */
package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRProjectUpdateContributor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsEditableProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class WRCDTProjectUpdateContrib implements IWRProjectUpdateContributor {

	public WRCDTProjectUpdateContrib() {
		// nothing to do
	}

	/**
	 * Works on one ICProjectDescription for all of configs, so every change made here takes effect
	 * only through the setProjectDescription call after the loop. configMapping may be null, and a
	 * name missing from it is used as is.
	 */
	public void contribute(IProject project, String[] configs, Map<String,String> configMapping, String activeConfig, IProgressMonitor monitor) {
		try {
			ICProjectDescription desc = CCorePlugin.getDefault().getProjectDescription(project);

			for (String config : configs) {
				ICConfigurationDescription cfg = desc.getConfigurationByName(config);
				// Only this branch keeps the existing configuration. The providers are refreshed
				// in place, not replaced.
				if (cfg != null && cfg instanceof ILanguageSettingsProvidersKeeper) {
					List<ILanguageSettingsProvider> providers = ((ILanguageSettingsProvidersKeeper) cfg).getLanguageSettingProviders();
					for (ILanguageSettingsProvider lsProvider : providers) {
						// Providers may be wrapped, so the raw provider is checked for the
						// build-derived type. Entries are recomputed from the project's current
						// build info.
						ILanguageSettingsProvider rawProvider = LanguageSettingsManager.getRawProvider(lsProvider);
						if (rawProvider instanceof WRBuildLanguageSettingsProvider) {
							((WRBuildLanguageSettingsProvider) rawProvider).setEntries(cfg, project, WRBuildManager.getBuildInfo(project), null);
						}
					}
				}
				else {
					// The mapped internal name only picks the template and drives provider setup.
					// The recreated configuration still takes the name from configs, for example
					// "cfgA" mapped to "diab_ppc".
					String configName = config;
					// Check if there is a mapping from virtual to internal name
					if (configMapping != null && configMapping.get(config) != null) {
						configName = configMapping.get(config);
					}

					// Captured before removal because removing the configuration would also
					// discard the user provider's entries. It stays null when no configuration
					// existed.
					Map<String,List<ICLanguageSettingEntry>> previousUserSettings = null;
					if (cfg != null) {
						previousUserSettings = extractPreviousUserSettings(desc, cfg);
						desc.removeConfiguration(cfg);
					}
					// use default
					if (configName.toLowerCase().contains("diab")) {
						cfg = CCorePlugin.getDefault().getPreferenceConfiguration("com.belretec.cdt.core.WRDiabCfgDataProvider");
					}
					else {
						cfg = CCorePlugin.getDefault().getPreferenceConfiguration("com.belretec.cdt.core.WRGnuCfgDataProvider");
					}
					// If the preference template is not found, nothing is created, cfg stays null
					// and the active-configuration check below is skipped for this name.
					if (cfg != null) {
						// Id and name are both the requested config name, so the activeConfig
						// comparison below matches against it.
						cfg = desc.createConfiguration(config, config, cfg);
						WRCDTProjectCreationContrib.configureProviders(project, WRBuildManager.getBuildInfo(project), desc, cfg, configName, previousUserSettings, null);
					}
				}
				// activeConfig is compared with the configuration name, case-sensitively. When no
				// name matches, the active configuration is left unchanged.
				if (activeConfig != null && cfg != null && cfg.getName().equals(activeConfig)) {
					// set active configuration and default setting config to
					// build spec name
					desc.setActiveConfiguration(cfg);
					desc.setDefaultSettingConfiguration(cfg);
				}
			}
			// A CoreException from any step, including this save, is only logged, and the
			// remaining configurations are not processed.
			CCorePlugin.getDefault().setProjectDescription(project, desc, true, null);
		} catch (CoreException e) {
			WRCDTCorePlugin.getDefault().logError(e.getMessage(),e);
		}
	}

	/**
	 * Returns language ID to non-empty user-defined entries from the CDT user settings provider.
	 * The map is empty when cfg keeps no providers, no such provider exists, or it is not
	 * editable.
	 */
	protected Map<String,List<ICLanguageSettingEntry>> extractPreviousUserSettings(ICProjectDescription projectDesc, ICConfigurationDescription cfg) {
		Map<String,List<ICLanguageSettingEntry>> settingsPerLanguageID = new HashMap<String,List<ICLanguageSettingEntry>>();
		if (cfg instanceof ILanguageSettingsProvidersKeeper) {
			List<String> languageIDs = WRCDTProjectCreationContrib.getLanguageIDsForConfig(projectDesc.getProject(), cfg);
			List<ILanguageSettingsProvider> providers = ((ILanguageSettingsProvidersKeeper) cfg).getLanguageSettingProviders();
			for (ILanguageSettingsProvider lsProvider : providers) {
				// The user provider is found by its fixed id, not by type.
				if (lsProvider.getId().equals("org.eclipse.cdt.ui.UserLanguageSettingsProvider")) { //$NON-NLS-1$
					ILanguageSettingsProvider rawProvider = LanguageSettingsManager.getRawProvider(lsProvider);
					if (rawProvider instanceof ILanguageSettingsEditableProvider) {
						for (String languageID : languageIDs) {
							List<ICLanguageSettingEntry> settings = ((ILanguageSettingsEditableProvider) rawProvider).getSettingEntries(cfg, projectDesc.getProject(), languageID);
							if (settings != null && settings.size() > 0) {
								settingsPerLanguageID.put(languageID, settings);
							}
						}
					}
					// Only the first provider with that id is read. The loop stops whether or not
					// it was editable.
					break;
				}
			}
		}

		// Languages with null or empty entry lists are left out, so callers see only languages
		// that had user settings.
		return settingsPerLanguageID;
	}
}
