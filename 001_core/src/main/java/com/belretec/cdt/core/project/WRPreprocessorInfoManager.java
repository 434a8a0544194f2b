package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildDataAdapter;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.IWRBuildTargetElement;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.project.extensions.WRPlatformManager;
import com.belretec.resources.core.substitution.SubstitutionManager;
import com.belretec.resources.core.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.parser.IScannerInfoChangeListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Singleton that computes and caches the preprocessor information of project resources, and
 * propagates the updatePreprocessorInformation() notification to the embedded managers that cache
 * their information.
 */
@SuppressWarnings("deprecation")
public class WRPreprocessorInfoManager extends WRBuildDataAdapter {
	/**
	 * Fixed empty preprocessor info that's returned when there are not managed sources.
	 */
	protected static final WRPreprocessorInfo fEmptyPreprocessorInfo = new WRPreprocessorInfo(new String[0],
			new String[0], new HashMap<String, String>(), new String[0], new String[0], new String[0]);

	//  used in WRPreprocessorUtils
	public final static String fcActiveBuildSpec = "__ActiveBuildSpec";
	/**
	 * The three "__" values are markers stored in the fcBuildSpecToUse property rather than build
	 * spec names; WRPreprocessorUtils.getIndexerBuildSpecToUse turns each marker into a real spec.
	 */
	public final static String fcDefaultBuildSpec = "__DefaultBuildSpec";
	public final static String fcFixedBuildSpec = "__FixedBuildSpec";

	/**
	 * Persistent property read only for projects with a C or C++ nature; other projects always
	 * fall back to the active build spec.
	 */
	public final static String fcBuildSpecToUseId = "buildSpecToUseForIndexer";
	public final static QualifiedName fcBuildSpecToUse = new QualifiedName("com.belretec.cdt.core",
			fcBuildSpecToUseId);

	/**
	 * Holds the spec name used when fcBuildSpecToUse is set to the fixed marker.
	 */
	public final static String fcFixedBuildSpecId = "fixedBuildSpecForIndexer";
	public final static QualifiedName fcFixedBuildSpecToUse = new QualifiedName("com.belretec.cdt.core",
			fcFixedBuildSpecId);

	// Provide the ability for inspecting the C includes of a project
	public static final String fIncludesInspectionCommandId_C = "includesInspectionCommandC";
	public static final QualifiedName fIncludesInspectionCommand_C = new QualifiedName("com.belretec.cdt.core",
			fIncludesInspectionCommandId_C);
	public static final String fIncludesInspectionCommandId_Cpp = "includesInspectionCommandCpp";
	public static final QualifiedName fIncludesInspectionCommand_Cpp = new QualifiedName("com.belretec.cdt.core",
			fIncludesInspectionCommandId_Cpp);

	// Provide the ability for inspecting the C defines of a project
	public static final String fDefinesInspectionCommandId_C = "definesInspectionCommandC";
	public static final QualifiedName fDefinesInspectionCommand_C = new QualifiedName("com.belretec.cdt.core",
			fDefinesInspectionCommandId_C);
	public static final String fDefinesInspectionCommandId_Cpp = "definesInspectionCommandCpp";
	public static final QualifiedName fDefinesInspectionCommand_Cpp = new QualifiedName("com.belretec.cdt.core",
			fDefinesInspectionCommandId_Cpp);

	// Select the build spec that will be use to extract the compilation
	// command
	public static final String fUseCommandFromIndexerBuildSpecId = "useCommandFromIndexerBuildSpec";
	public static final QualifiedName fUseCommandFromIndexerBuildSpec = new QualifiedName("com.belretec.cdt.core",
			fUseCommandFromIndexerBuildSpecId);

	// Build spec to use for doing the inspection
	public static final String fInspectionBuildSpecId = "inspectionBuildSpec";
	public static final QualifiedName fInspectionBuildSpec = new QualifiedName("com.belretec.cdt.core",
			fInspectionBuildSpecId);

	/**
	 * Keyed by project name, not IProject, so a renamed project's entry has to be moved off
	 * through handleProjectRename. Access is guarded by synchronizing on the map itself.
	 */
	private final static HashMap<String, SubstitutionManager> fSubstManagerPerProjectCache = new HashMap<>();

