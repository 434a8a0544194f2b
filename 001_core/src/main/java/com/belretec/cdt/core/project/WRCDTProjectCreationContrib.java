/*
 * Adds CDT C/C++ support to a project in a background job: the indexer scope and preferences, the
 * C and C++ natures, an optional rebuilt configuration set with language settings providers, a
 * path entry container, binary parsers and tool arguments. While that job runs, indexer setup for
 * the project is held back through two static lists shared by all instances; notify and the job's
 * final step both remove the project, and whichever runs last triggers notifyIndexerSetup.
 * needsMigration and migrate rebuild the description of older projects through the same
 * setupUserDefinedIndexerSetup path. configureProviders builds each configuration's provider list,
 * and makeCompilerAbsolute prefixes detector commands with a compiler directory found in
 * vsb.config and chosen by the install registry's PATH.
 */
package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.cdt.core.elf.WRAbstractToolFactory;
import com.belretec.core.installregistry.IWREnv;
import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildDefaultsManager;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRProjectCreationContributor;
import com.belretec.pb.core.api.project.IWRProjectCreationInput;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.resources.core.substitution.SubstitutionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.dom.IPDOMManager;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsEditableProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;
import org.eclipse.cdt.core.language.settings.providers.ScannerDiscoveryLegacySupport;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IPathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.internal.core.CCoreInternals;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuiltinSpecsDetector;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class WRCDTProjectCreationContrib extends IndexerSetupParticipant implements
		IWRProjectCreationContributor {

	static final public String WR_GNU_TOOLCHAIN_ID = "com.belretec.cdt.core.WRGnuToolChain";
	static final public String WR_DIAB_TOOLCHAIN_ID = "com.belretec.cdt.core.WRDiabToolChain";
	static final public String USER_CONFIGURATION_ID = "com.belretec.cdt.core.UserConfiguration";

	/**
	 * Extension ids passed to LanguageSettingsManager.getExtensionProviderCopy in
	 * configureProviders; a Diab toolchain uses two detectors, one for defines and one for include
	 * paths, while GNU uses a single detector.
	 */
	static final public String LANGUAGE_SETTINGS_PROVIDER_DIAB_INCLUDES = "com.belretec.cdt.core.project.WRDiabBuiltinIncludePathsDetector";
	static final public String LANGUAGE_SETTINGS_PROVIDER_DIAB_DEFINES = "com.belretec.cdt.core.project.WRDiabBuiltinDefinesDetector";
	static final public String LANGUAGE_SETTINGS_PROVIDER_GNU = "com.belretec.cdt.core.project.WRGnuBuiltinSpecsDetector";
	static final public String LANGUAGE_SETTINGS_PROVIDER_CDT_USER = "org.eclipse.cdt.ui.UserLanguageSettingsProvider";
	static final public String LANGUAGE_DEFAULT_BUILD_SETTINGS_PROVIDER = "com.belretec.cdt.core.project.WRBuildLanguageSettingsProvider";

	/**
	 * Both lists are static and shared by every instance of this class, and synchronized: the
	 * creation job, notify and the index manager use them from different threads.
	 */
	static private List<IProject> fProjectsToCreate = Collections.synchronizedList(new ArrayList<IProject>());
	static private List<IProject> fProjectsInCreation = Collections.synchronizedList(new ArrayList<IProject>());
	
	/**
	 * Each new instance registers itself again, so the index manager asks postponeIndexerSetup
	 * about every project it is about to set up.
	 */
	public WRCDTProjectCreationContrib() {
		CCorePlugin.getIndexManager().addIndexerSetupParticipant(this);
	}

	// postpone the indexer setup for projects which are still being created.
	@Override
	public boolean postponeIndexerSetup(ICProject project) {
		// Projects announced through notify and projects whose creation job still runs are held
		// back.
		return fProjectsToCreate.contains(project.getProject()) || fProjectsInCreation.contains(project.getProject());
	}

	/**
	 * Type 0 marks the project as announced; any other type drops that mark. Example: notify(p,
	 * 0), then the job starts and ends, then notify(p, 1): the job's end sees p still announced
	 * and does nothing, so indexer setup is triggered here.
	 */
	@Override
	public void notify(IProject project, int type) {
		if (type == 0) {
			fProjectsToCreate.add(project);
		} else {
			fProjectsToCreate.remove(project);
			// While the creation job still runs, removeProjectInCreation triggers indexer setup
			// once the job ends.
			if (!fProjectsInCreation.contains(project)) {
				ICProject cproject = CoreModel.getDefault().getCModel().getCProject(project.getName());
				if (cproject != null)
					notifyIndexerSetup(cproject);
			}
		}
	}

	/**
	 * Called from contribute before the job is scheduled, so indexing is held back from the moment
	 * of the call and not only once the job starts.
	 */
	protected void addProjectInCreation(IProject project) {
		fProjectsInCreation.add(project);
	}

	/**
	 * Called from the job's finally block, so it runs whether the job succeeds or fails.
	 */
	protected void removeProjectInCreation(IProject project) {
		fProjectsInCreation.remove(project);

		// If the project is still announced but not yet confirmed through notify, indexer setup is
		// left to notify.
		if (!fProjectsToCreate.contains(project)) {
			ICProject cproject = CoreModel.getDefault().getCModel().getCProject(project.getName());
			if (cproject != null)
				notifyIndexerSetup(cproject);
		}
	}

	/**
	 * A null input does nothing at all: the project is never added to the in-creation list, and no
	 * natures or settings are added. The job declares its own monitor parameter, which hides the
	 * monitor passed to this method.
	 */
	public void contribute(final IProject project,
			final IWRProjectCreationInput input, IProgressMonitor monitor) {
		
		if (input == null) {
			return;
		}
		
		addProjectInCreation(project);

		// The job runs asynchronously, so contribute returns before any CDT setting is applied.
		Job job = new Job("Adding CDT properties") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {

					// A failed refresh is only logged; the job goes on with the rest of the setup.
					try {
						// refresh the project settings folder
						IFolder folder = project.getFolder(".settings");
						folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					} catch (CoreException ex) {
						WRCDTCorePlugin.getDefault().logError(ex.getMessage(), ex);
					}

					// With no platform, the subtype stays null and is still passed to both
					// WRPlatformManager lookups.
					IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager
							.getInstance().getPlatform(project);
					String platformSubType = null;
					if (platform != null) {
						platformSubType = platform.getSubType();
					}
					String type = WRProjectPropertyManager.getInstance()
							.getProjectType(project);
					WRPlatformManager.WRProjectType projectType = WRPlatformManager
							.getInstance().getProjectType(platformSubType, type);
					WRPlatformManager.WRPlatformType platformType = WRPlatformManager
							.getInstance().getPlatformType(platformSubType);

					if (projectType != null) {
						
						// The private scope is set first; when the indexer is disabled, the scope
						// is switched to shared below, so KEY_INDEX_ALL_FILES is written to
						// whichever scope was set last.
						IndexerPreferences.setScope(project, IndexerPreferences.SCOPE_PROJECT_PRIVATE);
						if (projectType.hasIndexerEnabled() == false) {
							
							// disable CDT indexer for this project type
							// create CProject instance
							ICProject cproject = CoreModel.getDefault().create(project);
							
							// switch to shared project scope
							IndexerPreferences.setScope(project, IndexerPreferences.SCOPE_PROJECT_SHARED);
							
							if (cproject != null) {
								// set the NullIndexer / No IndexerId
								CCorePlugin.getIndexManager().setIndexerId(cproject, IPDOMManager.ID_NO_INDEXER);
							}
						}
						IndexerPreferences.set(project, IndexerPreferences.KEY_INDEX_ALL_FILES, String.valueOf(projectType.indexAllFiles()));
					}

					// The natures must be added before addPathEntry, which acts only on projects
					// that have the C or C++ nature.
					WRProjectPropertyManager.getInstance().addNature(project,
							CProjectNature.C_NATURE_ID, monitor);
					WRProjectPropertyManager.getInstance().addNature(project,
							CCProjectNature.CC_NATURE_ID, monitor);

					// The user-defined setup runs when the type equals "UserProject" ignoring case
					// and the platform type is absent or allows it, or when a known project type
					// does not support managed preprocessor configuration. Example: a null
					// platform type with type "userproject" qualifies; a null project type alone
					// never does.
					if (((platformType == null || platformType
							.supportsStandardUserDefinedProject()) && "UserProject"
							.equalsIgnoreCase(type))
							|| ((projectType != null) && (!projectType
									.supportsManagedPreprocessorConfiguration()))) {
						
						String[] availableConfigs = input.getAvailableConfigs();
						Map<String, String> configMapping = new HashMap<String, String> ();
						// Maps each displayed config name to its internal name;
						// setupUserDefinedIndexerSetup picks the Diab or GNU data provider by the
						// internal name.
						for (String config: availableConfigs) {
							configMapping.put(config, input.getInternalConfigName(config));
						}
						setupUserDefinedIndexerSetup(project, monitor, availableConfigs, configMapping, input.getActiveConfig(), input.getBuildInfo(), false);
					} 
					
					if (WRPreprocessorInfoManager.isPreprocessorInfoManaged(project)) {
						addPathEntry(project,
								WRPathEntryContainer.fContainerEntry, monitor);
					}

					// Read after the user-defined setup, which may already have stored a new
					// description.
					ICProjectDescription projectDescription = CCorePlugin
							.getDefault().getProjectDescription(project);
					if (projectDescription != null) {

						// Binary parsers come from the project type if it lists any, otherwise
						// from the platform type, otherwise Cygwin PE is used; GNU ELF is added in
						// every case.
						if (projectType != null
								&& projectType.getBinaryParserIDs() != null
								&& projectType.getBinaryParserIDs().size() != 0) {
							Iterator<String> iterator = projectType
									.getBinaryParserIDs().iterator();
							while (iterator.hasNext()) {
								addBinaryParser(project, iterator.next(),
										projectDescription, monitor);
							}
						} else if (platformType != null
								&& platformType.getBinaryParserIDs() != null
								&& platformType.getBinaryParserIDs().size() != 0) {
							Iterator<String> iterator = platformType
									.getBinaryParserIDs().iterator();
							while (iterator.hasNext()) {
								addBinaryParser(project, iterator.next(),
										projectDescription, monitor);
							}
						} else {
							addBinaryParser(project,
									"org.eclipse.cdt.core.Cygwin_PE",
									projectDescription, monitor);
						}
						addBinaryParser(project,
								"org.eclipse.cdt.core.GNU_ELF",
								projectDescription, monitor);
						projectDescription.setCdtProjectCreated();
					} else {
						WRCDTCorePlugin
								.getDefault()
								.logError(
										"No CDT project description available for project '"
												+ project.getName() + "'", null);
					}
					CCorePlugin.getDefault().setProjectDescription(project,
							projectDescription);

					// Parsing ends up disabled if either type is present and disables it. Example:
					// the project type enables, the platform type disables, so the else-if branch
					// runs and the result is false.
					boolean enableBinaryParser = true;
					if (projectType != null && !projectType.hasBinaryParsersEnabled()) {
						enableBinaryParser = false;
					} else if (platformType != null && !platformType.hasBinaryParsersEnabled()) {
						enableBinaryParser = false;
					}
					WRAbstractToolFactory.WRToolFactorySettingsManager.setToolArguments(
							project, enableBinaryParser, false, false, null);

				} catch (Exception ex) {
					WRCDTCorePlugin.getDefault().logError("Problem adding CDT properties to project " + project.getName(), ex);
					return new Status(Status.ERROR, "com.belretec.cdt.core", ex.getMessage());
				} finally {
					removeProjectInCreation(project);
				}
				
				return Status.OK_STATUS;
			}
		};
		// A system job is hidden from the progress UI; the workspace root rule keeps it from
		// running at the same time as any job whose rule conflicts with the root.
		job.setSystem(true);
		job.setPriority(Job.INTERACTIVE);
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	/**
	 * Acts only when the project has the C or C++ nature; a CoreException from hasNature counts as
	 * no nature. An entry already present by equals is not added again, so repeated calls leave
	 * one copy.
	 */
	public void addPathEntry(IProject project, IPathEntry entry,
			IProgressMonitor monitor) throws CoreException {

		boolean notification = true;
		try {
			if (project.hasNature(CProjectNature.C_NATURE_ID))
				notification = false;
			if (project.hasNature(CCProjectNature.CC_NATURE_ID))
				notification = false;
		} catch (CoreException ex) {
		}

		if (!notification) {
			ICProject cproject = CoreModel.getDefault().create(project);
			if (cproject != null) {
				final IPathEntry[] entries = CoreModel.getRawPathEntries(cproject);
				List<IPathEntry> entriesList = new ArrayList<IPathEntry> (Arrays.asList(entries));
				if (!entriesList.contains(entry)) {
					entriesList.add(entry);
					CoreModel.setRawPathEntries(cproject, entriesList.toArray(new IPathEntry[entriesList.size()]), monitor);
				}
			}
		}
	}

	/**
	 * Adds a binary parser reference to every configuration in the given description; the change
	 * takes effect only once the description is passed to setProjectDescription.
	 */
	public void addBinaryParser(IProject project, String parserID,
			ICProjectDescription projectDescription, IProgressMonitor monitor)
			throws CoreException {
		ICConfigurationDescription[] descs = projectDescription
				.getConfigurations();

		for (ICConfigurationDescription desc : descs) {
			desc.create(CCorePlugin.BINARY_PARSER_UNIQ_ID, parserID);
		}
	}

	//
	// Helpers to migrate old projects (replacement of the userdefinedContainer
	// settings in .cproject):
	//
	public boolean needsMigration(IProject project, List<IFile> filesToModify) {
		// Returns true only when a build exists, user build support is enabled for the empty
		// argument, a stored description exists and CDT does not report the project as new style.
		IWRBuild wrBuild = WRBuildManager.getInstance().getBuild(project);
		if (wrBuild != null) {
			if (wrBuild.isUserBuildSupportEnabled("")) {
				ICProjectDescription projDesc = CCorePlugin.getDefault()
						.getProjectDescription(project, false);
				if (projDesc != null) {
					return !CCorePlugin.getDefault().isNewStyleProject(project);
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds the CDT description from the build's build specs, with migrate set, so the old
	 * .cproject is dropped and its userdefinedContainer entries are carried over.
	 */
	public void migrate(IProject project, IProgressMonitor monitor,
			Object computationContext) {
		IWRBuild wrBuild = WRBuildManager.getInstance().getBuild(project);
		if (wrBuild != null) {
			if (wrBuild.isUserBuildSupportEnabled("")) {
				IWRBuildInterfaces.IBuildInfo buildInfo = wrBuild.getBuildInfo();
		
				String[] configs = buildInfo.getBuildSpec();
				String activeConfig = buildInfo.getDefaultBuildSpec();
				// When the build has no specs, the compiler inspection defaults are used, but only
				// if there is a non-empty default configuration as well.
				if (configs.length == 0) {
					// use default configuration - for toolchains which don't
					// provide build specs
					IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager
							.getInstance().getPlatform(project);
					String[] defaultConfigs = WRBuildDefaultsManager
							.getCompilerInspectionConfigurations(platform);
					if (defaultConfigs.length > 0) {
						String defaultConfig = WRBuildDefaultsManager.getCompilerInspectionDefaultConfiguration(platform);
						if (defaultConfig != null && defaultConfig.length() != 0) {
							configs = defaultConfigs;
							activeConfig = defaultConfig;
						}
					}
				}

				// Example: no build specs and no usable defaults gives one configuration
				// "Default", which is also active.
				if (configs.length == 0) {
					configs = new String[] { "Default" };
					activeConfig = "Default";
				}
				try {
					// With a null mapping, each config name also serves as its internal name.
					setupUserDefinedIndexerSetup(project, monitor, configs, null, activeConfig, buildInfo, true);
				} catch (Exception ex) {
					WRCDTCorePlugin.getDefault().logError(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Builds a fresh project description with one configuration per name, based on the Diab or GNU
	 * preference configuration, sets up its providers, and makes activeConfig active. In migrate
	 * mode the old .cproject and the cached state are removed first, so the new description starts
	 * empty.
	 */
	protected void setupUserDefinedIndexerSetup(IProject project, IProgressMonitor monitor,
			String[] availableConfigs, Map<String, String> configMapping, String activeConfig, IWRBuildInterfaces.IBuildInfo buildInfo, boolean migrate)
			throws CoreException, BuildException {

		ICStorageElement oldUserDefinedContainerStorage = null;
		if (migrate) {
			// clean up the existing project description:
			try {
				project.refreshLocal(IProject.DEPTH_ONE, monitor);

				ICProjectDescription projDesc = CCorePlugin.getDefault()
						.getProjectDescription(project, false);

				if (projDesc != null) {
					// The old container storage must be read before .cproject is deleted, because
					// afterwards it is only available through this reference.
					oldUserDefinedContainerStorage = projDesc.getStorage("userdefinedContainer", false);
					IFile cprojFile = project.getFile(".cproject");
					if (cprojFile.exists())
						cprojFile.delete(true, monitor);

					ScannerConfigProfileManager.getInstance()
							.handleProjectRemoved(project);
					// Drops the cached description, so that createProjectDescription below does
					// not start from the settings just deleted.
					CProjectDescriptionManager.getInstance()
							.projectClosedRemove(project);
				}
			} catch (CoreException ex) {
				WRCDTCorePlugin.getDefault().logError(ex.getMessage(), ex);
			}
		}

		ICProjectDescription projDesc = CCorePlugin.getDefault()
				.createProjectDescription(project, false, true);

		for (String configName : availableConfigs) {
			ICConfigurationDescription configData = null;
			// When a mapping is given, it must hold every config name; a missing key yields null,
			// and the toLowerCase call below then throws NullPointerException.
			String internalConfigName = configName;
			
			if (configMapping != null) {
				internalConfigName = configMapping.get(configName);
			}

			// choose config data provider:
			if (internalConfigName.toLowerCase().contains("diab")) {
				configData = CCorePlugin
						.getDefault()
						.getPreferenceConfiguration(
								"com.belretec.cdt.core.WRDiabCfgDataProvider");
			} else {
				configData = CCorePlugin
						.getDefault()
						.getPreferenceConfiguration(
								"com.belretec.cdt.core.WRGnuCfgDataProvider");
			}

			// If no preference configuration exists, configData stays null, and configureProviders
			// does nothing for this name, because null fails its instanceof test.
			if (configData != null)
				configData = projDesc.createConfiguration(configName,
						configName, configData);

			// No previous user settings are passed here, so user entries can only come from the
			// old container storage.
			configureProviders(project, buildInfo, projDesc, configData, internalConfigName, null, oldUserDefinedContainerStorage);
		}

		// A name that matches no configuration leaves the description's own default active.
		if (activeConfig != null) {
			ICConfigurationDescription activeDes = projDesc
					.getConfigurationByName(activeConfig);
			if (activeDes != null) {
				projDesc.setActiveConfiguration(activeDes);
				projDesc.setDefaultSettingConfiguration(activeDes);
				// Links the settings configuration to the active one, so editing settings targets
				// the active configuration.
				projDesc.setConfigurationRelations(ICProjectDescription.CONFIGS_LINK_SETTINGS_AND_ACTIVE);
			}
		}

		// Copies the workspace-wide enablement of language settings providers, queried with a null
		// project, to this project.
		ScannerDiscoveryLegacySupport.setLanguageSettingsProvidersFunctionalityEnabled(project, ScannerDiscoveryLegacySupport
				.isLanguageSettingsProvidersFunctionalityEnabled(null));

		CCorePlugin.getDefault().setProjectDescription(project, projDesc);
		// Stores the project's CDT preferences after the description is saved.
		CCoreInternals.savePreferences(project, false);
	}

	// set up the language settings providers of a configuration, taking over
	// previous user settings or the entries of the old user defined container.
	public static void configureProviders(IProject project,
		IWRBuildInterfaces.IBuildInfo buildInfo, ICProjectDescription projDesc,
		ICConfigurationDescription config,
		String internalConfigName,
		Map<String, List<ICLanguageSettingEntry>> previousUserSettings,
		ICStorageElement oldUserDefinedContainerStorage
	) {

		// Only configurations that keep language settings providers are changed. The list is set
		// in a fixed order: the user provider, the managed build provider, then the compiler
		// detectors.
		if (config instanceof ILanguageSettingsProvidersKeeper) {
			List<ILanguageSettingsProvider> providers = new ArrayList<ILanguageSettingsProvider>();

			// User defined
			ILanguageSettingsProvider provider = LanguageSettingsManager
				.getExtensionProviderCopy(LANGUAGE_SETTINGS_PROVIDER_CDT_USER, true);
			
			// The user provider is added only if it is editable; its entries are stored in the
			// project area.
			if (provider instanceof ILanguageSettingsEditableProvider) {
				
				if (provider instanceof LanguageSettingsSerializableProvider) {
					LanguageSettingsManager.setStoringEntriesInProjectArea((LanguageSettingsSerializableProvider)provider, true);
				}

				// Entries from previous settings whose key contains "cpp" go to every language
				// whose id contains "cpp"; all other entries go to the other languages. Example:
				// keys "cpp.compiler" and "c.compiler" feed the C++ and C languages respectively.
				if (previousUserSettings != null
						&& previousUserSettings.size() > 0) {
					for (String languageID : getLanguageIDsForConfig(project,
							config)) {

						List<ICLanguageSettingEntry> entriesCPP = new ArrayList<ICLanguageSettingEntry>();
						List<ICLanguageSettingEntry> entriesC = new ArrayList<ICLanguageSettingEntry>();
						
						for (Map.Entry<String, List<ICLanguageSettingEntry>> prevSetting: previousUserSettings.entrySet()) {
							if (prevSetting.getKey().toLowerCase().contains("cpp"))
								entriesCPP.addAll(prevSetting.getValue());
							else
								entriesC.addAll(prevSetting.getValue());
						}
						
						if (languageID.toLowerCase().contains("cpp"))
							((ILanguageSettingsEditableProvider) provider).setSettingEntries(
									config, project, languageID, entriesCPP);
						else
							((ILanguageSettingsEditableProvider) provider).setSettingEntries(
									config, project, languageID, entriesC);
					}
				} else {
					
					// no user-defined settings yet, try to move elements of the old container (userdefinedContainer)
					if (oldUserDefinedContainerStorage != null) {
						List<ICLanguageSettingEntry> entries = new ArrayList<ICLanguageSettingEntry> ();
						// Only includePath and macro children are read; other children are
						// skipped, and every entry gets flags 0. The same merged list is given to
						// every language of the configuration.
						for (ICStorageElement element : oldUserDefinedContainerStorage.getChildren()) {
							
							// pull all the path entries into one list
							if (element.getName().equals("includePath")) {
								entries.add(CDataUtil.createCIncludePathEntry(element.getAttribute("path"), 0));
							} else if (element.getName().equals("macro")) {
								entries.add(CDataUtil.createCMacroEntry(element.getAttribute("name"), element.getAttribute("value"), 0));
							}
						}
						for (String languageID : getLanguageIDsForConfig(project, config)) {
							((ILanguageSettingsEditableProvider) provider).setSettingEntries(config, project, languageID, entries);
						}
					}
				}

				providers.add(provider);
			}

			// The project type is looked up again from the stored properties. If the platform, its
			// subtype or the project type string is null, neither the build provider nor any
			// detector is added.
			WRPlatformManager.WRProjectType projectType = null;
			IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			if (platform != null) {
				String platformSubType = platform.getSubType();
				String strProjectType = WRProjectPropertyManager.getInstance().getProjectType(project);
				if (platformSubType != null && strProjectType != null) {
					projectType = WRPlatformManager.getInstance().getProjectType(platformSubType, strProjectType);

					if (projectType != null && projectType.providesManagedBuildSettings()) {
						provider = LanguageSettingsManager.getExtensionProviderCopy(LANGUAGE_DEFAULT_BUILD_SETTINGS_PROVIDER, true);

						if (provider instanceof LanguageSettingsSerializableProvider) {
							LanguageSettingsManager.setStoringEntriesInProjectArea((LanguageSettingsSerializableProvider)provider, true);
						}
						
						((WRBuildLanguageSettingsProvider) provider).setEntries(config, project, buildInfo, null);
						providers.add(provider);
					}

					// Compiler detectors are set up when the project type is unknown or allows
					// configuration-specific indexer settings.
					if ((projectType == null) || projectType.supportsSpecificIndexerConfigurations()) {
						boolean isDiabToolChain = false;
						
						// Only a DIAB toolchain variant selects the Diab detectors. With no
						// inspection config, the GNU branch runs but adds no detector.
						WRBuildDefaultsManager.WRCompilerInspectionConfig compilerInspectionConfig = 
							WRBuildDefaultsManager.getCompilerInspectionConfiguration(project, internalConfigName);
						
						if (compilerInspectionConfig != null) {
							WRBuildDefaultsManager.WRCompilerInspectionConfig.ToolChainVariant toolChainVariant = compilerInspectionConfig.getToolChainVariant();
							if (toolChainVariant == WRBuildDefaultsManager.WRCompilerInspectionConfig.ToolChainVariant.DIAB) {
								isDiabToolChain = true;
							}
						}
						
						if (isDiabToolChain) {
							provider = LanguageSettingsManager.getExtensionProviderCopy(LANGUAGE_SETTINGS_PROVIDER_DIAB_DEFINES, true);
							if (compilerInspectionConfig != null) {
								String inspectionCommandDefines = compilerInspectionConfig.getCommandDefines();
								if (inspectionCommandDefines != null) {
									inspectionCommandDefines = makeCompilerAbsolute(platformSubType, project, projectType, inspectionCommandDefines, internalConfigName);
									
									// A detector is added only when the expanded command differs
									// from the extension's default command; an equal command only
									// logs a warning, and a null command adds nothing and logs
									// nothing.
									if (!inspectionCommandDefines.equals(((AbstractBuiltinSpecsDetector) provider).getCommand())) {
										((AbstractBuiltinSpecsDetector) provider).setCommand(inspectionCommandDefines);
										providers.add(provider);
									} else {
										WRCDTCorePlugin.getDefault().getLogManager().logWarning("No valid diab defines compiler inspection command provided for " + project.getName() + " - configuration " + config.getName() + ".");
									}
								}
							}

							provider = LanguageSettingsManager.getExtensionProviderCopy(LANGUAGE_SETTINGS_PROVIDER_DIAB_INCLUDES, true);
							if (compilerInspectionConfig != null) {
								String inspectionCommandIncludes = compilerInspectionConfig.getCommandIncludes();
								if (inspectionCommandIncludes != null) {
									inspectionCommandIncludes = makeCompilerAbsolute(platformSubType, project, projectType, inspectionCommandIncludes, internalConfigName);
									if (!inspectionCommandIncludes.equals(((AbstractBuiltinSpecsDetector) provider).getCommand())) {
										((AbstractBuiltinSpecsDetector) provider).setCommand(inspectionCommandIncludes);
										providers.add(provider);
									} else {
										WRCDTCorePlugin.getDefault().getLogManager().logWarning("No valid diab includes compiler inspection command provided for " + project.getName() + " - configuration " + config.getName() + ".");
									}
								}
							}

						} else {
							provider = LanguageSettingsManager
									.getExtensionProviderCopy(
											LANGUAGE_SETTINGS_PROVIDER_GNU, true);
							if (compilerInspectionConfig != null) {
								String inspectionCommandIncludes = compilerInspectionConfig
										.getCommandIncludes();

								if (inspectionCommandIncludes != null) {
									inspectionCommandIncludes = makeCompilerAbsolute(platformSubType,
											project, projectType,
											inspectionCommandIncludes, internalConfigName);
									
									if (!inspectionCommandIncludes.equals(((AbstractBuiltinSpecsDetector) provider)
											.getCommand())) {
										((AbstractBuiltinSpecsDetector) provider)
												.setCommand(inspectionCommandIncludes);
										providers.add(provider);
									} else { 
										WRCDTCorePlugin
											.getDefault()
											.getLogManager()
											.logWarning(
												"No valid gnu compiler inspection command provided for "
														+ project.getName()
														+ " - configuration "
														+ config.getName() + ".");
									}
								}
							}
						}
					}
				}
			}
			((ILanguageSettingsProvidersKeeper) config)
					.setLanguageSettingProviders(providers);
		}
	}

	/**
	 * Expands substitutions in the inspection command, then prefixes its first word with a
	 * compiler directory if exactly one can be chosen; otherwise it returns the expanded command.
	 * The caller has already checked that platformSubType is non-null.
	 */
	private static String makeCompilerAbsolute(String platformSubType,
			IProject project, WRPlatformManager.WRProjectType projectType, String command, String configName) {
		SubstitutionManager substManager = new SubstitutionManager(project, true, configName, true);
		command = substManager.expandSubstitutions(command);

		if (platformSubType.equals("wrlinux")) {
			// remove double quotes from the command
			command = command.replaceAll("\"", "");
		}

		// The first word is the executable. Example: "ccppc -E -dM" gives exe "ccppc" and exeName
		// "ccppc.exe"; a command with no space, or one that starts with a space, is taken whole as
		// exe.
		int idx = command.indexOf(' ');
		String exe = (idx > 0) ? command.substring(0, idx) : command;
		String exeName = exe + ".exe";

		List<String> directories = new ArrayList<String>();
		// Candidate directories are read from vsb.config only for types that provide managed build
		// settings; a directory qualifies if it holds exe or exe.exe as a file.
		if (projectType != null && projectType.providesManagedBuildSettings()) {
			for (String compilerDir : findCompilerDirectories(project)) {
				if (new File(compilerDir, exe).isFile()
						|| new File(compilerDir, exeName).isFile()) {
					directories.add(compilerDir);
				}
			}
		}

		String directory = selectDirectory(directories);
		if (directory == null) {
			return command;
		}

		if (directory.indexOf(' ') >= 0) {
			// The quotes wrap the executable only: directory "C:/W R/bin" with "ccppc -E" gives
			// "\"C:/W R/bin/ccppc\" -E", while "/opt/bin" gives "/opt/bin/ccppc -E".
			return '"' + directory + '/' + exe + '"' + command.substring(exe.length());
		} else {
			// Example: directory "/opt/bin" with "ccppc -E" gives "/opt/bin/ccppc -E".
			return directory + '/' + command;
		}
	}

	/**
	 * Reads vsb.config in the project location. Example: the line
	 * _WRS_CONFIG_ARCH_CCPATH="/opt/x/bin" yields /opt/x/bin. A missing or unreadable file gives
	 * an empty set.
	 */
	private static Collection<String> findCompilerDirectories(IProject project) {
		Pattern pattern = Pattern.compile("_WRS_CONFIG_.*_CCPATH=\"(.*)\"\\s*");

		// A set removes duplicate directories, but its iteration order is unspecified, so with
		// several matches selectDirectory's choice depends on this order.
		Set<String> result = new HashSet<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(project.getLocation().append("vsb.config").toFile()));
			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				Matcher m = pattern.matcher(line);
				if (m.matches()) {
					result.add(m.group(1));
				}
			}
		} catch (IOException e) {
			// ignore
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return result;
	}

	/**
	 * With no directories it returns null, and with one it returns that directory without any PATH
	 * check. With several, it returns the first whose canonical form is on the PATH of an
	 * installed compiler package, or null if none is.
	 */
	private static String selectDirectory(List<String> directories) {
		if (directories.isEmpty()) {
			return null;
		} else if (directories.size() == 1) {
			return directories.get(0);
		}

		IWRInstallRegistry reg = WRInstallRegistryFactory.getInstance();
		IWREnv wrEnv = reg.getWREnv();

		Set<File> pathDirs = new HashSet<File>();
		for (IWRInstallRegistry.IWRPackage compiler : reg.getPackages(
				"compiler", null, null, true)) {
			Map<String, String> env = wrEnv.getVars(compiler);
			if (env != null) {
				String path = env.get("PATH");
				if (path != null) {
					for (String pathElem : path.split(File.pathSeparator)) {
						try {
							// Canonical files make differently written paths compare equal, so
							// "/opt/a/../b" matches "/opt/b"; PATH elements that cannot be
							// resolved are skipped.
							pathDirs.add(new File(pathElem).getCanonicalFile());
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
		}

		for (String directory : directories) {
			try {
				if (pathDirs.contains(new File(directory).getCanonicalFile())) {
					return directory;
				}
			} catch (IOException e) {
				// ignore
			}
		}

		return null;
	}

	/**
	 * Returns the language ids of the resource description at the project's location, or an empty
	 * list if there is none, in which case no provider entries are set.
	 */
	static List<String> getLanguageIDsForConfig(IProject proj,
			ICConfigurationDescription configDesc) {
		List<String> languageIDs = new ArrayList<String>();

		ICResourceDescription rcDes = configDesc.getResourceDescription(
				proj.getLocation(), false);

		if (rcDes != null) {
			languageIDs.addAll(LanguageSettingsManager.getLanguages(rcDes));
		}

		return languageIDs;
	}

}
