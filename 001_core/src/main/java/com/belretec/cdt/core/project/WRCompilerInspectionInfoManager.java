/*
 * Learns a compiler's built-in include paths and macros by running it through a platform
 * environment shell on a one-line scratch source file. The result is cached per platform,
 * extension key and command line. Commands come from project persistent properties, or from the
 * build command line cut down to the compiler call with %DumpFlags%, %InFile% and %OutFile% filled
 * in. The worker runs them and feeds output and object file to a Diab or GNU console parser by
 * toolchain variant. Parsed results stay cached until clearCache drops a platform.
 */
package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.cdt.core.nls.Messages;
import com.belretec.core.installregistry.IWREnvProcessFactory;
import com.belretec.core.installregistry.IWRInstallRegistry.IWRPlatform;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces.IBuildInfo;
import com.belretec.pb.core.api.build.WRBuildDefaultsManager;
import com.belretec.pb.core.api.build.WRBuildDefaultsManager.WRCompilerInspectionConfig;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.resources.core.util.Utils;
import com.belretec.runtime.jni.FileUtilities;
import com.belretec.runtime.utils.ProcessMonitor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

public class WRCompilerInspectionInfoManager extends WRAbstractInfoManager {

	/**
	 * Three levels: platform name (or "empty") to extension key (or the platform name when the
	 * extension is empty) to compiler command line to parsed info. A HashMap without locking,
	 * shared by all projects on the same platform.
	 */
	private static Map<String, Map<String, Map<String, WRPreprocessorInfo>>>	fCompilerInspectionInfoCache = new HashMap<String, Map<String, Map<String, WRPreprocessorInfo>>>();

	/**
	 * Replacements for %DumpFlags%. Diab needs two runs, one listing include paths and one dumping
	 * macros. GNU gets both from a single verbose, macro-dumping preprocess.
	 */
	public static final String	DIAB_OPTIONS_INCLUDES		= "-## -E";
	public static final String	DIAB_OPTIONS_DEFINES		= "-Xcpp-dump-symbols -E";
	public static final String	GNU_OPTIONS					= "-v -dD -P -E";

	private WRCompilerInspectionInfoManager() {}

	/**
	 * Created eagerly. The private constructor keeps this the only instance.
	 */
	private static WRCompilerInspectionInfoManager	fInstance		= new WRCompilerInspectionInfoManager();

	public static WRCompilerInspectionInfoManager getInstance() {
		return fInstance;
	}

	/**
	 * extension is the source extension asked for by the caller. The actual extension used comes
	 * from getCompilerInspectionExtension for the chosen build spec.
	 */
	public WRPreprocessorInfo getCompilerInspectionInfo(IWRBuild bld, IBuildInfo buildInfo, String extension) {
		String inspectionBuildSpec = WRPreprocessorUtils.getIndexerBuildSpecToUse(bld.getProject());
		try {
			// A build spec stored on the project overrides the indexer's choice. A CoreException
			// reading it is ignored and the indexer value kept.
			String storedInspectionBuildSpec = bld.getProject().getPersistentProperty(WRPreprocessorInfoManager.fInspectionBuildSpec);
			if (storedInspectionBuildSpec != null) {
				inspectionBuildSpec = storedInspectionBuildSpec;
			}
		} catch (CoreException e) {}
		WRPreprocessorInfo info = null;
		String[] compilerInspectionCommands = getCompilerInspectionCommands(bld, buildInfo, inspectionBuildSpec, extension);
		
		info = getCompilerInspectionInfo(bld, buildInfo, compilerInspectionCommands, getCompilerInspectionExtension(bld, buildInfo, extension, inspectionBuildSpec), inspectionBuildSpec);
		
		return info;
	}

