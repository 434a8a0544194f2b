package com.belretec.cdt.core.project;

import com.belretec.core.installregistry.IWREnv;
import com.belretec.core.installregistry.IWRInstallRegistry.IWRPackage;
import com.belretec.core.installregistry.IWRInstallRegistry.IWRPlatform;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces.IBuildInfo;
import com.belretec.pb.core.api.build.IWRBuildInterfaces.IBuildMacro;
import com.belretec.pb.core.api.build.IWRBuildInterfaces.IBuildTool;
import com.belretec.pb.core.api.build.IWRBuildInterfaces.IGlobalBuildMacro;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRBuildTargetElement;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRProjectStructureManager;
import com.belretec.resources.core.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class WRBuildUtils {
	private static final int	STATE_Percent	= 1;
	private static final int	STATE_Dollar	= 2;
	private static final int	STATE_BuildMacro	= 3;

	/**
	 * Returns project-level build info for a project, the target element's build info for any
	 * other resource or target element, and null otherwise. IProject is tested before IResource
	 * because every project is also a resource.
	 */
	public static IBuildInfo getBuildInfo(IWRBuild bld,Object element) {
		if((bld != null) && (element != null)) {

			if (element instanceof IProject) {
				return bld.getBuildInfo();
			} else if (element instanceof IResource) {
				// A resource whose lookup yields only its project, with no target element, gets
				// null here, not the project's build info.
				Object buildTargetElement = WRBuildUtils.getBuildTargetElement((IResource) element);
				if (buildTargetElement instanceof IWRBuildTargetElement) {
					return bld.getBuildInfo((IWRBuildTargetElement) buildTargetElement);
				}
			} else if (element instanceof IWRBuildTargetElement) {
				return bld.getBuildInfo((IWRBuildTargetElement) element);
			}
		}
		return null;
	}

	/**
	 * Returns the first build target element for a file when one exists, otherwise the project
	 * context, which may be null. Callers must check the runtime type.
	 */
	public static Object getBuildTargetElement(IResource resource) {
		
		IProject project = WRBuildContextManager.getInstance().getProjectContext(resource);
		if(project == null && resource != null) {
			// Falls back to the context of the resource's own project when the resource itself
			// maps to none.
			project = WRBuildContextManager.getInstance().getProjectContext(resource.getProject());
		}
		
		if (project != null) {

			IWRBuild bld = WRBuildManager.getInstance().getBuild(project);
			if(resource instanceof IFile) {
				IWRBuildTargetElement[] buildTargetElements = bld.getBuildTargetElements((IFile)resource);
				if(buildTargetElements !=  null && buildTargetElements.length > 0) {
					return buildTargetElements[0]; //Only bother about one entry exported for a file.
				}
			}
		}

		return project;
	}

	/**
	 * Returns the fully expanded command line for the tool matching the given file extensions, or
	 * null when there are no build specs, no matching tool or an empty command.
	 */
	public static String getBuildCmd(IWRBuild bld,IBuildInfo buildInfo,Set<String> primaryFileExtensions,Set<String> secondaryFileExtensions, String buildSpec) {
		if (buildInfo != null) {
			// A build info with no build specs is queried with a null spec. Otherwise a null
			// argument means the default spec. The same rule is repeated in the two data methods
			// below.
			if (buildInfo.getBuildSpec().length == 0) {
				buildSpec = null;
			} else if (buildSpec == null) {
				buildSpec = buildInfo.getDefaultBuildSpec();
			}

			if (buildSpec != null) {
				String buildTools[] = buildInfo.keysBuildTool();
				IBuildTool useBuildTool = null;
				for (int iTool = 0; iTool < buildTools.length; ++iTool) {
					String buildToolName = buildTools[iTool];
					IBuildTool buildTool = buildInfo.fetchBuildTool(buildToolName);
					if (buildTool != null) {
						Set<String> relevantExtensions = getRelevantSignatures(buildTool.getSignatures(),primaryFileExtensions);
						if (!relevantExtensions.isEmpty()) {
							useBuildTool = buildTool;
							// A primary-extension match ends the search at once. A secondary match
							// is only remembered, so a later secondary match replaces it and any
							// later primary match wins over it.
							break;
						} else {
							relevantExtensions = getRelevantSignatures(buildTool.getSignatures(),secondaryFileExtensions);
							if(!relevantExtensions.isEmpty()) {
								useBuildTool = buildTool;
							}
						}
					}
				}
				if (useBuildTool != null) {
					String command = useBuildTool.fetchCommand(buildSpec);
					if (command != null && command.length() != 0) {
						// Get tool flags for command
						String toolFlags = useBuildTool.fetchToolFlags(buildSpec);

						// Get debug-mode flags
						String debugFlags = null;
						if (bld.getDebugMode()) {
							debugFlags = useBuildTool.fetchDebugFlags(buildSpec);
						} else {
							debugFlags = useBuildTool.fetchNonDebugFlags(buildSpec);
						}

						if(toolFlags == null) {
							toolFlags = "";
						}

						if(debugFlags == null) {
							debugFlags = "";
						}

						//Replace macros and action placeholders within $(CMD) and $(TOOL_FLAGS)
						return replaceBuildMacros(bld,buildInfo, command, toolFlags, debugFlags, 5 /*max embedded references*/,buildSpec);
					}
				}
			}
		}
		return null;
	}

	/*
	 * Fills up the global-macros for any buildspec
	 * and also 'gui' macros for the passed in buildspec.
	 */
	public static void getBuildDataMacros(IWRBuild bld,String buildSpec,Map<String,String> macros) {
		IBuildInfo buildInfo = bld.getBuildInfo();

		//Determine the buildSpec type (to be passed to data-API)
		if (buildInfo.getBuildSpec().length == 0) {
			buildSpec = null;
		} else if (buildSpec == null) {
			buildSpec = buildInfo.getDefaultBuildSpec();
		}


		//1. Get global macros
		String globalMacros[] = buildInfo.keysGlobalBuildMacro();
		for (int iMacro = 0; iMacro < globalMacros.length; ++iMacro) {
			String globalMacroName = globalMacros[iMacro];
			IGlobalBuildMacro globalMacro = buildInfo.fetchGlobalBuildMacro(globalMacroName);
			if (globalMacro != null) {
				macros.put(globalMacroName, globalMacro.getValue());
			}
		}

		//2. Build-spec level additional macros
		if (buildSpec != null) {
			String specMacros[] = buildInfo.keysBuildMacro();
			for (int iMacro = 0; iMacro < specMacros.length; ++iMacro) {
				String macroName = specMacros[iMacro];
				IBuildMacro macro = buildInfo.fetchBuildMacro(macroName);
				if (macro != null) {
					macros.put(macroName, macro.fetchValue(buildSpec));
				}
			}
		}
	}

	/*
	 * Extracts the includes from build-data for a project for a given build-spec,
	 * with build macros replaced.
	 */
	public static void getBuildDataIncludes(IWRBuild bld,String buildSpec,List<String> includes) {
		IBuildInfo buildInfo = bld.getBuildInfo();

		//Determine the buildSpec type (to be passed to data-API)
		if (buildInfo.getBuildSpec().length == 0) {
			buildSpec = null;
		} else if (buildSpec == null) {
			buildSpec = buildInfo.getDefaultBuildSpec();
		}

		if (buildSpec != null) {
			//Go through the Build-include data
			String inclPaths[] = buildInfo.fetchBuildInclude(buildSpec);
			for (int iIncl = 0; iIncl < inclPaths.length; ++iIncl) {
				String include = inclPaths[iIncl].trim();

				//Also strip the -I ,-iquote etc. from the path
				String option = "";
				if (include.startsWith("-I")) {
					option = "-I";
				} else if (include.startsWith("-Y")) {
					option = "-Y";
				} else if (include.startsWith("-iquote")) {
					option = "-iquote";
				} else if (include.startsWith("-isystem")) {
					option = "-isystem";
				} else if (include.startsWith("-idirafter")) {
					option = "-idirafter";
				} else if (include.startsWith("-include")) {
					option = "-include";
				} else if (include.startsWith("-imacros")) {
					option = "-imacros";
				} else if (include.startsWith("-i=")) {
					option = "-i=";
				}
				// An entry with an unlisted prefix keeps its whole text, since option stays empty.
				include = include.substring(option.length());

				//Replace macros inline
				include = replaceBuildMacros(bld, buildInfo, include, "","", 5/*max embedded references*/, buildSpec);

				// Relative paths are joined to the makefile directory only when that directory is
				// absolute; otherwise they are kept relative.
				if (include.startsWith(".")) {
					String buildDir = bld.getMakefileDir(buildSpec);
					if ((buildDir != null) && (buildDir.length() != 0)) {
						IPath buildPath = new Path(buildDir);
						if (buildPath.isAbsolute()) {
							include = buildPath.append(include).toString();
						}
					}
				}

				//Add to result
				includes.add(include);
			}
		}
	}

	// Expand libraries, returning a string of space-separated elements
	protected static String expandLibraries(String[] librariesList) {
		// Every element is followed by a space, so {"a","b"} gives "a b " and an empty array gives
		// "".
		StringBuffer expandedLibs = new StringBuffer();
		for (int iLib = 0; iLib < librariesList.length; ++iLib) {
			expandedLibs.append(librariesList[iLib]);
			expandedLibs.append(' ');
		}
		return expandedLibs.toString();
	}

	// Expand symbols, returning a string of space-separated symbols+values elements
	protected static String expandSymbols(String[] symbolsList) {
		StringBuffer expandedSyms = new StringBuffer();
		for (int iSym = 0; iSym < symbolsList.length; ++iSym) {
			expandedSyms.append(symbolsList[iSym]);
			expandedSyms.append(' ');
		}
		return expandedSyms.toString();

	}

	/**
	 * Locate build macros and action strings within a string <code>command</code>. Replace build macro "%DebugModeFlags%" with the debug
	 * flag string <code>debugFlags</code>. Drop "%Objects%" and "%Libraries%". Replace macros "%Defines%", "%Includes%". Replace build macro
	 * "%ToolFlags%" with the tool flags string <code>toolFlags</code>.
	 */
	private static String replaceBuildMacros(IWRBuild bld,IBuildInfo buildInfo, String command,String toolFlags, String debugFlags,int depth,String buildSpec) {
		IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(bld.getProject());
		//Nesting too deep !! Bail out.
		if (depth-- < 0) {
			return command;
		}

		// Pass through command looking for build macros
		StringBuffer commandBuf = new StringBuffer(command.length());

		int startPos = -1;
		int state = 0;
		String var;
		String value;
		// Characters after a pending '$' or '%' are held back, not appended, until the marker is
		// resolved or the held text is flushed.
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			switch (c) {
				case '$':
					if(startPos >= 0) {
						//Dump previous characters till the start of "$"
						commandBuf.append(command.substring(startPos,i));
					}
					startPos = i;
					state = STATE_Dollar;
					break;
				case '%':
					if (startPos >= 0 && state == STATE_Percent) {
						// Extract variable name from string
						String str = command.substring(startPos + 1, i);
						if (str.equals("Objects") || str.equals("Libraries")) {
							// Ignore this
						} else if (str.equals("DebugModeFlags")) {
							// Nested expansions pass empty tool and debug flags, so a %ToolFlags%
							// or %DebugModeFlags% inside these values expands to nothing more than
							// the flags it refers to.
							String dmf = replaceBuildMacros(bld,buildInfo,debugFlags, "","", depth,buildSpec);
							commandBuf.append(dmf);
						} else if (str.equals("ToolFlags")) {
							String tf = replaceBuildMacros(bld,buildInfo,toolFlags, "","", depth,buildSpec);
							commandBuf.append(tf);

							//Append the dump flags placeholder
							commandBuf.append(' ');
							// %DumpFlags% is emitted literally, to be replaced by whatever
							// consumes the command.
							commandBuf.append("%DumpFlags%");
						} else if (str.equals("Defines")) {
							String[] symbolsList = buildInfo.fetchDefines(buildSpec);
							String expandSymbols = expandSymbols(symbolsList);

							//Replace any macros
							String tf = replaceBuildMacros(bld,buildInfo,expandSymbols,"","", depth,buildSpec);
							commandBuf.append(tf);
						} else if (str.equals("Includes")) {
							String[] includeList = buildInfo.fetchBuildInclude(buildSpec);
							StringBuffer incl = new StringBuffer();

							for (int iInc = 0; iInc < includeList.length; ++iInc) {
								String include = includeList[iInc];
								// Empty include entries are skipped. Each kept one becomes the
								// option, then the expanded and quoted path, then a space. For
								// example, "-I./h" with an absolute makefile dir /b gives
								// "-I/b/./h ".
								if (include.length() > 0) {
									String option = "";
									if (include.startsWith("-I")) {
										option = "-I";
									} else if (include.startsWith("-Y")) {
										option = "-Y";
									} else if (include.startsWith("-iquote")) {
										option = "-iquote";
									} else if (include.startsWith("-isystem")) {
										option = "-isystem";
									} else if (include.startsWith("-idirafter")) {
										option = "-idirafter";
									} else if (include.startsWith("-include")) {
										option = "-include";
									} else if (include.startsWith("-imacros")) {
										option = "-imacros";
									} else if (include.startsWith("-i=")) {
										option = "-i=";
									}
									include = include.substring(option.length()).trim();

									//Unquote the path
									include = Utils.unquote(include);

									//Replace standard macros
									include = expandEclipseVars(include, bld.getProject(),platform, buildInfo,buildSpec,true);
									include = include.replaceAll("\\Q$(MODE_DIR)\\E", bld.getDebugMode() ? "Debug" : "NonDebug");
									include = include.replaceAll("\\Q$(DEBUG_MODE)\\E", bld.getDebugMode() ? "1" : "0");
									// $(BUILD_SPEC) uses the active build spec, not the buildSpec
									// argument. The same holds for the $(BUILD_SPEC) case in the
									// parser below.
									include = include.replaceAll("\\Q$(BUILD_SPEC)\\E", bld.getActiveBuildSpec());

									if (include.startsWith(".")) {
										String buildDir = bld.getMakefileDir(buildSpec);
										if ((buildDir != null) && (buildDir.length() != 0)) {
											IPath buildPath = new Path(buildDir);
											if (buildPath.isAbsolute()) {
												include = buildPath.append(include).toString();
											}
										}
									}

									//Quote white space
									include = Utils.quotePathIfNecessary(include);

									// Prepend option
									incl.append(option + include);
									incl.append(" ");
								}
							}
							commandBuf.append(incl.toString());
						} else if (str.startsWith("Proj-")) {
							// Syntax is %Proj-projectname%
							String project = str.substring(5);
							List<IProject> allProjects = WRProjectStructureManager.getInstance().getAllProjects();

							boolean bFoundProject = false;
							for (int iProj = 0; iProj < allProjects.size() && bFoundProject == false; ++iProj) {
								IProject prjMatch = allProjects.get(iProj);
								if (prjMatch.getName().equals(project)) {
									bFoundProject = true;
									commandBuf.append(prjMatch.getLocation().toString());
								}
							}
						}else {
							/*
							 * Looks like unidentified macros have to be returned as they are.
							 * So, dump all the intervening characters until "%".
							 */
							commandBuf.append(command.substring(startPos,i + 1)); //include the terminating character
						}

						//Got the macro name.Done with it.
						state = 0;
						startPos = -1;
						break;
					} else {
						if(startPos >= 0) {
							//Dump previous characters till the start of "%"
							commandBuf.append(command.substring(startPos,i));
						}
						startPos = i;
						state = STATE_Percent;
						break;
					}
				case '(':
				case '{':
					if(state == STATE_Dollar) {
						//Start of a build macro reference
						state = STATE_BuildMacro;
					}else {
						if(startPos >= 0) {
							/*
							 * Looks like unidentified macros have to be returned as they are.
							 * So, dump all the intervening characters until "%" or "$" or terminating ")" or "}".
							 */
							commandBuf.append(command.substring(startPos,i + 1)); //include the terminating character
						} else {
							commandBuf.append(c);
						}

						startPos = -1;
						state = 0;
					}
					break;

				case ')':
				case '}':
					//A gui-macro within $( ) is the only valid option
					if(state == STATE_BuildMacro) {
						//Got the macro text
						var = command.substring(startPos + 2,i);
						value = null;
						// Lookup order is spec build macro, then global macro, then the built-in
						// names below. A null spec value falls through to the eclipse-path
						// attempt.
						IBuildMacro macro = buildInfo.fetchBuildMacro(var);
						if (macro != null) {
							//Got the gui-macro.
							value = macro.fetchValue(buildSpec);
						}else {
							//Could be a global macro
							IGlobalBuildMacro globalMacro = buildInfo.fetchGlobalBuildMacro(var);
							if (globalMacro != null) {
								//Got the global-macro.
								value = globalMacro.getValue();
							}else {
								if("PRJ_ROOT_DIR".equals(var)) {
									value = bld.getProject().getLocation().toString();
								}else if("WS_ROOT_DIR".equals(var)) {
									value = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
								}else if("BUILD_SPEC".equals(var)) {
									value = bld.getActiveBuildSpec();
								}else if("MODE_DIR".equals(var)) {
									value = bld.getDebugMode() ? "Debug" : "NonDebug";
								}else if("DEBUG_MODE".equals(var)) {
									value = bld.getDebugMode() ? "1": "0";
								}
							}
						}

						if (value == null) {
							/*
							 * Looks like unidentified macros have to be returned as they are.
							 * So, dump all the intervening characters until the terminating character ")" or "}".
							 */
							//Check if it is a eclipse variable reference
							value = WindUtils.expandPath(platform, command.substring(startPos,i + 1));
							if(value != null) {
								commandBuf.append(value);
							}else {
								// An unresolved reference is emitted without its brackets:
								// "$(FOO)" becomes "$FOO".
								commandBuf.append('$');
								commandBuf.append(var);
							}
						}else {
							//Got a valid macro !!! But, unexpanded from data entry. Simply re-get it
							if(value.indexOf('$') >= 0) {
								// Values that still contain '$' are expanded again with the
								// reduced depth.
								value = replaceBuildMacros(bld,buildInfo,value,"","", depth,buildSpec);
							}
							commandBuf.append(value);
						}
					}else {
						if(startPos >= 0) {
							//Dump all the intervening characters including the terminating character
							commandBuf.append(command.substring(startPos,i + 1));
						} else {
							commandBuf.append(c);
						}
					}

					startPos  = -1;
					state = 0;
					break;

				default:
					if(startPos < 0) {
						/*
						 * Nothing interesting encountered. Simply dump and continue.
						 */
						commandBuf.append(c);
					}
					break;
			}
		}
		if (startPos >= 0) {
			//Dump the characters held back after an unresolved "$" or "%"
			commandBuf.append(command.substring(startPos));
		}

		return commandBuf.toString();
	}

	/**
	 * Signatures are ';'-separated. Each entry is reduced to the text from its last dot, so
	 * "*.c;*.cpp" yields ".c" and ".cpp". An entry with no dot, or with its only dot first, is
	 * compared whole. Extensions must therefore include the leading dot.
	 */
	private static Set<String> getRelevantSignatures(String sigs, Set<String> extensions) {
		// No set is allocated when nothing matches. The shared immutable empty set is returned, so
		// callers must not add to the result.
		Set<String> result = Collections.emptySet();
		if (sigs != null && sigs.length() > 0) {
			int i = 0;
			int j;
			do {
				j = sigs.indexOf(';', i);
				String possibleFile = j == -1 ? sigs.substring(i) : sigs.substring(i, j);
				int dotPos = possibleFile.lastIndexOf('.');
				if (dotPos > 0) {
					possibleFile = possibleFile.substring(dotPos);
				}
				if (extensions.contains(possibleFile)) {
					if (result.isEmpty()) {
						result = new HashSet<String>();
					}
					result.add(possibleFile);
				}
				i = j + 1;
			} while (j >= 0);
		}
		return result;
	}

	/**
	 * @param textI The string which has to be expanded.
	 * @param projectI The project to which the string is referring to. This is needed to expand project specific vars like "$(PRJ_ROOT_DIR)"
	 * @param wrpackage The package whose exported environment variables are used. If null, the current workbench is used.
	 * @param buildInfo The build info supplying the build macros. May be null.
	 * @param buildSpec The build spec to use for extracting non-eclipse vars. If null, only the global build macros are used.
	 * @param expandEnvVars Set to true to also expand "$VAR" environment variable references.
	 * @return The expanded string with all eclipse variable references and absolute paths expanded.
	 */
	public static String expandEclipseVars(String textI, IProject projectI, IWRPackage wrpackage, IBuildInfo buildInfo,String buildSpec,boolean expandEnvVars) {
		String text = textI;
		// Text without '$' or '%' is returned unchanged.
		if ((text.indexOf('$') >= 0) || (text.indexOf('%') >= 0)) {
			// Substitute $(...) variables, and resolve relative pathnames
			text = Utils.expandEclipseProjectPath(text, projectI);

			// Create the map of all available (and reqd.) variables for substitution
			HashMap<String, String> allVariables = new HashMap<String, String>();

			//Add the global "and" the build-spec level build-macros
			if(buildInfo != null) {
				String macros[] = buildInfo.keysGlobalBuildMacro();
				for (int i = 0; i < macros.length; ++i) {
					String var = macros[i];
					// Assumes every listed key has a macro object.
					String value = buildInfo.fetchGlobalBuildMacro(var).getValue();
					allVariables.put(var, value);
				}

				if(buildSpec != null) {
					macros = buildInfo.keysBuildMacro();
					for (int i = 0; i < macros.length; ++i) {
						String var = macros[i];
						String value = buildInfo.fetchBuildMacro(var).fetchValue(buildSpec);
						allVariables.put(var, value);
					}
				}
			}

			// Determine list of all available environment variables, including installation-specific ones
			Map<String, String> envMap = null;
			IWREnv wrenv = WRInstallRegistryFactory.getInstance().getWREnv();
			if(wrenv != null) {
				if(wrpackage != null) {
					envMap= wrenv.getExportedVars(wrpackage);
				}else {
					envMap= wrenv.getExportedVars(WRInstallRegistryFactory.getInstance().getCurrentWorkbench());
				}
				// Environment variables are put last, so they override build macros of the same
				// name.
				allVariables.putAll(envMap);
			}

			/*
			 * Keep expanding vars till all identified vars are expanded.
			 * But, do a bounded loop so that endless loops are avoided for erraneous data.
			 */
			text = expandVars(expandEnvVars, text, allVariables, envMap);

			if ((text.indexOf('$') >= 0) || (text.indexOf('%') >= 0)) {
				text = Utils.expandWorkspacePath(projectI, text);
			}
		}
		return text;
	}

	/**
	 * Replacement values have '$' escaped because replaceAll treats '$' in a replacement as a
	 * group reference.
	 */
	private static String expandVars(boolean expandEnvVars, String text, HashMap<String, String> allVariables, Map<String, String> envMap) {
		if(text.contains("$") || text.contains("%")) {
			boolean done = false;
			int iMaxLoop=3;

			// Three passes resolve values that refer to other variables up to three levels deep.
			// The bound stops self-referencing data from looping forever.
			while((text.contains("$(") || text.contains("${") || text.contains("%")) && iMaxLoop-- > 0) {
				for (Map.Entry<String, String> entry : allVariables.entrySet()) {
					String var = entry.getKey();
					String value = entry.getValue();
					value = Utils.slashify(value);
					value = value.replace("$", "\\$");
					// Keys that already contain '%' or '$' are replaced as written, for example a
					// key of the form %NAME%.
					if(var.indexOf('%') >= 0 || var.indexOf('$') >= 0) {
						//it is probably a windows env var
						text = text.replaceAll("\\Q" + var + "\\E",value);
						continue;
					}

					text = text.replaceAll("\\Q" + "${" + var + "}" + "\\E",value);
					text = text.replaceAll("\\Q" + "$(" + var + ")" + "\\E", value);
				}
			}

			if(!text.contains("$")) {
				done = true;
			}

			if(expandEnvVars) {
				// Expand environment variables (relevant to installations, too)
				if(!done && envMap != null) {
					// Bare "$NAME" references are only tried when a '$' survives the bracketed
					// passes. The loop stops as soon as no '$' or '%' remains.
					for (Map.Entry<String, String> entry : envMap.entrySet()) {
						String var = entry.getKey();
						String value = entry.getValue();
						value = Utils.slashify(value);
						value = value.replace("$", "\\$");
						text = text.replaceAll("\\Q" + "$"+var + "\\E",value);
						if(text.indexOf('$') < 0 && text.indexOf('%') < 0) {
							//we are done
							done = true;
							break;
						}
					}
				}
			}
		}

		return text;
	}
}