	/**
	 * Hash map of the preprocessor information specific for a build, per file extension. The key
	 * of the map is the "buildtarget element" for which that preprocessor information applies.
	 */
	private static final Map<Object, Map<String, WRPreprocessorInfo>> fInfoPerBuildTargetElementCache = Collections
			.synchronizedMap(new HashMap<Object, Map<String, WRPreprocessorInfo>>());

	/**
	 * Map of registered IScannerInfoChangeListener's for a project. The list of listeners is
	 * copied before a notification is generated.
	 */
	private final static Map<IProject, List<IScannerInfoChangeListener>> fListeners = new HashMap<>();
	/**
	 * Created eagerly with the class, so getInstance never returns null.
	 */
	private final static WRPreprocessorInfoManager fInstance = new WRPreprocessorInfoManager();

	/**
	 * Private constructor that cannot be use to instantiate.
	 */
	private WRPreprocessorInfoManager() {
		super();
	}

	public static WRPreprocessorInfoManager getInstance() {
		return fInstance;
	}

	/**
	 * True only when the project type is non-empty and the platform manager knows the (platform
	 * subtype, project type) pair. The subtype is passed as null when the project has no platform.
	 */
	public static boolean isPreprocessorInfoManaged(IProject project) {
		String type = WRProjectPropertyManager.getInstance().getProjectType(project);

		if (type != null && type.length() != 0 && !"".equals(type)) {
			IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
			String platformType = null;
			if (platform != null) {
				platformType = platform.getSubType();
			}

			WRPlatformManager.WRProjectType projectType = WRPlatformManager.getInstance().getProjectType(platformType,
					type);
			if (projectType != null) {
				return projectType.supportsManagedPreprocessorConfiguration();
			}
		}
		return false;
	}

	/**
	 * Make a determination as to whether the indicated project is one for which managed
	 * Preprocessor Configuration Information is of relevance. That will be true only if our
	 * project extension stipulates that we must supply that for the indicated project.
	 *
	 * @param project - the project being queried
	 * @return true if this project has managed Preprocessor Configuration Information
	 */
	public static boolean isProjectThatSupportsPreprocessorSetup(IProject project) {
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);