	/**
	 * Returns cached info when available. Otherwise it runs the inspection, and only caches when a
	 * parser was chosen. A project-less build, or an unknown toolchain variant, yields the shared
	 * empty info, and a failed run is retried on the next call.
	 */
	private WRPreprocessorInfo getCompilerInspectionInfo(IWRBuild bld, IBuildInfo buildInfo, String[] compilerInspectionCommands, String extension, String inspectionBuildSpec) {
		IWRPlatform platform = null;
		String platformId = "empty";
		IProject project = bld.getProject();
		if (project != null) {
			platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			if (platform != null) {
				platformId = platform.getName();
			}
			Map<String, Map<String, WRPreprocessorInfo>> platformInfo = fCompilerInspectionInfoCache.get(platformId);
			if (platformInfo == null) {
				platformInfo = new HashMap<String, Map<String, WRPreprocessorInfo>>(10);
				fCompilerInspectionInfoCache.put(platformId, platformInfo);
			}
			// A non-empty extension replaces the platform name as second-level key. For example
			// ".cpp" gives key ".cpp", and an empty extension gives the platform name.
			String commandLineKey = platformId;
			if (extension != null && extension.length() != 0) {
				commandLineKey = extension;
			}
			Map<String, WRPreprocessorInfo> commandLineInfo = platformInfo.get(commandLineKey);
			if (commandLineInfo == null) { //if no info yet
				commandLineInfo = new HashMap<String, WRPreprocessorInfo>(10);
				platformInfo.put(commandLineKey, commandLineInfo);
			}

			//get the command line to use
			String commandLine = getCommandLineAndExtension(bld, buildInfo, extension, inspectionBuildSpec)[0];
			WRPreprocessorInfo info = commandLineInfo.get(commandLine);
			WRAbstractConsoleParserUtils parser = null;
			if (info == null) { //if no info for this command line yet
				try {
					IPath directory = WRCDTCorePlugin.getDefault().getStateLocation();
					WRDiabConsoleParser diabParser = new WRDiabConsoleParser(project,null,null, null);
					WRGnuConsoleParser gnuParser = new WRGnuConsoleParser(project,null,null, null);
					// Commands run as "sh -c <command>" through the platform's environment process
					// factory. The working directory is the plugin state location where the
					// scratch source and object live.
					String[] command = new String[3];
					command[0] = "sh";
					command[1] = "-c"; // $NON-NLS-1$
					StringBuffer output = new StringBuffer();
					IPath projectProperties = null;
					// project.properties, when present, is passed to the process factory along
					// with the platform.
					if (project.findMember("project.properties") != null) {
						projectProperties = project.findMember("project.properties").getLocation();
					}
					IWREnvProcessFactory factory = WRInstallRegistryFactory.getInstance().getWREnv().getProcessFactory();

					String includesCommand = null;
					String definesCommand = null;
					if (extension == ".cpp") { //we don't have a default language setting, so we can use == here instead of .equals()
						includesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp);
						definesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp);
					}
					else {
						includesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C);
						definesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C);
					}
					// Persistent properties win. The passed commands fill only the gaps, and
					// either may still be null after this.
					if (includesCommand == null){
						includesCommand = compilerInspectionCommands[0];
					}
					if (definesCommand == null){
						definesCommand = compilerInspectionCommands[1];
					}
					WRCompilerInspectionConfig.ToolChainVariant toolChainVariant = WRBuildDefaultsManager.getToolChainVariant(project, inspectionBuildSpec);
					if (includesCommand != null && includesCommand.length() > 0) {
						if (Platform.getOS().equals(Platform.OS_WIN32)) {
							includesCommand = Utils.slashify(includesCommand);
						}
						command[2] = includesCommand;
						// monitorProcess blocks at most five seconds and then destroys the
						// process, so output is whatever was captured by then.
						Process process = factory.exec(platform, projectProperties, command, null, directory.toFile());
						monitorProcess(process, output);

						File objectFile = getCompilerInspectionObject(extension).toFile();
						if (toolChainVariant.equals(WRCompilerInspectionConfig.ToolChainVariant.DIAB)) {
							if (output.length() != 0) {
								parser = diabParser;
								// Diab prints the include search to the console, so output is
								// split into build-command words and any word of at least two
								// characters is fed to the parser.
								List<String> parts = Utils.splitBuildCmd(output.toString());
								if (parts.size() != 0) {
									for (int i = 0; i < parts.size(); i++) {
										String part = parts.get(i);
										if (part.length() >= 2) {
											diabParser.processLine(part);
										}
									}
								}
							}
						}
						else if (toolChainVariant.equals(WRCompilerInspectionConfig.ToolChainVariant.GNU)) {
							parser = gnuParser;
							String[] lines = null;
							// For GNU, the object file written by the preprocess run is parsed
							// first, then the console output. Both are split on line feeds.
							if (objectFile.exists()) {
								lines = FileUtilities.fileToString(getCompilerInspectionObject(extension).toFile()).split("\\\n");
							}
							if (lines != null) {
								for (String line : lines) {
									gnuParser.processLine(line);
								}
							}
							if (output.length() != 0) {
								lines = output.toString().split("\\\n");
								for (String line : lines) {
									gnuParser.processLine(line);
								}
							}
						}
					}
					// The defines run happens only for Diab. GNU macros already came from the
					// includes run.
					if (definesCommand != null && definesCommand.length() > 0 && toolChainVariant.equals(WRCompilerInspectionConfig.ToolChainVariant.DIAB)) {
						if (Platform.getOS().equals(Platform.OS_WIN32)) {
							definesCommand = Utils.slashify(definesCommand);
						}
						command[2] = definesCommand;
						Process process = factory.exec(platform, projectProperties, command, null, directory.toFile());
						monitorProcess(process, output);

						File objectFile = getCompilerInspectionObject(extension).toFile();
						String[] lines = null;
						// The object file takes precedence over console output here. Console
						// output is used only when no object file exists.
						if (objectFile.exists()) {
							lines = FileUtilities.fileToString(objectFile).split("\\\n");
						} else if (output.length() != 0) {
							lines = output.toString().split("\\\n");
						}
						if (lines != null) {
							for (String line : lines) {
								diabParser.processLine(line);
							}
						}
					}
				} catch (Exception e) {
					WRCDTCorePlugin.getDefault().logError("Compiler inspection failed for " + project.getName(), e);
				}
				// Exceptions are logged above, and a parser chosen before the failure still yields
				// a cached result from what it had parsed so far.
				if (parser != null) {
					info = new WRPreprocessorInfo(parser.getIncludePaths(), parser.getQuoteIncludePaths(), parser.getMacros(), null, new String[0], new String[0]);
					commandLineInfo.put(commandLine, info);
				}
			}
			if (info != null) {
				return info;
			}
		}
		// Also returned when project is null, which leaves the cache untouched.
		return fEmptyPreprocessorInfo;
	}


	/*
	 * Returns the compiler part of the build command line, or an empty
	 * string if either command line or extension couldn't be determined.
	 */
	public String getCompilerInspectionCommandline(IWRBuild bld, IBuildInfo buildInfo, String extension, String buildSpec) {
		// Example: a build line "cd obj && dcc -Iinc %DumpFlags% -c %InFile% -o %OutFile%" becomes
		// "dcc %DumpFlags% -c %InFile% -o %OutFile% ", with a trailing space.
		String[] commandLineAndExtension = getCommandLineAndExtension(bld, buildInfo, extension, buildSpec);
		if (commandLineAndExtension[0] == null || commandLineAndExtension[1]==null){ //if couldn't get either commandLine or extension
			return "";
		}

		List<String> parts = Utils.splitBuildCmd(commandLineAndExtension[0]);
		StringBuffer compilerInpectionCommandLine = getCompilerCommandLine(parts);
		return compilerInpectionCommandLine.toString();

	}
	
	public String getCompilerInspectionExtension(IWRBuild bld, IBuildInfo buildInfo, String extension, String buildSpec) {
		String[] commandLineAndExtension = getCommandLineAndExtension(bld, buildInfo, extension, buildSpec);
		return commandLineAndExtension[1];
	}
	
	/*
	 * Returns the includes and defines inspection commands, taken from the
	 * project properties or derived from the build command line.
	 */
	public String[] getCompilerInspectionCommands(IWRBuild bld, IBuildInfo buildInfo, String buildSpec, String extension) {
		// Index 0 is the includes command, index 1 the defines command. Either may be null, for
		// instance the defines slot for GNU when no property is set.
		String [] inspectionCommands = new String[2];
		try {
			IProject project = bld.getProject();
			String includesCommand = null;
			String definesCommand = null;
			// A null extension reads the C++ properties here.
			if (extension != null && !extension.equals(".cpp")) {
				includesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C);
				definesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C);
			}
			else {
				includesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp);
				definesCommand = project.getPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp);
			}
			// Derivation runs only when no includes command is stored, so a stored includes
			// command with no stored defines leaves defines null.
			if (includesCommand == null) {
				String compilerInspectionExtension = getInstance().getCompilerInspectionExtension(bld, buildInfo, extension, buildSpec);
				String compilerInspectionCommandline = getInstance().getCompilerInspectionCommandline(bld, buildInfo, compilerInspectionExtension, buildSpec);

				// Resolving also deletes any stale object file from an earlier run, so the
				// existence checks after execution see only fresh output.
				String resolvedCommandline = getInstance().resolveCompilerInspectionCommandline(compilerInspectionCommandline, compilerInspectionExtension);
				
				WRCompilerInspectionConfig.ToolChainVariant toolChainVariant = WRBuildDefaultsManager.getToolChainVariant(project, buildSpec);
				// Example for Diab: "dcc %DumpFlags% -c /state/compilerInspection.c -o
				// /state/compilerInspection.c.o" gives an includes command with "-## -E" and a
				// defines command with "-Xcpp-dump-symbols -E". Each is then passed through
				// resolveString.
				if (toolChainVariant.equals(WRCompilerInspectionConfig.ToolChainVariant.DIAB)) {
					includesCommand = resolvedCommandline.replaceAll("%DumpFlags%", 
							DIAB_OPTIONS_INCLUDES);
					includesCommand = resolveString(includesCommand.replaceAll("%DumpFlags%", 
							DIAB_OPTIONS_INCLUDES));
					definesCommand = resolvedCommandline.replaceAll("%DumpFlags%", 
							DIAB_OPTIONS_DEFINES);
					definesCommand = resolveString(definesCommand.replaceAll("%DumpFlags%", 
							DIAB_OPTIONS_DEFINES));
				} else if (toolChainVariant.equals(WRCompilerInspectionConfig.ToolChainVariant.GNU)) {
					// An unknown toolchain variant leaves both commands null.
					includesCommand = resolvedCommandline.replaceAll("%DumpFlags%", 
							GNU_OPTIONS);
					includesCommand = resolveString(includesCommand.replaceAll("%DumpFlags%", 
							GNU_OPTIONS));
				}
			}
			
			inspectionCommands[0] = includesCommand;
			inspectionCommands[1] = definesCommand;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return inspectionCommands;
	}

	/**
	 * The scratch source is created on demand. Its object path is "<source>.o".
	 */
	public String resolveCompilerInspectionCommandline(String commandLine, String extension){
		IPath source = getCompilerInspectionSource(extension);
		IPath object = getCompilerInspectionObject(extension);
		File objectFile = object.toFile();
		if (objectFile.exists()) {
			// A failed delete is only logged as a warning. The stale file could then be parsed as
			// if freshly written.
			if ( !objectFile.delete()) {
				WRCDTCorePlugin.getDefault().logWarning(NLS.bind(Messages.ProblemRemovingFile, objectFile.getAbsoluteFile()), null);
			}
		}
		// replaceAll treats '$' in the replacement as a group reference, so any '$' in the paths
		// is escaped to be inserted literally.
		String resolvedCommandLine = commandLine.replaceAll("%InFile%", source.toString().replace("$", "\\$"));
		resolvedCommandLine = resolvedCommandLine.replaceAll("%OutFile%", object.toString().replace("$", "\\$"));
		return resolvedCommandLine;
	}
	
	/**
	 * Example: extension ".cpp" gives "<state>/compilerInspection.cpp.o". Calling this also
	 * creates the scratch source if missing.
	 */
	public IPath getCompilerInspectionObject(String sourceExtension){
		IPath source = getCompilerInspectionSource(sourceExtension);
		IPath object = new Path(source.toString() + ".o");
		return object;
	}
	
	private IPath getCompilerInspectionSource(String extension){
		IPath directory = WRCDTCorePlugin.getDefault().getStateLocation();
		IPath source =  directory.append("compilerInspection" + extension);
		// The file holds only a newline, so preprocessing it emits just the compiler's built-in
		// configuration. A write failure is printed and the path returned anyway.
		if (!source.toFile().exists()) {
			try {
				FileUtilities.stringToFile("\n", source.toString()); //$NON-NLS-1$
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return source;
	}	
	/**
	 * Extracts the single shell command that contains %DumpFlags% from a tokenized build line.
	 * Project-specific -I, -D, -U, -Y and -i* options are dropped, so only built-in settings are
	 * reported. It returns an empty buffer when no token contains %DumpFlags%.
	 */
	private StringBuffer getCompilerCommandLine(List<String> parts) {
		boolean compilerCommandlineFound = false;
		StringBuffer compilerCommandLine = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			// Before the compiler is found, a separator discards the preceding command. After it,
			// the separator ends the scan.
			if (part.equals(";") || part.equals("&&") || part.equals("||")) {
				if (compilerCommandlineFound) {
					break;
				}
				compilerCommandLine.setLength(0);
				continue;
			}
			// Only tokens starting with '-' and at least two characters long are checked as
			// options. Everything else is kept.
			if (part.length() >= 2 && part.charAt(0) == '-') {
				switch (part.charAt(1)) {
				case 'I': // include directory
				case 'D': // define
				case 'U': // undefine
					if (part.length() == 2) {
						// the argument is the next word
						i++;
					}
					continue;
				// Covers Diab -Y forms such as "-YI,dir", "-Y I,dir" and "-Y", "I,", "dir". Each
				// separate piece advances i past one more token.
				case 'Y':
					// skip -Y path options together with a separate argument
					String appendedIncludePath = part.substring(2);
					if (appendedIncludePath.length() == 0) {
						i++;
						if (i >= parts.size()) {
							break;
						}
						appendedIncludePath = parts.get(i);
					}
					if (appendedIncludePath.startsWith("L,") || appendedIncludePath.startsWith("P,")) {
						appendedIncludePath = appendedIncludePath.substring(2);
						if (appendedIncludePath.length() == 0) {
							i++;
							if (i >= parts.size()) {
								break;
							}
						}
					}
					else if (appendedIncludePath.startsWith("I,")) {
						appendedIncludePath = appendedIncludePath.substring(2);
						if (appendedIncludePath.length() == 0) {
							i++;
							if (i >= parts.size()) {
								break;
							}
						}
					}
					else if (appendedIncludePath.startsWith("+")) {
						appendedIncludePath = appendedIncludePath.substring(1);
						if (appendedIncludePath.length() == 0) {
							i++;
							if (i >= parts.size()) {
								break;
							}
						}
					}
					continue;
				}
				// The final "i" prefix already matches every earlier prefix, so any option
				// starting with "-i" is dropped. Only the exact spellings listed below also drop
				// the next word.
				if (part.substring(1).startsWith("iquote") || part.substring(1).startsWith("isystem") || part.substring(1).startsWith("idirafter") || part.substring(1).startsWith("include") ||
						part.substring(1).startsWith("imacros") || part.substring(1).startsWith("i")) {
					if (part.equals("-iquote") || part.equals("-isystem") || part.equals("-idirafter") || part.equals("-include") || part.equals("-imacros")) {
						// the argument is the next word
						i++;
					}
					continue;
				}
			}
			// A token holding %DumpFlags% marks this command as the compiler call and is kept, so
			// it can be replaced later.
			if (!compilerCommandlineFound && part.indexOf("%DumpFlags%") != -1) {
				compilerCommandlineFound = true;
			}
			compilerCommandLine.append(part);
			compilerCommandLine.append(' ');
		}
		// Without the marker, the partly built command is discarded so callers get an empty
		// string.
		if (!compilerCommandlineFound) {
			compilerCommandLine.setLength(0);
		}
		return compilerCommandLine;
	}
	/**
	 * Reads the process output into output on a helper thread. Read errors are ignored.
	 */
	private void monitorProcess(final Process process, final StringBuffer output) {
		Thread watchDog = new Thread() {
			@Override
			public void run() {
				try {
					ProcessMonitor.monitorProcess(process, null, output);
				}
				catch (IOException e) {}
			}
		};
		// Daemon, so a thread still blocked on a hung process does not keep the JVM alive.
		watchDog.setDaemon(true);
		watchDog.start();
		try {
			// Waits at most five seconds. An interrupt ends the wait early, and the process is
			// destroyed either way.
			watchDog.join(5000);
		}
		catch (InterruptedException e) {}
		process.destroy();
	}

	@Override
	public void clearCache(IProject project) {
		if (project != null) {
			IWRPlatform platform = null;
			String platformId = "empty";
			platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			if (platform != null) {
				platformId = platform.getName();
			}
			fCompilerInspectionInfoCache.remove(platformId);
		}
	}
}
