/*
 * Reads and edits the CDT language settings entries (include paths, include files, macro files and
 * macros) held by the user language settings provider, as the shared base for shell commands.
 * getLanguageSettings resolves a configuration by name, picks the provider whose id matches
 * LANGUAGE_SETTINGS_PROVIDER_CDT_USER, checks the language id and copies matching entries. It also
 * leaves the configuration and provider in fActiveDes and fProvider, which saveEntries,
 * saveSettings, isEditAllowed and checkEdit read later, so it must succeed before them. apply fans
 * one request out over configurations and languages through doApply. Other helpers build entries
 * with their flags and print entries as text lines into a StringBuffer.
 */
package com.belretec.cdt.core.commands;

import com.belretec.pb.core.project.commands.AbstractProjectCommand;
import com.belretec.shell.core.commands.CmdFlag;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsEditableProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;
import org.eclipse.cdt.core.model.ILanguageDescriptor;
import org.eclipse.cdt.core.model.LanguageManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFileDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public abstract class AbstractIndexerCommand extends AbstractProjectCommand {

	protected CmdParameter			 			fProject;
	protected CmdParameter						fBuildSpec;
	protected CmdParameter						fLang;
	
    /**
     * Configuration last resolved by getLanguageSettings; the save methods write entries against
     * it.
     */
    protected ICConfigurationDescription 		fActiveDes;
	/**
	 * Provider picked by getLanguageSettings; null until that call succeeds, and then only the
	 * user provider.
	 */
	protected ILanguageSettingsProvider			fProvider;
	/**
	 * Language ids of the project root for fActiveDes, refreshed on each getLanguageSettings call.
	 */
	protected List<String>						fLanguageIDs;
	
	/**
	 * Provider id searched for by getLanguageSettingsProvider; only a provider with exactly this
	 * id is ever used for reading or saving.
	 */
	protected final static String LANGUAGE_SETTINGS_PROVIDER_CDT_USER = "org.eclipse.cdt.ui.UserLanguageSettingsProvider";
	
    /**
     * A slash, the CDT variable reference for ProjName, and a slash; fromProjectRelative prepends
     * it, and the '$' it carries keeps the entry builders from setting RESOLVED.
     */
    protected final static String PROJ_NAME_PREFIX = Character.valueOf('/') + CdtVariableResolver.createVariableReference("ProjName") + Character.valueOf('/');


	/**
	 * Make the language identifier available as part of cmd line.
	 *
	 */
	protected CmdParameter declareLangId(CmdParameterFactory factory, boolean required) {
		// With required false the option may be omitted, which the help text ties to updating all
		// languages.
		return factory.option("-lang", "<langId>", required, "update one language only (default: all languages)");
	}

	/**
	 * Make the workspace path flag available as part of cmd line.
	 *
	 */
	protected CmdFlag declareWorkspacePath(CmdParameterFactory factory) {
		return factory.flag("-ws", "workspace path");
	}

	protected CmdFlag declarePrepend(CmdParameterFactory factory) {
		return factory.flag("-prepend", "prepend added value");
	}

	/**
	 * Make the build configuration identifier available as part of cmd line.
	 *
	 */
	protected CmdParameter declareBuildspec(CmdParameterFactory factory, boolean required) {
		// With required false the option may be omitted, which the help text ties to updating all
		// configurations.
		return factory.option("-config", "<configuration>", required, "update one configuration only (default: all configurations)");
	}

		
   /**
     * Retrieve the workspace project configuration description for the given
     * build spec.
     * 
     * @return the workspace project configuration description for the given build spec.
     * 
     */
    protected ICConfigurationDescription getConfigurationDescription(IProject project, String config, boolean write) {
    	// The write flag goes straight to the description manager, so callers that only read pass
    	// false and get a read-only description.
    	ICProjectDescriptionManager prjDescMgr = CCorePlugin.getDefault().getProjectDescriptionManager();
    	ICProjectDescription projectDescription = prjDescMgr.getProjectDescription(project, write);
    	if (projectDescription == null) {
    		return null;
    	}

    	// Lookup is by configuration name; the result is null when the project has no
    	// configuration of that name, and callers treat null as failure.
    	ICConfigurationDescription activeDes = projectDescription.getConfigurationByName(config);

    	return activeDes;
    }
    

   /**
     * Retrieve the workspace project description.
     * 
     * @return the workspace project description.
     * 
     */
    protected ICProjectDescription getProjectDescription(IProject project,
		boolean write) {
    	ICProjectDescriptionManager prjDescMgr = CCorePlugin.getDefault().getProjectDescriptionManager();
    	ICProjectDescription projectDescription = prjDescMgr.getProjectDescription(project, write);

    	return projectDescription;
	}

    /**
     * Retrieve the indexer setting for the given build configuration and
     * language.
     * 
     * @return false if the settings could not be accessed, true otherwise.
     * 
     */
    protected boolean getLanguageSettings(
		ICommand.DoneExecute callback, 
		IProject project,
		String config,
		List<Integer> entryKinds, // ICLanguageSettingEntry.INCLUDE_PATH
								  // ICLanguageSettingEntry.MACRO_FILE, 
		String languageId, 
		List<ICLanguageSettingEntry> entries
    ) throws CoreException {
    	// Opened read-only; persisting changes goes through the provider in saveSettings, not
    	// through this description.
    	ICConfigurationDescription activeDes = getConfigurationDescription(project, config, false);
    	if (activeDes == null) {
    		reportError(callback, "Failed to access CDT project description for " + config);
    		return false;
    	}
    	// Stored before the provider lookup so that later save calls act on this same
    	// configuration.
    	fActiveDes = activeDes;

    	fProvider = getLanguageSettingsProvider(fActiveDes);
    	if (fProvider == null) {
    		reportError(callback, "Failed to access CDT language settings provider for " + config);
    		return false;
    	}

    	// Languages come from the resource description at the project location, so an id not
    	// listed there fails even if it exists elsewhere in the workspace.
    	fLanguageIDs = getLanguageIDsForConfig(project, fActiveDes);
    	if (!fLanguageIDs.contains(languageId)) {
    		reportError(callback, "Failed to access CDT language " + languageId);
    		return false;
    	}

    	// Entries are asked for the project resource itself; a null result means the provider
    	// holds none, which counts as success and leaves the list unchanged.
    	List<ICLanguageSettingEntry> userSettings =  fProvider.getSettingEntries(fActiveDes, project, languageId);
    	if (userSettings == null) {
    		return true;
    	}
    	Iterator<ICLanguageSettingEntry> nextEntry = userSettings.iterator();
    	while (nextEntry.hasNext()) {
    		ICLanguageSettingEntry entry = nextEntry.next();
    		// A null or empty entryKinds means no filter. With entryKinds holding only
    		// INCLUDE_PATH, an include path entry is kept and a macro entry is skipped. Entries
    		// are appended, so the caller's list is never cleared here.
    		if ((entryKinds == null) || (entryKinds.size() == 0)) {
    			entries.add(entry);
    		} else {
        		if (entryKinds.contains(Integer.valueOf(entry.getKind()))) {
        			entries.add(entry);
        		}
    		}
    	}

    	return true;
    }
    
   /**
     * Retrieve the language identifier for the given language name.
     * 
     * @return the language identifier, or null if no language has the given name.
     * 
     */
    protected String getLangIdFromName(String langName, IProject proj, ICConfigurationDescription activeDes) {
		// Same resource lookup as getLanguageSetting: a file description yields its single setting
		// and a folder description yields all of its settings.
		ICResourceDescription rcDescription = activeDes.getResourceDescription(proj.getLocation(), false);

		ICLanguageSetting[] languageSettings = null;
		if (rcDescription instanceof ICFileDescription) {
			ICLanguageSetting languageSetting = ((ICFileDescription)rcDescription).getLanguageSetting();
			if (languageSetting != null) {
				languageSettings = new ICLanguageSetting[] {languageSetting};
			}
		} else if (rcDescription instanceof ICFolderDescription) {
			languageSettings = ((ICFolderDescription)rcDescription).getLanguageSettings();
		}
    	
		if (languageSettings != null) {
	        for (ICLanguageSetting languageSetting : languageSettings) {
	            if (languageSetting == null) {
	                continue;
	            }
	            
	            String langId = languageSetting.getLanguageId();
	            
	    		ILanguageDescriptor langDes = LanguageManager.getInstance().getLanguageDescriptor(langId);
	    		if (langDes == null) {
	    			continue;
	    		}
	    		String name = langDes.getName();
	    		// The match is against the descriptor's display name with case-sensitive equals;
	    		// the first setting whose descriptor name matches wins.
	    		if ((name != null) && name.equals(langName)) {
	            	return langId;
	    		}
	        }
	        
	        // Null here means settings existed but none had the given name; the null below means
	        // no settings were found at all.
	        return null;
		}

		return null;
    }

    /**
     * Retrieve the language identifiers available for the given build spec.
     * 
     * @param activeDes - build spec.
     * 
     * @return the list of language identifiers available for the given build spec.
     * 
     */
    protected List<String> getLanguageIDsForConfig(IProject proj, ICConfigurationDescription activeDes) {
		// Always returns a list, empty when no resource description exists for the project
		// location.
		List<String> languageIDs = new ArrayList<String>();
    	
		ICResourceDescription rcDes = activeDes.getResourceDescription(proj.getLocation(), false);
			
		if (rcDes != null) {
			languageIDs.addAll(LanguageSettingsManager.getLanguages(rcDes));
		}
    	
		return languageIDs;
    }
	
    
    /**
     * Returns the setting at the project location whose language id equals languageId, or null
     * when no setting matches.
     */
    protected ICLanguageSetting getLanguageSetting(IProject proj, ICConfigurationDescription activeDes, String languageId) {
		ICResourceDescription rcDescription = activeDes.getResourceDescription(proj.getLocation(), false);

		ICLanguageSetting[] languageSettings = null;
		if (rcDescription instanceof ICFileDescription) {
			ICLanguageSetting languageSetting = ((ICFileDescription)rcDescription).getLanguageSetting();
			if (languageSetting != null) {
				languageSettings = new ICLanguageSetting[] {languageSetting};
			}
		} else if (rcDescription instanceof ICFolderDescription) {
			languageSettings = ((ICFolderDescription)rcDescription).getLanguageSettings();
		}
    	
		if (languageSettings != null) {
	        for (ICLanguageSetting languageSetting : languageSettings) {
	            if (languageSetting == null) {
	                continue;
	            }
	            
	            String lang = languageSetting.getLanguageId();
	            if (lang.equals(languageId)) {
	            	return languageSetting;
	            }
	        }
		}

		return null;
    }

    /**
     * Retrieve the language pretty name for the given language identifier.
     * 
     * @param languageId - the language identifier.
     * 
     * @return the language pretty name for the given language identifier.
     * 
     */
    protected String getLangNameFromId(IProject proj, ICConfigurationDescription activeDes, String languageId) {
    	
    	// The name is chosen by fallback: the language descriptor's name, then the setting's own
    	// name, then the raw id. For example, an id with no registered descriptor and an empty
    	// setting name comes back as the id itself.
    	ICLanguageSetting langSetting = getLanguageSetting(proj, activeDes, languageId);

    	String langId = langSetting.getLanguageId();
    	String langName = null;
    	if (langId != null && langId.length() != 0) {
    		ILanguageDescriptor langDes = LanguageManager.getInstance().getLanguageDescriptor(langId);
    		if (langDes != null) {
    			langName = langDes.getName();
    		}
    	}
    	if ((langName == null) || (langName.length() == 0)) {
        	langName = langSetting.getName();
    	}
    	if ((langName == null) || (langName.length() == 0)) {
    		langName = langId;
    	}

    	return langName;
    }
    
    /**
     * Retrieve the language settings provider for the given build configuration.
     * 
     * @param activeDes - build spec.
     * 
     * @return the language settings provider for the given build configuration.
     * 
     */
    protected ILanguageSettingsProvider getLanguageSettingsProvider(ICConfigurationDescription activeDes) {
		// Builds the provider list in two steps. The configuration's own providers come first,
		// then every workspace provider whose id is not already present, so a configuration
		// provider shadows a workspace one with the same id. The scan does not break, so the last
		// provider with the user id is returned. The result is null when no provider has that id.
		ILanguageSettingsProvider userSettings = null;
		
		// Collect unique language settings providers including both project specific and global workspace providers
		List<ILanguageSettingsProvider> providers;
		List<String> idsList = new ArrayList<String>();
		ICConfigurationDescription cfgDescription = activeDes;
		if (cfgDescription instanceof ILanguageSettingsProvidersKeeper) {
			providers = new ArrayList<ILanguageSettingsProvider>(((ILanguageSettingsProvidersKeeper)cfgDescription).getLanguageSettingProviders());
			for (ILanguageSettingsProvider provider : providers) {
				idsList.add(provider.getId());
			}
		} else {
			providers = new ArrayList<ILanguageSettingsProvider>();
		}
		List<ILanguageSettingsProvider> allAvailableProvidersSet = LanguageSettingsManager.getWorkspaceProviders();
		for (ILanguageSettingsProvider provider : allAvailableProvidersSet) {
			String id = provider.getId();
			if (!idsList.contains(id)) {
				providers.add(provider);
				idsList.add(id);
			}
		}

		for (ILanguageSettingsProvider provider : providers) {
			String id = provider.getId();
			if (id.equals(LANGUAGE_SETTINGS_PROVIDER_CDT_USER)) {
				userSettings = provider;
			}
		}

		return userSettings;
    }

    
    /**
     * Create include path entry.
     * 
     * @param path - include path sub-string.
     * @param isWsp - indication that the include path is expressed as a workspace path.
     * @param isSystem - indication that this include path is a system directory.
     * 
     * @return the include path entry.
     * 
     */
	protected ICLanguageSettingEntry newIncludePath(String path, boolean isWsp, boolean isSystem) {
		// Workspace paths get VALUE_WORKSPACE_PATH and non-system paths get LOCAL. A workspace
		// path with no '$' also gets RESOLVED, since it has no variable left to expand. For
		// example, ("/p/inc", true, false) gives VALUE_WORKSPACE_PATH, LOCAL and RESOLVED, while
		// (fromProjectRelative("inc"), true, true) gives VALUE_WORKSPACE_PATH only.
		int flags = (isWsp ? ICSettingEntry.VALUE_WORKSPACE_PATH : 0);
		if (!isSystem) {
			flags |= ICSettingEntry.LOCAL;
		}
		if (isWsp && !path.contains("$")) {
			flags |= ICSettingEntry.RESOLVED;
		}
		
		return CDataUtil.createCIncludePathEntry(path, flags);
	}

    /**
     * Create include file entry.
     * 
     * @param path - include file sub-string.
     * @param isWsp - indication that the include file is expressed as a workspace path.
     * 
     * @return the include file entry.
     * 
     */
	protected ICLanguageSettingEntry newIncludeFile(String path, boolean isWsp) {
		// Same workspace and RESOLVED rules as newIncludePath; include files carry no LOCAL flag.
		int flags = (isWsp ? ICSettingEntry.VALUE_WORKSPACE_PATH : 0);
		if (isWsp && !path.contains("$")) {
			flags |= ICSettingEntry.RESOLVED;
		}
		return CDataUtil.createCIncludeFileEntry(path, flags);
	}

    /**
     * Create a macro header file entry.
     * 
     * @param path - the path to the file containing Macro's.
     * @param isWsp - indication that the macro file is expressed as a workspace path.
     * 
     * @return the macro header file entry.
     * 
     */
	protected ICLanguageSettingEntry newMacroFile(String path, boolean isWsp) {
		// Same flag rules as newIncludeFile, for a file of macro definitions.
		int flags = (isWsp ? ICSettingEntry.VALUE_WORKSPACE_PATH : 0);
		if (isWsp && !path.contains("$")) {
			flags |= ICSettingEntry.RESOLVED;
		}
		return CDataUtil.createCMacroFileEntry(path, flags);
	}

    /**
     * Create a macro entry.
     * 
     * @param key - the key.
     * @param value - the value.
     * 
     * @return the macro entry.
     * 
     */
	protected ICLanguageSettingEntry newMacro(String key, String value) {
		// Macro entries are created with no flags, so they are never marked as workspace paths or
		// resolved.
		return CDataUtil.createCMacroEntry(key, value, 0);
	}
	
	protected String fromProjectRelative(String label) {
		// For example, "src" becomes PROJ_NAME_PREFIX followed by "src", which stays unresolved
		// until CDT expands the variable.
		return PROJ_NAME_PREFIX + label;
	} 
	

   /**
     * Retrieve the workspace project configuration descriptions for all build configurations.
     * 
     * @return the workspace project configuration descriptions for all build configurations.
     * 
     */
    protected List<ICConfigurationDescription> getConfigurationDescriptions(
		IProject project, 
		boolean write
    ) {
    	// Never returns null; a project without a CDT description yields an empty list, which
    	// apply reports as an error.
    	List<ICConfigurationDescription> configs = new ArrayList<ICConfigurationDescription>();

    	ICProjectDescriptionManager prjDescMgr = CCorePlugin.getDefault().getProjectDescriptionManager();
    	ICProjectDescription projectDescription = prjDescMgr.getProjectDescription(project, write);
    	if (projectDescription == null) {
    		return configs;
    	}

		ICConfigurationDescription[] configurations = projectDescription.getConfigurations();
		for (ICConfigurationDescription config : configurations) {
			configs.add(config);
		}

		return configs;
	}


	/**
	 * Per-pair hook run by apply. The allConfigs and allLangs arguments tell it which fan-out
	 * branch made the call. This base version always returns false, so apply reports failure after
	 * its first call unless a subclass overrides this method.
	 */
	public boolean doApply(
		ICommand.DoneExecute callback, 
		IProject project, 
		String buildSpec, 
		String languageId, 
		boolean isWsPath,
		boolean prepend, 
		boolean system,
		String name,
		String value,
		StringBuffer output,
		boolean allConfigs, 
		boolean allLangs
	) throws CoreException {
		return false;
	}
	
	protected boolean apply(
		ICommand.DoneExecute callback, 
		boolean allSpecs, 
		boolean allLangs, 
		IProject project, 
		String buildSpec, 
		String languageId, 
		boolean isWsPath,
		boolean prepend, 
		boolean system,
		String name,
		String value,
		StringBuffer output
	) throws CoreException {
		// Configurations are read only to get their names and language lists; each doApply call
		// resolves its own configuration by name.
		List<ICConfigurationDescription> specList = getConfigurationDescriptions(project, false);
		if ((specList == null) || (specList.size() == 0)) {
    		reportError(callback, "Failed to access CDT project configurations");
			return false;
		}

		// With allSpecs, buildSpec is ignored and every configuration is visited. For two
		// configurations with three languages each and allLangs set, there are up to six doApply
		// calls. The loop stops at the first false, and changes made by earlier calls are not
		// undone.
		if (allSpecs) {
			for (ICConfigurationDescription config : specList) {
				if (allLangs) {
		    		List<String> langList = getLanguageIDsForConfig(project, config);
					for (String lang : langList) {
						if (!doApply(callback, project, config.getName(), lang, isWsPath, prepend, system, name, value, output, true, true)) {
							return false;
						}
					}
				} else {
					if (!doApply(callback, project, config.getName(), languageId, isWsPath, prepend, system, name, value, output, true, false)) {
						return false;
					}
				}
			}
			
			return true;
		}

		// Covers one named configuration with every language from its project-root resource
		// description; languageId is ignored on this branch.
		if (allLangs) {
    		ICConfigurationDescription activeDes = getConfigurationDescription(project, buildSpec, false);
    		if (activeDes == null) {
        		reportError(callback, "Failed to access CDT project description for " + buildSpec);
    			return false;
    		}
    		List<String> langList = getLanguageIDsForConfig(project, activeDes);
			for (String lang : langList) {
				if (!doApply(callback, project, buildSpec, lang, isWsPath, prepend, system, name, value, output, false, true)) {
					return false;
				}
			}
			
			return true;
		}
		
		// Covers a single configuration and language pair, with both fan-out flags passed as
		// false.
		if (!doApply(callback, project, buildSpec, languageId, isWsPath, prepend, system, name, value, output, false, false)) {
			return false;
		}
		
		return true;
	}

	protected void saveEntries(IProject project, String langId, List<ICLanguageSettingEntry> entries)
	{
		// Nothing is written when the provider is not editable, and no error is reported for that
		// case.
		if (fProvider instanceof ILanguageSettingsEditableProvider) {
			IResource rc = project;
			if (entries != null && rc != null) {
				IContainer parent = rc instanceof IProject ? null : rc.getParent();
				
				List<ICLanguageSettingEntry> parentEntries = LanguageSettingsManager.getSettingEntriesUpResourceTree(fProvider, fActiveDes, parent, langId);
				// If the entries equal those found up the resource tree from the parent, null is
				// passed instead, so the provider stores no entries at this level rather than a
				// copy.
				if (entries.equals(parentEntries)) {
					// Prevent saving entries which exactly match entries in parent resource
					entries = null;
				}
			}
			((ILanguageSettingsEditableProvider)fProvider).setSettingEntries(fActiveDes, rc, langId, entries);
		}
	}

	protected void dumpListHeader(String config, String languageId, boolean allConfigs, boolean allLangs, StringBuffer output) {
		// Prints one line per configuration and language pair; for example "Debug" with language
		// id "x" gives "::config=Debug:lang=x".
		output.append("::config=" + config + ":lang=" + languageId + "\n");
	}

	
	protected void dumpListEntries(List<ICLanguageSettingEntry> entries, StringBuffer output) {
		
    	Iterator<ICLanguageSettingEntry> nextEntry = entries.iterator();
    	while (nextEntry.hasNext()) {
    		ICLanguageSettingEntry entry = nextEntry.next();
    		// Path-like kinds print their value, then " -ws" for VALUE_WORKSPACE_PATH, then "
    		// -system" for an include path without LOCAL. That matches how newIncludePath sets its
    		// flags, so an entry built with isSystem true prints -system. Macros print as
    		// name=value, and other kinds are skipped.
    		if (entry.getKind() == ICLanguageSettingEntry.INCLUDE_FILE 
    				|| entry.getKind() == ICLanguageSettingEntry.INCLUDE_PATH
    				|| entry.getKind() == ICLanguageSettingEntry.MACRO_FILE
    		) {
    			boolean isWs = (entry.getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH) != 0;
    			boolean isSystem = entry.getKind() == ICLanguageSettingEntry.INCLUDE_PATH && (entry.getFlags() & ICSettingEntry.LOCAL) == 0;
    			output.append(entry.getValue() + (isWs ? " -ws" : "") + (isSystem ? " -system" : "") + "\n");
    		} else if (entry.getKind() == ICLanguageSettingEntry.MACRO) {
       			output.append(entry.getName() + "=" + entry.getValue() + "\n");
    		}
    	}
	}
	
	
	protected void dumpListEntriesWithType(List<ICLanguageSettingEntry> entries, StringBuffer output) {
		
    	Iterator<ICLanguageSettingEntry> nextEntry = entries.iterator();
    	while (nextEntry.hasNext()) {
    		ICLanguageSettingEntry entry = nextEntry.next();
    		if (entry.getKind() == ICLanguageSettingEntry.INCLUDE_FILE 
    				|| entry.getKind() == ICLanguageSettingEntry.INCLUDE_PATH
    				|| entry.getKind() == ICLanguageSettingEntry.MACRO_FILE
    		) {
    			boolean isWs = (entry.getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH) != 0;
    			boolean isSystem = entry.getKind() == ICLanguageSettingEntry.INCLUDE_PATH && (entry.getFlags() & ICSettingEntry.LOCAL) == 0;
    			// Same format as dumpListEntries, prefixed by the kind label; for example a local
    			// workspace include path "/a" prints "includePath /a -ws".
    			output.append(kindToString(entry.getKind()) + " " + entry.getValue() + (isWs ? " -ws" : "") + (isSystem ? " -system" : "") + "\n");
    		} else if (entry.getKind() == ICLanguageSettingEntry.MACRO) {
    			output.append(kindToString(entry.getKind()) + " " + entry.getName() + "=" + entry.getValue() + "\n");
    		}
    	}
	}
	
	
	/**
	 * Returns "" for any kind other than the four handled here; both dump methods only call it for
	 * those four kinds.
	 */
	private String kindToString(int kind) {

		if (kind == ICLanguageSettingEntry.INCLUDE_FILE) {
			return "includeFile";
		}
		if (kind == ICLanguageSettingEntry.INCLUDE_PATH) {
			return "includePath";
		}
		if (kind == ICLanguageSettingEntry.MACRO) {
			return "macro";
		}
		if (kind == ICLanguageSettingEntry.MACRO_FILE) {
			return "macroFile";
		}
		
		return "";
	}
	
	protected boolean saveSettings(ICommand.DoneExecute callback, IProject project, String languageId, List<ICLanguageSettingEntry> entries) {
		
		// This check must come first: the cast below holds only when isEditAllowed is true.
		if (!isEditAllowed()) {
    		reportError(callback, "Failed to change CDT indexer settings.");
			return false;
		}

		// Updates the in-memory entries first, then serializes them for fActiveDes; both steps
		// need a prior successful getLanguageSettings.
		saveEntries(project, languageId, entries);
    	((LanguageSettingsSerializableProvider)fProvider).serializeLanguageSettings(fActiveDes);

		return true;
		
	}

	protected boolean isEditAllowed() {
		// False when fProvider is still null, because instanceof is false for null.
		return fProvider instanceof LanguageSettingsSerializableProvider;
	}
	
	/**
	 * Same test as isEditAllowed, but reports the error through the callback so commands can
	 * refuse early before building entries.
	 */
	protected boolean checkEdit(ICommand.DoneExecute callback) {

		if (!isEditAllowed()) {
    		reportError(callback, "Failed to change CDT indexer settings.");
			return false;
		}
		
		return true;
	}

	
    /**
     * Retrieve the resource description for the given resource.
     * 
     * @param project - the owning project.
     * @param configDesc - the build specification for the given project.
     * @param res - the given Eclipse resource.
     * 
     * @return the resource description for the given resource.
     * 
     */
    public ICResourceDescription getResourceDescription(
		IProject project, 
		ICConfigurationDescription configDesc,
		IResource res
    ) {
    	
		/* getResourceDescription will not necessarily create the file description or folder description when not already existing. 
		   We want to add this data to persistent project description, so create it explicitly
	*/
		IPath p = res.getProjectRelativePath();
		// If the returned description is for a different path, one is created for this exact path,
		// using the returned one as its base. That only happens for folders and files; for other
		// resources the returned description is kept. A CoreException during creation yields null.
		ICResourceDescription resourceDescription = configDesc.getResourceDescription(p, false);
		if (!p.equals(resourceDescription.getPath()))
		{
			try {
				if (res instanceof IFolder)
				{
					resourceDescription = configDesc.createFolderDescription(p, (ICFolderDescription) resourceDescription);
				}
				else if (res instanceof IFile)
				{
					resourceDescription = configDesc.createFileDescription(p, resourceDescription);
				}
			} catch (CoreException e) {
				return null;
			}
		}
		
		return resourceDescription;
	}
}
