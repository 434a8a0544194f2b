/*
 * Supplies CDT language settings entries for managed build projects from the platform's default
 * build settings. setEntries expands the substitutions in the settings string against the
 * project's active build spec. It parses the result through WRBuildInfoManager.getBuildInfo and
 * turns the include paths, include files, macros and macro files into CDT entries, normalizing
 * paths with processPath. The entries are stored per language ID only when they differ from what
 * is stored already.
 */
package com.belretec.cdt.core.project;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.resources.core.substitution.SubstitutionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsEditableProvider;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Serializable and editable through its CDT base types, so the stored entries are persisted and
 * can be changed by users.
 */
public final class WRBuildLanguageSettingsProvider extends LanguageSettingsSerializableProvider implements ILanguageSettingsEditableProvider
{
    /**
     * Sets language settings entries for the provider.
     *
     * @return <code>true</code> when entries were changed, or <code>false</code> otherwise
     */
    public boolean setEntries(ICConfigurationDescription description, IProject project, IWRBuildInterfaces.IBuildInfo buildInfo, List<String> languageIDs)
    {
        boolean updated = false;
        // Without a platform or a known platform type, the method writes nothing and returns
        // false.
        IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
        if (platform!=null)
        {
            String platformSubType = platform.getSubType();
            WRPlatformManager.WRPlatformType platformType = WRPlatformManager.getInstance().getPlatformType(platformSubType);
            if (platformType != null)
            {
                String type = WRProjectPropertyManager.getInstance().getProjectType(project);
                WRPlatformManager.WRProjectType projectType = WRPlatformManager.getInstance().getProjectType(platformSubType, type);
                List<ICLanguageSettingEntry> entries = new ArrayList<ICLanguageSettingEntry>();

                //only managed build projects provide entries.
                if (projectType != null && projectType.providesManagedBuildSettings())
                {
                    // Entries are built only for project types that provide managed build
                    // settings; for any other type the list stays empty and, below, replaces
                    // existing entries.
                    String settings = platformType.getDefaultBuildSettingsAsString(projectType.getID(), project);

                    if (settings != null && settings.length() != 0)
                    {
                        IWRBuild build = WRBuildManager.getInstance().getBuild(project);
                        if (build != null )
                        {
                            SubstitutionManager subst = new SubstitutionManager(project, true, build.getActiveBuildSpec());
                            // The settings string is expanded against the active build spec before
                            // parsing, because getBuildInfo expects a command line with every
                            // macro already resolved.
                            settings = subst.expandSubstitutions(settings);
                                    
                            if (settings.length() != 0)
                            {
                                // With a null extension the parsed result is cached under the
                                // platform name key, so projects on one platform with the same
                                // expanded settings share one result.
                                WRPreprocessorInfo info = WRBuildInfoManager.getInstance().getBuildInfo(settings, project, null);
                                if (info != null)
                                {
                                    // Entries are added in a fixed order: local include paths,
                                    // system include paths, include files, macros, then macro
                                    // files; blank paths are skipped.
                                    for (String localIncludePath: info.getLocalIncludePath())
                                    {
                                        localIncludePath = processPath(project, localIncludePath);

                                        if (localIncludePath != null)
                                        {
                                            entries.add(CDataUtil.createCIncludePathEntry(localIncludePath, 0));
                                        }
                                    }

                                    for (String includePath: info.getIncludePaths())
                                    {
                                        includePath = processPath(project, includePath);

                                        if (includePath != null)
                                        {
                                            entries.add(CDataUtil.createCIncludePathEntry(includePath, 0));
                                        }
                                    }

                                    for (String includeFile: info.getIncludeFiles())
                                    {
                                        includeFile = processPath(project, includeFile);

                                        if (includeFile != null)
                                        {
                                            entries.add(CDataUtil.createCIncludeFileEntry(includeFile, 0));
                                        }
                                    }

                                    for (String symbol: info.getDefinedSymbols().keySet())
                                    {
                                        // Macros are emitted in the map's iteration order, with
                                        // the value looked up again for each key.
                                        entries.add(CDataUtil.createCMacroEntry(symbol, info.getDefinedSymbols().get(symbol), 0));
                                    }

                                    for (String macroFile: info.getMacroFiles())
                                    {
                                        macroFile = processPath(project, macroFile);

                                        if (macroFile != null)
                                        {
                                            entries.add(CDataUtil.createCMacroFileEntry(macroFile, 0));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (languageIDs == null)
                {
                    // A null language list becomes a list holding one null ID, so entries are
                    // stored once under a null language ID.
                    languageIDs = new ArrayList<String>();
                    languageIDs.add(null);
                }
                for (String languageID: languageIDs)
                {
                    List<ICLanguageSettingEntry> previousEntries = getSettingEntries(description, project, languageID);
                    // The comparison ignores order, so [A, B] against stored [B, A] causes no
                    // write; an absent (null) stored list is always replaced, even by an empty
                    // list.
                    if ((previousEntries == null) || !previousEntries.containsAll(entries) || !entries.containsAll(previousEntries))
                    {
                        setSettingEntries(description, project, languageID, entries);
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }
    
    /**
     * Converts a path into the standard format. Absolute paths are made
     * relative to the project location.
     *
     * @param project The project for which the settings are calculated
     * @param pathString The path to convert
     *
     * @return the converted path, or <code>null</code> for a blank or empty path
     */
    protected String processPath(IProject project, String pathString)
    {
        // Example: with the project at /ws/proj, " /ws/proj/inc " becomes "inc" and /ws/lib
        // becomes "../lib"; a null, blank or empty path gives null.
        if (pathString != null && pathString.trim().length() != 0)
        {
            IPath path = new Path(pathString.trim());

            if (!path.isEmpty())
            {
                if (path.isAbsolute())
                {
                    // Only absolute paths are changed here; relative paths keep the form the Path
                    // constructor gives them.
                    path = path.makeRelativeTo(project.getLocation());
                }
                return path.toString();
            }
        }
        return null;
    }

    @Override
    public WRBuildLanguageSettingsProvider cloneShallow() throws CloneNotSupportedException {
        // The base class does the copy; the cast only narrows the return type to this class.
        return (WRBuildLanguageSettingsProvider) super.cloneShallow();
    }

    @Override
    public WRBuildLanguageSettingsProvider clone() throws CloneNotSupportedException {
        // As in cloneShallow, the base class clones and the cast narrows the type.
        return (WRBuildLanguageSettingsProvider) super.clone();
    }
}
