/*
 * Turns a fully resolved build command line into preprocessor settings (system and local include
 * paths, defined macros, forced include files and macro files) and caches the result.
 * getManagedBuildInfo gets the command line and file extension for a managed build and passes them
 * to getBuildInfo. getBuildInfo looks in a static three-level cache keyed by platform name, then
 * extension or platform name, then the command line, and parses only on a miss. Parsing walks the
 * split command line switch by switch and keeps the command segment holding the %DumpFlags%
 * marker, or the last segment when no part has it. clearCache drops every cached result for one
 * project's platform.
 */
package com.belretec.cdt.core.project;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.resources.core.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * The empty result fEmptyPreprocessorInfo, getCommandLineAndExtension and the macro and path
 * helpers used below are not declared here and come from WRAbstractInfoManager.
 */
public class WRBuildInfoManager extends WRAbstractInfoManager
{
    ////////////////////////////////////////////////////////////////////////////
    // Instantiation
    ////////////////////////////////////////////////////////////////////////////
    
    private WRBuildInfoManager()
    {
    }

    /**
     * The instance is created when the class loads, and the private constructor means no other
     * instance can be made.
     */
    private static WRBuildInfoManager fInstance = new WRBuildInfoManager();
    public static WRBuildInfoManager getInstance()
    {
        return fInstance;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods:  API
    ////////////////////////////////////////////////////////////////////////////
    
    // For managed build projects.  Returns null when no command line
    // or extension could be determined.
    public WRPreprocessorInfo getManagedBuildInfo(IWRBuild bld, IWRBuildInterfaces.IBuildInfo buildInfo, String extension, String buildSpec)
    {
        WRPreprocessorInfo info = null;
        // Element 0 is the resolved command line and element 1 the source extension; both must be
        // non-null, otherwise the method returns null without touching the cache.
        String[] commandLineAndExtension = getCommandLineAndExtension(bld, buildInfo, extension, buildSpec);
        if (commandLineAndExtension[0] != null && commandLineAndExtension[1] != null)
        {
            // The build's project is passed so that its platform selects the top-level cache
            // bucket.
            info = getBuildInfo(commandLineAndExtension[0], bld.getProject(), commandLineAndExtension[1]);
        }
        return info;
    }

    // Fetches the build info from the cache or processes it
    private static Map<String, Map<String, Map<String, WRPreprocessorInfo>>> fManagedBuildInfoCache =
            new HashMap<String, Map<String, Map<String, WRPreprocessorInfo>>>();
    /**
     * Cache layout example: for a project on platform "p", extension "c" and command line "gcc
     * -Ia", the result is stored at cache["p"]["c"]["gcc -Ia"]; with a null or empty extension the
     * second key is the platform name too, giving cache["p"]["p"]["gcc -Ia"].
     */
    public WRPreprocessorInfo getBuildInfo(String resolvedCommandLine, IProject project, String extension)
    {
        boolean compilerCommandlineFound = false;

        // A null or empty command line gets the shared empty info and is neither parsed nor
        // cached.
        if (resolvedCommandLine==null || resolvedCommandLine.length()==0)
            return fEmptyPreprocessorInfo;
        
        IWRInstallRegistry.IWRPlatform platform = null;
        // A null project, or a project with no platform, shares the "empty" bucket.
        String platformId = "empty"; //$NON-NLS-1$
        if (project!=null)
        {
            platform = WRProjectPropertyManager.getInstance().getPlatform(project);
            if (platform!=null)
                platformId = platform.getName();
        }
        
        Map<String, Map<String, WRPreprocessorInfo>> managedBuildInfoCache =
            fManagedBuildInfoCache.get(platformId);

        if (managedBuildInfoCache==null)
        {
            managedBuildInfoCache = new HashMap<String, Map<String, WRPreprocessorInfo>>(10);
            fManagedBuildInfoCache.put(platformId, managedBuildInfoCache);
        }

        String commandLineKey = platformId;
        if (extension!=null && extension.length()!=0)
            commandLineKey = extension;
        Map<String, WRPreprocessorInfo> commandLineInfo = managedBuildInfoCache.get(commandLineKey);

        if (commandLineInfo==null)
        {
            commandLineInfo = new HashMap<String, WRPreprocessorInfo>(10);
            managedBuildInfoCache.put(commandLineKey, commandLineInfo);
        }

        // On a hit, the same object is returned to every caller with the same keys, so any change
        // made to it would be seen by all of them.
        WRPreprocessorInfo  info = commandLineInfo.get(resolvedCommandLine);

        if (info==null)
        {

            // These six accumulators are filled while scanning and are emptied at each separator
            // until the compiler segment has been found.
            List<String> localIncludePathList = new ArrayList<String>();
            List<String> includePathList = new ArrayList<String>();
            List<String> appendedIncludePathList = new ArrayList<String>();
            Map<String, String> macros = new HashMap<String, String>();
            List<String> includeFileList = new ArrayList<String>();
            List<String> macroFileList = new ArrayList<String>();
    
            //------------------------------------------
            // The command line is decomposed into sub-
            // strings which are parsed for compiler 
            // switches.
            //
            // The command line must have all macro 
            // resolved before it is passed into this 
            // method.
            //------------------------------------------    
            List<String> parts = Utils.splitBuildCmd(resolvedCommandLine);
            // The index i is also advanced inside the loop when a switch takes its argument from
            // the following part, so that part is not scanned again.
            for (int i=0; i<parts.size(); i++)
            {
                String part = parts.get(i);

                //----------------------------------------
                // Find the separator.  Cumulations
                // relative to sub-builds must be reset
                // to avoid messing up the include paths
                // for the tool currently being processed.
                //----------------------------------------
                if (part.equals(";") || part.equals("&&") || part.equals("||")) //$NON-NLS-1$ 
                {
                    // Iteration complete
                    if (compilerCommandlineFound)
                    {
                        // Example: "cd x && gcc -Ia %DumpFlags% ; echo -Ib" resets at "&&",
                        // records -Ia, sees the marker, and stops at ";", so -Ib is never read.
                        break;
                    }

                    // Reset the lists
                    else
                    {
                        // Nothing found before this separator belongs to the compiler call, so all
                        // accumulated settings are discarded.
                        localIncludePathList.clear();
                        includePathList.clear();
                        appendedIncludePathList.clear();
                        macros.clear();
                        includeFileList.clear();
                        macroFileList.clear();
                    }
                }

                //----------------------------------------
                // Parse the command line for switches
                //----------------------------------------
                else if (part.length() >= 2  &&  part.charAt(0) == '-')
                {
                    String  includePath;
                    String  macro;
                    String  appendedIncludePath;
                    // Letters other than D, I, U and Y leave the switch without a match and reach
                    // the long-option checks below.
                    switch (part.charAt(1))
                    {
                        // Defined symbols
                        case 'D':
                        macro = part.substring(2);                                    // First, try -Dmacro
                        if (macro.length()==0)                                        // Second, try -D macro
                        {
                            // This break leaves only the switch, not the loop; a trailing "-D"
                            // with no argument records nothing, and the loop then ends because i
                            // is past the last part.
                            if (++i>=parts.size())
                                break;
                            else
                                macro = parts.get(i);
                        }
                        // Utils.unquoteMacro splits the macro text at '=', and the macro is
                        // recorded only when that yields exactly two parts.
                        String mparts[] = Utils.unquoteMacro(macro, '=');
                        if (mparts.length==2)
                            addMacro(macros, mparts[0], mparts[1]);
                        continue;
                        
                        // System include paths 
                        case 'I':
                        includePath = part.substring(2);                                    // First, try -Iasdf
                        if (includePath.length()==0)                                        // Second, try -I asdf
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                includePath = parts.get(i);
                        }
                        // "-I-" moves every system include path seen so far in this segment to the
                        // local list and starts a new system list.
                        if (includePath.equals("-")) //$NON-NLS-1$
                        {
                            // No more system include paths
                            localIncludePathList.addAll(includePathList);
                            includePathList.clear();
                            continue;
                        }
                        else if (includePath.equals("@")) //$NON-NLS-1$
                        {
                            // -I@ is ignored.
                            continue;
                        }
                        // Each path goes through resolveString before addPathString appends it to
                        // the system include list.
                        addPathString(includePathList, resolveString(includePath));    
                        continue;

                        // Defined symbols to undefine
                        case 'U':                                                           // First, try -Umacro
                        macro = part.substring(2);                                    // Second, try -U macro
                        if (macro.length()==0)
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                macro = parts.get(i);
                        }
                        // Order matters: "-DX=1 -UX" leaves X undefined, while "-UX -DX=1" leaves
                        // it defined, because each switch acts on the map as it stands at that
                        // moment.
                        removeMacro(macros, macro.trim());
                        continue;
                        
                        case 'Y':
                        appendedIncludePath = part.substring(2);
                        if (appendedIncludePath.length()==0)
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                appendedIncludePath = parts.get(i);
                        }
                        // "-YL," and "-YP," add nothing; when the text after the comma is empty,
                        // the next part is taken as their argument and skipped.
                        if (appendedIncludePath.startsWith("L,") || //$NON-NLS-1$
                            (appendedIncludePath.startsWith("P,"))) //$NON-NLS-1$
                        {
                            //------------------------------------------
                            // -YL, and -YP, switches are ignored;
                            // only their argument is skipped.
                            //------------------------------------------
                            appendedIncludePath = appendedIncludePath.substring(2);
                            if (appendedIncludePath.length()==0)
                            {
                                if (++i>=parts.size())
                                    break;
                            }
                            continue;
                        }
                        else if (appendedIncludePath.startsWith("I,"))  //$NON-NLS-1$
                        {
                            //------------------------------------------
                            // -YI,path
                            //------------------------------------------
                            appendedIncludePath = appendedIncludePath.substring(2);
                            if (appendedIncludePath.length()==0)
                            {
                                if (++i>=parts.size())
                                    break;
                                else
                                    appendedIncludePath = parts.get(i);
                            }
                        }
                        // A leading '+' is removed, so "-YI,+/usr/inc" records "/usr/inc"; a bare
                        // "+" takes the path from the next part.
                        if (appendedIncludePath.startsWith("+"))  //$NON-NLS-1$
                        {
                            appendedIncludePath = appendedIncludePath.substring(1);
                            if (appendedIncludePath.length()==0)
                            {
                                if (++i>=parts.size())
                                    break;
                                else
                                    appendedIncludePath = parts.get(i);
                            }
                        }
                        // Any other -Y form is recorded as it stands, so "-Yfoo" adds "foo" to the
                        // appended list.
                        addPathString(appendedIncludePathList, resolveString(appendedIncludePath));
                        continue;
                    }

                    // Other include paths:  -iquote, -isystem, -idirafter
                    if (part.substring(1).startsWith("iquote")) //$NON-NLS-1$
                    {
                        // Offset 7 is the length of "-iquote", so "-iquoteinc" yields "inc"; the
                        // path goes to the local list, the same list that "-I-" fills.
                        String localIncludePath = part.substring(7);                        // Try -iquoteasdf
                        if (localIncludePath.length()==0)                                        // Try -iquote asdf
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                localIncludePath = parts.get(i);
                        }
                        addPathString(localIncludePathList, resolveString(localIncludePath));
                        continue;
                    }
                    else if (part.substring(1).startsWith("isystem")) //$NON-NLS-1$
                    {
                        // Offset 8 is the length of "-isystem"; the path joins the appended list
                        // like the -Y paths.
                        appendedIncludePath = part.substring(8);                    // Try -isystemasdf
                        if (appendedIncludePath.length()==0)                                    // Try -isystem asdf
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                appendedIncludePath = parts.get(i);
                        }
                        addPathString(appendedIncludePathList, resolveString(appendedIncludePath));
                        continue;
                    }
                    else if (part.substring(1).startsWith("idirafter")) //$NON-NLS-1$
                    {
                        // Offset 10 is the length of "-idirafter"; the path also goes to the
                        // appended list.
                        appendedIncludePath = part.substring(10);                    // Try -idirafterasdf
                        if (appendedIncludePath.length()==0)                                    // Try -idirafter asdf
                        {                                                                    
                            if (++i>=parts.size())
                                break;
                            else
                                appendedIncludePath = parts.get(i);
                        }
                        addPathString(appendedIncludePathList, resolveString(appendedIncludePath));
                        continue;
                    }
        