		if (platform != null) {
			String platformSubType = platform.getSubType();
			WRPlatformManager.WRPlatformType platformType = WRPlatformManager.getInstance()
					.getPlatformType(platformSubType);

			if (platformType != null && platformType.isProjectThatSupportsPreprocessorSetup(
					WRProjectPropertyManager.getInstance().getProjectType(project))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clear the caches used when computing the preprocessor information of the source files in a
	 * project
	 *
	 * @param project - project whose caches will be cleared
	 */
	public void clearPreprocessorInfoCaches(IProject project) {
		if (project != null) {
			SubstitutionManager substManager;
			// The entry is removed under the lock but its cache is cleared outside it, so the lock
			// is not held during clearCache.
			synchronized (fSubstManagerPerProjectCache) {
				substManager = fSubstManagerPerProjectCache.remove(project.getName());
			}

			if (substManager != null) {
				substManager.clearCache();
			}

			// Cached info is always dropped; listeners are dropped only when the project is
			// closed.
			clearBuildTargetElementCache(project);
			clearListeners(project);
		}
	}

	/**
	 * Handle the project rename cache.
	 *
	 * @param oldProjectName
	 *            name of the project before the rename.
	 * @param newProjectName
	 *            name of the project after the rename.
	 */
	public void handleProjectRename(String oldProjectName, String newProjectName) {
		SubstitutionManager substManager;

		synchronized (fSubstManagerPerProjectCache) {
			substManager = fSubstManagerPerProjectCache.remove(oldProjectName);
		}

		if (substManager != null) {
			substManager.handleProjectRename(oldProjectName, newProjectName);
		}
	}

	/**
	 * Clear the preprocessor information for all of the build target elements that belong to this
	 * project
	 *
	 * @param project - project that is being updated
	 */
	private void clearBuildTargetElementCache(IProject project) {
		if (project != null) {
			// Locking the synchronizedMap wrapper takes the same monitor its own methods use, so
			// iterating and removing here cannot interleave with lookups in
			// getPreprocessorInformation.
			synchronized (fInfoPerBuildTargetElementCache) {
				for (Iterator<Map.Entry<Object, Map<String, WRPreprocessorInfo>>> i = fInfoPerBuildTargetElementCache
						.entrySet().iterator(); i.hasNext();) {
					Map.Entry<Object, Map<String, WRPreprocessorInfo>> entry = i.next();
					Object buildTargetElement = entry.getKey();

					// Keys are either IProject or IWRBuildTargetElement; a key of any other type
					// is never removed here.
					if (buildTargetElement instanceof IProject) {
						if (project.equals(buildTargetElement)) {
							i.remove();
						}
					} else if (buildTargetElement instanceof IWRBuildTargetElement) {
						if (project.equals(((IWRBuildTargetElement) buildTargetElement).getProject())) {
							i.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Remove the listeners for the project when being closed.
	 *
	 * @param project
	 *            - project that is being updated
	 */
	private void clearListeners(IProject project) {
		// Subscribers of an open project are kept, so the notification sent after an update still
		// reaches them.
		if (project != null && !project.isOpen()) {
			synchronized (fListeners) {
				fListeners.remove(project);
			}
		}
	}

	/**
	 * Invoked on behalf of the WRPreprocessorInfoProvider (the CDT Scanner Provider Extension)
	 * from which it was asked for Scanner Info for the indicated resource.
	 *
	 * @param resource - resource for which we are asked for the Preprocessor Information
	 * @return the IScannerInfo object containing the Preprocessor setting we use for that resource
	 */
	public WRPreprocessorInfo getPreprocessorInformation(IResource resource) {
		WRPreprocessorInfo info = null;
		String extension = null;

		// Only files have an extension. "c" becomes ".c"; folders and projects keep null, which
		// HashMap accepts as a key, so their info is cached under null.
		if (resource instanceof IFile) {
			extension = resource.getFileExtension();
			if (extension != null && extension.length() != 0 && extension.indexOf('.') == -1) {
				extension = '.' + extension;
			}
		}

		// First retrieve the object inside the build information where the
		// resources are
		// stored.
		Object buildTargetElement = WRBuildUtils.getBuildTargetElement(resource);

		if (buildTargetElement != null) {
			Map<String, WRPreprocessorInfo> infoPerExtensionMap;
			WRPreprocessorInfo buildTargetElementInfo = null;

			/*
			 * Synchronize the checking the information per file extension in the cache info to
			 * know if the information is already computed. For the same properties, the
			 * preprocessor information can be different if the extension of the file changes.
			 */
			synchronized (fInfoPerBuildTargetElementCache) {
				// An empty per-extension map is stored right away so that a finished computation
				// can later check, by identity, whether this map was cleared meanwhile.
				infoPerExtensionMap = fInfoPerBuildTargetElementCache.get(buildTargetElement);

				if (infoPerExtensionMap != null) {
					buildTargetElementInfo = infoPerExtensionMap.get(extension);
				} else {
					infoPerExtensionMap = new HashMap<>();
					fInfoPerBuildTargetElementCache.put(buildTargetElement, infoPerExtensionMap);
				}
			}

			if (buildTargetElementInfo != null) { // get cached
				// information
				info = buildTargetElementInfo;
			} else { // no cached information so evaluate build targets
				IProject project = null;

				if (buildTargetElement instanceof IProject) {
					project = (IProject) buildTargetElement;
				} else if (buildTargetElement instanceof IWRBuildTargetElement) {
					project = ((IWRBuildTargetElement) buildTargetElement).getProject();
				}

				if (project != null) {
					IWRBuild bld = WRBuildManager.getInstance().getBuild(project);
					IWRBuildInterfaces.IBuildInfo buildInfo = WRBuildUtils.getBuildInfo(bld, buildTargetElement);

					if (buildInfo != null) {
						// invoke heavyweight code that returns build object specific preprocsr
						// info
						info = getFullPreprocessorInformation(bld, buildInfo, extension,
								getSubstitutionManager(project));

						if (info != null) {
							/*
							 * The information per extension map could be replaced if the cache
							 * was cleared while it was being computed. If we store the
							 * computed information in a map that was made stale while we were
							 * computing it then we will effectively be storing information
							 * computed from data that has changed since we began our work, so
							 * only store it if we have not been made stale.
							 */
							synchronized (fInfoPerBuildTargetElementCache) {
								// Identity check: a clear removes the map, and a later lookup puts
								// in a new one, so a stale map never matches.
								if (infoPerExtensionMap == fInfoPerBuildTargetElementCache
										.get(buildTargetElement)) {
									infoPerExtensionMap.put(extension, info);
								}
							}
						}
					}
				}
			}
		}

		if (info != null) {
			return info;
		}
		// Never returns null; callers get the shared empty instance instead.
		return fEmptyPreprocessorInfo;
	}

	/**
	 * Get the raw (unexpanded) build spec set up for indexing this project
	 *
	 * @param project - project whose information is being queried
	 * @return name of buildspec to use for indexing
	 */
	public static String getRawIndexerBuildSpec(IProject project){
		String usedBuildSpec = null;
		boolean cNatureNeeded = true;

		//update the boolean cNatureNeeded
		try{
			// Either nature is enough. If the check throws, the project is treated as having no
			// nature and the active marker is used.
			if(project.hasNature("org.eclipse.cdt.core.cnature")){
				cNatureNeeded = false;
			}
			if(project.hasNature("org.eclipse.cdt.core.ccnature")){
				cNatureNeeded = false;
			}
		}
		catch (CoreException e){
			//nature not tested, hence assume true
		}

		//if the project has a CDT nature, check the preference for which build spec should be used
		if(!cNatureNeeded){

			try{
				usedBuildSpec = project.getPersistentProperty(fcBuildSpecToUse);
			} catch (CoreException e){
				//log error
				WRCDTCorePlugin.getDefault().logError(e.getStatus().getMessage(), e);
			}
		}

		// The property is null when unset. Example: a project without a C nature always yields
		// "__ActiveBuildSpec".
		if (usedBuildSpec == null){ //if there is no CDT nature or preference could not be obtained
			usedBuildSpec = fcActiveBuildSpec; //will use active as default
		}

		//if we're using a fixed buildspec, take this buildspec instead of usedBuildSpec
		if(usedBuildSpec.equals(fcFixedBuildSpec)){ 
			String fixedBuildSpec = getFixedIndexerBuildSpec(project);
			if(fixedBuildSpec != null && fixedBuildSpec.length() > 0) //if build spec is really set
				usedBuildSpec = fixedBuildSpec;
		}

		return usedBuildSpec;
	}

	/**
	 * Get the raw (unexpanded) fixed build spec set up for indexing this project
	 *
	 * @param project - project whose information is being queried
	 * @return name of the fixed buildspec to use for indexing
	 */
	public static String getFixedIndexerBuildSpec(IProject project){
		
		// Starts as "" rather than null, so a project without a C nature, or one whose property
		// read throws, returns "" and skips the active-spec fallback.
		String fixedBuildSpec = "";
		boolean cNatureNeeded = true;
		
		//update the boolean cNatureNeeded
		try{
			if(project.hasNature("org.eclipse.cdt.core.cnature")){
				cNatureNeeded = false;
			}
			if(project.hasNature("org.eclipse.cdt.core.ccnature")){
				cNatureNeeded = false;
			}
		}
		catch (CoreException e){
			//nature not tested, hence assume true
		}
		
		//if the project has a CDT nature, check the preference for which build spec should be used
		if(!cNatureNeeded){
			
			try{
				fixedBuildSpec = project.getPersistentProperty(fcFixedBuildSpecToUse);
			} catch (CoreException e){
				//log error
				WRCDTCorePlugin.getDefault().logError(e.getStatus().getMessage(), e);
			}
		}

		// Reached only when the project has a C nature and the property is unset.
		if (fixedBuildSpec == null){ //if the preference is not set
			fixedBuildSpec = WRBuildManager.getInstance().getBuild(project).getActiveBuildSpec(); //will use active as default
		}
		return fixedBuildSpec;
	}

	/**
	 * Get the full preprocessor information object that's computed by evaluating all of the tool
	 * chain and include path information pertaining to the source file with the indicated
	 * extension.
	 *
	 * @param bld - IWRBuild representation of the build
	 * @param buildInfo - build information describing the configuration
	 * @param extension - file extension, possibly null for file-extension-agnostic preprocessor
	 *            info
	 * @param substitutionManager - the SubstitutionManager to use to expand preference value paths
	 */
	protected WRPreprocessorInfo getFullPreprocessorInformation(IWRBuild bld, IWRBuildInterfaces.IBuildInfo buildInfo,
			String extension, SubstitutionManager substitutionManager) {
		List<String> incList = new ArrayList<>();
		Map<String, String> defMap = new HashMap<>();
		List<String> undefsList = new ArrayList<>();
		List<String> fileList = new ArrayList<>();
		List<String> macroList = new ArrayList<>();

		List<String> pathList = new ArrayList<>();

		IProject project = bld.getProject();

		// Get private preprocessor information for the project
		WRPreprocessorInfo privatePreprocessorInfo = WRUserInfoManager.getInstance().getPrivateInfo(project);

		// Merge order sets precedence: private, shared, build, then compiler inspection. A symbol
		// keeps the first value seen, and paths keep the position of their first occurrence.
		mergeInfo(project, pathList, incList, defMap, undefsList, fileList, macroList, privatePreprocessorInfo,
				substitutionManager);

		WRPreprocessorInfo sharedPreprocessorInfo = WRUserInfoManager.getInstance().getSharedInfo(project,
				substitutionManager);
		mergeInfo(project, pathList, incList, defMap, undefsList, fileList, macroList, sharedPreprocessorInfo,
				substitutionManager);

		// Use WRBuildInfoManager manager to get the include paths used in the
		// build of this project
		// for the indicated file extension
		WRPreprocessorInfo buildPreprocessorInfo = WRBuildInfoManager.getInstance()
				.getManagedBuildInfo(bld, buildInfo, extension, WRPreprocessorUtils.getIndexerBuildSpecToUse(project));

		mergeInfo(project, pathList, incList, defMap, undefsList, fileList, macroList, buildPreprocessorInfo,
				substitutionManager);

		// Retrieve compiler inspected preprocessor information
		WRPreprocessorInfo compilerInspectionInfo = WRCompilerInspectionInfoManager.getInstance()
				.getCompilerInspectionInfo(bld, buildInfo, extension);

		mergeInfo(project, pathList, incList, defMap, undefsList, fileList, macroList, compilerInspectionInfo,
				substitutionManager);

		// Undefined symbols are not part of this test. If only undefs were collected, the shared
		// empty info is returned and they are not kept.
		if (pathList.size() == 0 && incList.size() == 0 && defMap.size() == 0 && fileList.size() == 0
				&& macroList.size() == 0) {
			return fEmptyPreprocessorInfo;
		}

		String[] pathArray = new String[pathList.size()];
		pathList.toArray(pathArray);

		String[] localIncludes = new String[incList.size()];
		incList.toArray(localIncludes);

		String[] undefined = new String[undefsList.size()];
		undefsList.toArray(undefined);

		String[] files = new String[fileList.size()];
		fileList.toArray(files);

		String[] macros = new String[macroList.size()];
		macroList.toArray(macros);

		return new WRPreprocessorInfo(pathArray, localIncludes, defMap, undefined, files, macros);
	}

	/**
	 * Merge information
	 *
	 * @param project - IProject being queried
	 * @param pathList - list maintaining the include paths
	 * @param incList - list maintaining the local include paths
	 * @param defMap - map maintaining the defined symbols
	 * @param undefsList - list maintaining the undefined symbols
	 * @param fileList - list maintaining the include files
	 * @param macroList - list maintaining the macro files
	 * @param preprocessorInfo - the Preprocessor Information to merge/apply
	 * @param substitutionManager - the SubstitutionManager to use to expand the path preference
	 *            entires
	 */
	private void mergeInfo(IProject project, List<String> pathList, List<String> incList, Map<String, String> defMap,
			List<String> undefsList, List<String> fileList, List<String> macroList,
			WRPreprocessorInfo preprocessorInfo, SubstitutionManager substitutionManager) {
		if (preprocessorInfo != null) {
			// incList holds the local include paths.
			for (String path : preprocessorInfo.getIncludePaths()) {
				path = getExpandedPath(project, path, substitutionManager, true);

				if (!pathList.contains(path)) {
					pathList.add(path);
				}
			}

			for (String path : preprocessorInfo.getLocalIncludePath()) {
				path = getExpandedPath(project, path, substitutionManager, true);

				if (!incList.contains(path)) {
					incList.add(path);
				}
			}

			// An existing key is never overwritten, so an earlier source's value wins even if a
			// later one differs.
			for (Map.Entry<String, String> def : preprocessorInfo.getDefinedSymbols().entrySet()) {
				if (!defMap.keySet().contains(def.getKey())) {
					defMap.put(def.getKey(), def.getValue());
				}
			}

			for (String undef : preprocessorInfo.getUndefinedSymbols()) {
				if (!undefsList.contains(undef)) {
					undefsList.add(undef);
				}
			}

			for (String file : preprocessorInfo.getIncludeFiles()) {
				file = getExpandedPath(project, file, substitutionManager, false);

				if (!fileList.contains(file)) {
					fileList.add(file);
				}
			}

			for (String file : preprocessorInfo.getMacroFiles()) {
				file = getExpandedPath(project, file, substitutionManager, false);

				if (!macroList.contains(file)) {
					macroList.add(file);
				}
			}
		}
	}

	/**
	 * Expand the indicated String using the parameterized SubstitutionManager, preprocess the
	 * result of that in terms of resolving relative path to the project
	 *
	 * @param project - IProject instance
	 * @param attribute - String that is to be substitution-expanded and then processed for relative
	 *            paths
	 * @param substitutionManager - the SubstitutionManager to use to expand
	 * @param isDirectory - flag indicating whether the value being processed is a directory or file
	 *            pathway
	 * @return the result of that expansion ane processing, as a String
	 */
	private String getExpandedPath(IProject project, String attribute, SubstitutionManager substitutionManager,
			boolean isDirectory) {
		// Expands substitutions first, then resolves project-relative results. An empty string
		// stays relative and skips resolution.
		String expandedString = substitutionManager.expandSubstitutions(attribute);
		IPath expandedPath = new Path(expandedString);
		expandedPath = Utils.expandProjectPath(project, expandedPath);

		if (!expandedPath.isAbsolute() && expandedString.length() > 0) {
			IPath absPath = (isDirectory) ? project.getFile(expandedPath).getLocation()
					: project.getFolder(expandedPath).getLocation();
			// getLocation can be null when the resource location is unknown; the path is then
			// appended to the project location instead.
			if (absPath != null) {
				expandedPath = absPath;
			} else {
				expandedPath = project.getLocation().append(expandedPath);
			}
		}

		return Utils.slashify(expandedPath.toOSString());
	}

	/**
	 * Handler for a change notification performed on behalf of a build info manager for the project
	 * being changed.
	 *
	 * @param project - IProject whose Build Info or Build Data is being updated
	 */
	public void updatePreprocessorInformation(IProject project) {
		if (project != null) {
			// Every cache is cleared before notifying, so listeners reading info during the
			// callback get recomputed data. The substitution manager is made again for the indexer
			// build spec then in effect.
			synchronized (fSubstManagerPerProjectCache) {
				fSubstManagerPerProjectCache.remove(project.getName());
			}
			clearBuildTargetElementCache(project);
			WRBuildInfoManager.getInstance().clearCache(project);
			WRCompilerInspectionInfoManager.getInstance().clearCache(project);
			WRPathEntryContainerManager.getInstance().updatePathEntryContainer(project);
			// Runs before notifyListeners, so a closed project's subscribers are removed and not
			// notified.
			clearListeners(project);

			// Generate a notification to have the scanner discovery reload
			// the scanner information
			notifyListeners(project);
		}
	}

	/**
	 * Listeners are grouped by the resource's build context project, falling back to the context
	 * of its enclosing project. Null arguments, or a resource with no context, are ignored. Adding
	 * the same listener twice keeps one entry.
	 */
	public void subscribe(IResource resource, IScannerInfoChangeListener listener) {

		if (resource == null || listener == null) {
			return;
		}

		IProject project = WRBuildContextManager.getInstance().getProjectContext(resource);

		if (project == null) {
			project = WRBuildContextManager.getInstance().getProjectContext(resource.getProject());
		}
		if (project == null) {
			return;
		}

		synchronized (fListeners) {
			List<IScannerInfoChangeListener> list = fListeners.get(project);

			if (list == null) {
				list = new ArrayList<>();
				fListeners.put(project, list);
			}

			if (!list.contains(listener)) {
				list.add(listener);
			}
		}
	}

	/**
	 * Resolves the project the same way as subscribe, so a listener is removed from the list it
	 * was added to.
	 */
	public void unsubscribe(IResource resource, IScannerInfoChangeListener listener) {

		if (resource == null || listener == null) {
			return;
		}

		IProject project = WRBuildContextManager.getInstance().getProjectContext(resource);

		if (project == null) {
			project = WRBuildContextManager.getInstance().getProjectContext(resource.getProject());
		}
		if (project == null) {
			return;
		}

		synchronized (fListeners) {
			List<IScannerInfoChangeListener> list = fListeners.get(project);

			if (list != null && !list.isEmpty()) {
				list.remove(listener);
			}
		}
	}

	/**
	 * Notify clients who have subscribed to receive notifications with updated scanner info.
	 *
	 * @param project - IProject for which notification pertains
	 */
	protected void notifyListeners(IProject project) {
		if (project == null) {
			return;
		}

		List<IScannerInfoChangeListener> listeners;

		synchronized (fListeners) {
			listeners = fListeners.get(project);

			if (listeners == null || listeners.size() == 0) {
				return;
			}

			// The list is copied under the lock and listeners are called outside it. A callback
			// may then subscribe or unsubscribe without disturbing this loop or blocking on the
			// lock.
			listeners = new ArrayList<>(listeners);
		}

		// A project is not a file, so this is the extension-agnostic info cached under the null
		// key.
		WRPreprocessorInfo info = getPreprocessorInformation(project);

		if (info != null) {
			IScannerInfoChangeListener[] observers = new IScannerInfoChangeListener[listeners.size()];

			listeners.toArray(observers);

			for (IScannerInfoChangeListener observer : observers) {
				// notify the listener
				observer.changeNotification(project, info);
			}
		}
	}

	/**
	 * Created lazily with the indexer build spec in effect at that moment. The entry is dropped
	 * by clearPreprocessorInfoCaches, updatePreprocessorInformation or handleProjectRename. The
	 * project must not be null.
	 */
	public static SubstitutionManager getSubstitutionManager(IProject project) {
		SubstitutionManager substitutionManager;

		synchronized (fSubstManagerPerProjectCache) {
			substitutionManager = fSubstManagerPerProjectCache.get(project.getName());
			if (substitutionManager == null) {
				substitutionManager = new SubstitutionManager(project, true,
						WRPreprocessorUtils.getIndexerBuildSpecToUse(project));
				fSubstManagerPerProjectCache.put(project.getName(), substitutionManager);
			}
		}

		return substitutionManager;
	}

	/** No-Op */
	@Override
	public void buildPropertiesChanged(IProject project) {
	}

	/**
	 * Notification that the Active Build Spec is being changed to the named build spec.
	 *
	 * @param project - project whose active build spec is being changed.
	 * @param newActiveSpec - name of build spec that is now to be current.
	 */
	@Override
	public void activeBuildSpecChanged(IProject project, String newActiveSpec) {
		// Any active spec change invalidates all cached info for the project and notifies its
		// listeners.
		updatePreprocessorInformation(project);
	}

	/**
	 * Notification that the Default Build Spec is being changed to the named build spec.
	 *
	 * @param project - project whose default build spec is being changed.
	 * @param newDefaultSpec - name of build spec that is now to be the default.
	 */
	@Override
	public void defaultBuildSpecChanged(IProject project, String newDefaultSpec) {
		// Same as an active spec change: caches cleared, listeners notified.
		updatePreprocessorInformation(project);
	}
}