                    //----------------------------------------
                    // Include files and macro files
                    //----------------------------------------
                    if (part.substring(1).startsWith("include")) //$NON-NLS-1$
                    {
                        // These prefix tests run after the iquote, isystem and idirafter tests;
                        // the bare "i" test below must stay last, because it matches every option
                        // beginning with "-i".
                        String includeFile = part.substring(8);                            // Try -includeasdf
                        if (includeFile.length()==0)                                        // Try -include asdf
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                includeFile = parts.get(i);
                        }
                        addPathString(includeFileList, resolveString(includeFile));
                        continue;
                    }
                    else if (part.substring(1).startsWith("imacros")) //$NON-NLS-1$
                    {
                        String macroFile = part.substring(8);                            // Try -imacrosasdf
                        if (macroFile.length()==0)                                        // Try -imacros asdf
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                macroFile = parts.get(i);
                        }
                        addPathString(macroFileList, resolveString(macroFile));
                        continue;
                    }
                    else if (part.substring(1).startsWith("i")) //$NON-NLS-1$
                    {
                        // Any other -i option is handled here; its argument is taken from the next
                        // part when nothing follows the "-i".
                        String option = part.substring(2);
                        if (option.length()==0)
                        {
                            if (++i>=parts.size())
                                break;
                            else
                                option = parts.get(i);
                        }
                        // Only the "=" form records a forced include file, so "-i=foo.h" adds
                        // "foo.h"; other -i options are consumed without effect.
                        if (option.startsWith("="))  //$NON-NLS-1$
                        {
                            String includeFile = option.substring(1);
                            if (includeFile.length()==0)
                            {
                                if (++i>=parts.size())
                                    break;
                                else
                                    includeFile = parts.get(i);
                            }
                            addPathString(includeFileList, resolveString(includeFile));
                        }
                        continue;
                    }
                }

                //----------------------------------------
                // Find the command line start for the
                // compiler.  Once it is found, the next
                // separator ends the parsing.
                //----------------------------------------
                if (!compilerCommandlineFound  &&  part.indexOf("%DumpFlags%") != -1) //$NON-NLS-1$
                {
                    // The marker may sit anywhere inside a part, and only the first occurrence
                    // matters; from here on the next separator ends parsing instead of resetting
                    // the lists.
                    compilerCommandlineFound = true;
                }
            }

            // Local include paths
            List<String> cumulatedLocalIncludePathList = new ArrayList<String>();
            cumulatedLocalIncludePathList.addAll(localIncludePathList);
            String[] cumulatedLocalIncludePaths = new String[cumulatedLocalIncludePathList.size()];
            cumulatedLocalIncludePathList.toArray(cumulatedLocalIncludePaths);
    
            // System include paths
            List<String> cumulatedIncludePathList = new ArrayList<String>();
            cumulatedIncludePathList.addAll(includePathList);
            // The appended paths from -Y, -isystem and -idirafter are merged into the system list
            // by mergePathLists, which is also given the local list.
            mergePathLists(cumulatedIncludePathList, appendedIncludePathList, cumulatedLocalIncludePathList);
            String[] cumulatedIncludePaths = new String[cumulatedIncludePathList.size()];
            cumulatedIncludePathList.toArray(cumulatedIncludePaths);
    
            // Defined symbols
            Map<String, String> cumulatedMacros = new HashMap<String, String>();
            cumulatedMacros.putAll(macros);
    
            // Include files
            List<String> cumulatedIncludeFileList = new ArrayList<String>();
            cumulatedIncludeFileList.addAll(includeFileList);
            String[] cumulatedIncludeFiles = new String[cumulatedIncludeFileList.size()];
            cumulatedIncludeFileList.toArray(cumulatedIncludeFiles);
    
            // Macro files
            List<String> cumulatedMacroFileList = new ArrayList<String>();
            cumulatedMacroFileList.addAll(macroFileList);
            String[] cumulatedMacroFiles = new String[cumulatedMacroFileList.size()];
            cumulatedMacroFileList.toArray(cumulatedMacroFiles);
    
            // Complete
            info = new WRPreprocessorInfo(cumulatedIncludePaths,
                                          cumulatedLocalIncludePaths,
                                          cumulatedMacros,
                                          null,
                                          cumulatedIncludeFiles,
                                          cumulatedMacroFiles);
            // The key is the command line string exactly as given, so command lines that differ
            // only in spacing get separate entries.
            commandLineInfo.put(resolvedCommandLine, info);
        }
        return info;
    }
    ////////////////////////////////////////////////////////////////////////////
    // Methods:  cache
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void clearCache(IProject project)
    {
        // Clears the cached build info for the platform
        // of the given project.
        if (project != null)
        {
            IWRInstallRegistry.IWRPlatform platform = null;
            String platformId = "empty"; //$NON-NLS-1$
            platform = WRProjectPropertyManager.getInstance().getPlatform(project);
            if (platform!=null)
                platformId = platform.getName();
            // The whole bucket for the platform is removed, so cached results of every project on
            // that platform are lost; a null project clears nothing.
            fManagedBuildInfoCache.remove(platformId);
        }
    }
}
