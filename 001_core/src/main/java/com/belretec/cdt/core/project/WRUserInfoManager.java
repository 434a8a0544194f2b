/*
 * Keeps user-defined preprocessor settings (include paths, quote include paths, macro definitions,
 * undefines, include files and macro files) per project in two stores: a private XML file in the
 * plug-in state location and a shared storage element inside the CDT project description.
 * getPrivateInfo and getSharedInfo read a store and cache the resulting WRPreprocessorInfo under
 * the project name, while savePrivateInfo and saveSharedInfo write a store back. Every map here is
 * keyed by project name, so clearCache, clearUserInfoCache and handleProjectRename keep them in
 * step when a project is cleaned up or renamed. One instance is shared through getInstance.
 */
package com.belretec.cdt.core.project;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.resources.core.substitution.SubstitutionManager;
import com.belretec.resources.core.util.Utils;
import com.belretec.runtime.jni.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WRUserInfoManager extends WRAbstractInfoManager {

	/**
	 * Identifier of the user-defined container; PATH below wraps the same string in an Eclipse
	 * Path.
	 */
	public static final String ID = "com.belretec.ide.core.build.model.WR_USERDEFINED_CONTAINER";

	public static final Path PATH = new Path(ID);
	
	/**
	 * Name of the storage element in the CDT project description that holds the shared settings;
	 * the node names below serve both as its child names and as element tag names in the private
	 * XML file.
	 */
	public static final String CONTAINER_STORAGE = "userdefinedContainer";
	public static final String INCLUDE_PATH_NODE = "includePath";
	public static final String QUOTE_INCLUDEPATH_NODE = "quoteIncludePath";
	public static final String MACRO_NODE = "macro";
	public static final String MACRO_UNDEFINE_NODE = "undefineMacro";
	public static final String MACRO_FILE_NODE = "macroFile";
	public static final String INCLUDE_FILE_NODE = "includeFile";

	public static final String NAME_ATTRIBUTE = "name";
	public static final String VALUE_ATTRIBUTE = "value";
    public static final String PATH_ATTRIBUTE = "path";
	public static final String BASEPATH_ATTRIBUTE = "basepath";
	
    /**
     * Leading part of the placeholder built in getSharedInfo when no SubstitutionManager is given,
     * so a basepath of lib becomes the segment %Proj-lib%.
     */
    public static final String PREFIX_PROJECT_VARIABLE = "%Proj-"; //$NON-NLS-1$

	/**
	 * Suffix added to the project name to name the private file in the state location, e.g.
	 * project demo maps to demo_preprocessorPrivate.
	 */
	public static final String FILE_ENDING="_preprocessorPrivate";  
	
	/**
	 * Private file location per project name, filled by savePrivateInfo and handleProjectRename;
	 * without an entry the location is derived from the name on each use.
	 */
	private final Map<String, File> fPrivateInfofiles = new HashMap<String, File>();
	/**
	 * Parsed private settings per project name, including the empty info cached when no file could
	 * be read.
	 */
	private final Map<String, WRPreprocessorInfo> fPrivateInfoCache = new HashMap<String, WRPreprocessorInfo>();
	/**
	 * Shared settings per project name, filled only after a description was read without a
	 * CoreException.
	 */
	private final Map<String, WRPreprocessorInfo> fSharedInfoCache = new HashMap<String, WRPreprocessorInfo>();

	private static final WRUserInfoManager fInstance = new WRUserInfoManager();

	public static WRUserInfoManager getInstance() {
	    return fInstance;
	}
	
	/**
	 * Both readers build their results through this factory; getPrivateInfo passes all nulls to
	 * get an empty info when nothing was read.
	 */
	public WRPreprocessorInfo createPreprocessorInfo(String[] includePaths,
			String[] quoteIncludePaths, Map<String, String> macros,
			String[] undefines, String[] includeFiles, String[] macroFiles) {
		return new WRPreprocessorInfo(includePaths, quoteIncludePaths, macros, undefines, includeFiles, macroFiles);
	}
	
	/**
	 * Returns the cached private settings or loads them from the XML file on first use. A missing
	 * file or a logged parse or IO error leaves an info built from nulls, and that is cached too,
	 * so the file is not read again until clearCache or clearUserInfoCache removes the entry.
	 */
	public WRPreprocessorInfo getPrivateInfo(IProject project) {
		WRPreprocessorInfo privateInfo = fPrivateInfoCache.get(project.getName());
		if (privateInfo == null) {
			// A location recorded by savePrivateInfo or by a rename takes precedence over the
			// name-derived one.
			File privateInfoFile = fPrivateInfofiles.get(project.getName());
			if(privateInfoFile == null)
				privateInfoFile = WRCDTCorePlugin.getDefault().getStateLocation().append(project.getName() + FILE_ENDING).toFile();
				
				if (privateInfoFile != null && privateInfoFile.exists()) {
					try {
						DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
								.newInstance();
						// the private info file never carries a DOCTYPE; refuse external entities
						docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						docBuilderFactory.setExpandEntityReferences(false);
						DocumentBuilder docBuilder;
						docBuilder = docBuilderFactory.newDocumentBuilder();
						Document doc = docBuilder.parse(privateInfoFile);
						// getElementsByTagName searches the whole document in order, so matching
						// elements are found at any depth, and each resulting array keeps file
						// order.
						String[] includePaths = read(doc
								.getElementsByTagName(INCLUDE_PATH_NODE),
								PATH_ATTRIBUTE);
						String[] localIncludePaths = read(doc
								.getElementsByTagName(QUOTE_INCLUDEPATH_NODE),
								PATH_ATTRIBUTE);
						// Macros come back as a name-to-value map, so repeated names keep the last
						// value.
						Map<String, String> defines = read(doc
								.getElementsByTagName(MACRO_NODE));
						String[] undefines = read(doc
								.getElementsByTagName(MACRO_UNDEFINE_NODE),
								NAME_ATTRIBUTE);
						String[] includeFiles = read(doc
								.getElementsByTagName(INCLUDE_FILE_NODE),
								PATH_ATTRIBUTE);
						String[] macroFiles = read(doc.getElementsByTagName(MACRO_FILE_NODE),PATH_ATTRIBUTE);
						privateInfo = WRUserInfoManager.getInstance()
								.createPreprocessorInfo(includePaths,
										localIncludePaths, defines, undefines,
										includeFiles,macroFiles);

					} catch (ParserConfigurationException e) {
						WRCDTCorePlugin.getDefault().logError(null,e);
					} catch (SAXException e) {
						WRCDTCorePlugin.getDefault().logError(null,e);
					}  catch (IOException e) {
						WRCDTCorePlugin.getDefault().logError(null,e);
					} 
				}
			if (privateInfo == null)
				privateInfo = WRUserInfoManager.getInstance()
						.createPreprocessorInfo(null, null, null, null, null,null);
			fPrivateInfoCache.put(project.getName(), privateInfo);
			
		}
		return privateInfo;
	}
	
	/**
	 * Drops both cached entries and deletes the private file, recorded in fPrivateInfofiles or
	 * derived from the project name. A null project is ignored.
	 */
	public void clearUserInfoCache(IProject project) {
		if(project!=null){
			clearCache(project);
			
			File privateInfoFile = fPrivateInfofiles.get(project.getName());
			if(privateInfoFile==null)
				privateInfoFile = WRCDTCorePlugin.getDefault().getStateLocation().append(project.getName() + FILE_ENDING).toFile();
			if(privateInfoFile!=null)
				FileUtilities.deleteFile(privateInfoFile);
			
			fPrivateInfofiles.remove(project.getName());
		}
	}

	/**
	 * Moves the private file from the old name to the new one, but only when a workspace project
	 * already carries the new name and the old file exists. After a successful rename the old
	 * cache entries are dropped and the new file is recorded, so the next getPrivateInfo for the
	 * new name parses it. If renameTo returns false, the maps are left unchanged.
	 */
	public void handleProjectRename(String oldProjectName, String newProjectName) {
		
		IProject[] projects = ResourcesPlugin.getWorkspace()
		.getRoot().getProjects();
		for (IProject project : projects) {
			if(project.getName().equals(newProjectName)){
				File oldFile = WRCDTCorePlugin.getDefault()
				.getStateLocation().append(oldProjectName + FILE_ENDING).toFile();
				
				if (oldFile != null && oldFile.exists()) {
					File newFile = WRCDTCorePlugin.getDefault().getStateLocation().append(newProjectName + FILE_ENDING).toFile();
					if(oldFile.renameTo(newFile)){
						fPrivateInfoCache.remove(oldProjectName);
						fSharedInfoCache.remove(oldProjectName);
						fPrivateInfofiles.remove(oldProjectName);
						
						fPrivateInfofiles.put(newProjectName,newFile);
					}
				}
			}
		}
	}
	
	/**
	 * Collects one attribute from each element node in list order; an element lacking the
	 * attribute contributes an empty string, which is what DOM getAttribute returns for an absent
	 * attribute. An empty list gives an empty array.
	 */
	private String[] read(NodeList nodes, String nameOrPathAttribute) {
		List<String> paths = new ArrayList<String>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node pathNode = nodes.item(i);
			if (pathNode.getNodeType() == Node.ELEMENT_NODE) {
				Element pathElement = (Element) pathNode;
				paths.add(pathElement.getAttribute(nameOrPathAttribute));
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Builds the macro map from name and value attributes; for two macro elements named X with
	 * values 1 and 2, X maps to 2.
	 */
	private Map<String, String> read(NodeList nodes) {

		Map<String, String> defines = new HashMap<String, String>();
		
		for (int i = 0; i < nodes.getLength(); i++) {
			Node pathNode = nodes.item(i);
			if (pathNode.getNodeType() == Node.ELEMENT_NODE) {
				Element defineElement = (Element) pathNode;
				defines.put(defineElement.getAttribute(NAME_ATTRIBUTE), defineElement.getAttribute(VALUE_ATTRIBUTE));
			}
		}
		return defines;
	}
	
	/**
	 * Returns the shared settings from the cache or from the userdefinedContainer storage of the
	 * read-only project description. With a SubstitutionManager, path-valued entries are expanded
	 * through it and then passed to Utils.slashify; without one, include paths gain a
	 * %Proj-basepath% prefix and file entries are kept as stored. A null project returns
	 * fEmptyPreprocessorInfo and caches nothing.
	 */
	public WRPreprocessorInfo getSharedInfo(IProject resource, SubstitutionManager substitutionManager) {
		
		WRPreprocessorInfo sharedInfo = null;
		if(resource != null){
			 sharedInfo = fSharedInfoCache.get(resource.getName());
			if(sharedInfo == null){
				List<String> includePathsList = new ArrayList<String>();
				List<String> quoteIncludePathsList = new ArrayList<String>();
				Map<String, String> macros = new HashMap<String, String>();
				List<String> undefinesList = new ArrayList<String>();
				List<String> includeFilesList = new ArrayList<String>();
				List<String> macroFilesList = new ArrayList<String>();
				boolean resourceRead = true;
				

				try {
					// Passing false asks for a read-only description; a null result gives an empty
					// info, which is still cached.
					ICProjectDescription wprd = CCorePlugin.getDefault().getProjectDescription(resource, false);
					if (wprd != null) {
						ICStorageElement wrpeContainer = wprd.getStorage(CONTAINER_STORAGE, false);
						ICStorageElement[] nodes = new ICStorageElement[0];
						if (wrpeContainer != null) {
							nodes = wrpeContainer.getChildren();
						}

						// Children are matched by name in stored order, and unrecognised names are
						// skipped.
						for (ICStorageElement subNode : nodes) {
							String path;
							String basepath;
							if (subNode.getName().equals(
									INCLUDE_PATH_NODE)) {
								if(substitutionManager != null){
									path = substitutionManager.expandSubstitutions(subNode
											.getAttribute(PATH_ATTRIBUTE));
									includePathsList.add(Utils.slashify(path));
								}
								else {
									// Example without substitution: path inc with basepath lib
									// becomes the Path %Proj-lib%/inc, converted with toOSString
									// and then Utils.slashify. An empty or missing basepath leaves
									// the stored path alone.
									path = subNode.getAttribute(PATH_ATTRIBUTE);
									IPath ipath = Path.fromPortableString(path);
									basepath = subNode.getAttribute(BASEPATH_ATTRIBUTE);
									if(basepath!=null && basepath.length()!=0) {
										ipath = new Path(PREFIX_PROJECT_VARIABLE+basepath+"%").append(ipath);
									}
									includePathsList.add(Utils.slashify(ipath.toOSString()));
								}
							} 
							else if (subNode.getName().equals(
									QUOTE_INCLUDEPATH_NODE)) {
								if(substitutionManager != null){
									path =  substitutionManager.expandSubstitutions(subNode
											.getAttribute(PATH_ATTRIBUTE));
									quoteIncludePathsList.add(Utils.slashify(path));
								}
								else {
									path = subNode.getAttribute(PATH_ATTRIBUTE);
									IPath ipath = Path.fromPortableString(path);
									basepath = subNode.getAttribute(BASEPATH_ATTRIBUTE);
									if(basepath!=null && basepath.length()!=0) {
										ipath = new Path(PREFIX_PROJECT_VARIABLE+basepath+"%").append(ipath);
									}
									quoteIncludePathsList.add(Utils.slashify(ipath.toOSString()));
								}
							} 
							else if (subNode.getName().equals(MACRO_NODE)) {
								String name = subNode.getAttribute(NAME_ATTRIBUTE);
								String value = subNode.getAttribute(VALUE_ATTRIBUTE);
								macros.put(name, value);
							} 
							else if (subNode.getName().equals(MACRO_UNDEFINE_NODE)) {
								undefinesList.add(subNode
										.getAttribute(NAME_ATTRIBUTE));
							} 
							else if (subNode.getName().equals(INCLUDE_FILE_NODE)) {
								if(substitutionManager != null){
									String value =  substitutionManager.expandSubstitutions(subNode
											.getAttribute(PATH_ATTRIBUTE));
									includeFilesList.add(Utils.slashify(value));
								}
								else {
									// Without a SubstitutionManager, include-file and macro-file
									// entries stay exactly as stored, unlike include paths.
									includeFilesList.add(subNode
											.getAttribute(PATH_ATTRIBUTE));
								}
							}
							else if (subNode.getName().equals(MACRO_FILE_NODE)) {
								if(substitutionManager != null){
									String value =  substitutionManager.expandSubstitutions(subNode
											.getAttribute(PATH_ATTRIBUTE));
									macroFilesList.add(Utils.slashify(value));
								}
								else {
									macroFilesList.add(subNode
											.getAttribute(PATH_ATTRIBUTE));
								}
							}
						}
					}
				} catch (CoreException e) {
					// What was collected so far is returned but not cached, so the next call reads
					// the description again.
					WRCDTCorePlugin.getDefault().logError(null, e);
					resourceRead = false;
				}

				String[] includePaths = includePathsList
						.toArray(new String[includePathsList.size()]);
				String[] quoteIncludePaths = quoteIncludePathsList
						.toArray(new String[quoteIncludePathsList.size()]);
				String[] undefines = undefinesList
						.toArray(new String[undefinesList.size()]);
				String[] includeFiles = includeFilesList
						.toArray(new String[includeFilesList.size()]);
				String[] macroFiles = macroFilesList
				.toArray(new String[macroFilesList.size()]);

				sharedInfo = WRUserInfoManager.getInstance()
				.createPreprocessorInfo(includePaths, quoteIncludePaths,
						macros, undefines, includeFiles,macroFiles);
				if (resourceRead)
					fSharedInfoCache.put(resource.getName(), sharedInfo);
				}
		}

		else return fEmptyPreprocessorInfo;
		
		return sharedInfo;
	}

	/**
	 * Only forgets the cached entries; the private file and its recorded location remain.
	 */
	@Override
	public void clearCache(IProject project) {
		if(project!=null){
			fPrivateInfoCache.remove(project.getName());
			fSharedInfoCache.remove(project.getName());
		}
	}

	/**
	 * Writes all six lists of privateInfo as child elements of a preprocessorPrivate root,
	 * serializes the document to the project's private file and then asks
	 * WRPreprocessorInfoManager to update the project. Empty lists produce no elements, which
	 * getPrivateInfo reads back as empty arrays. This method does not replace the
	 * fPrivateInfoCache entry, and any exception is logged and ends the save at that point.
	 */
	public void savePrivateInfo(WRPreprocessorInfo privateInfo, IProject project) {

		try {

			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element root = doc.createElement("preprocessorPrivate");
			doc.appendChild(root);

			String[] includePaths = privateInfo.getIncludePaths();
			String[] localIncludePaths = privateInfo.getLocalIncludePath();
			Map<String, String> defines = privateInfo.getDefinedSymbols();
			String[] undefines = privateInfo.getUndefinedSymbols();
			String[] includeFiles = privateInfo.getIncludeFiles();
			String[] macroFiles = privateInfo.getMacroFiles();

			// Document(Parent) -> Element(Child) ->Attribute of the element

			if (includePaths.length > 0) {
				// Element order in the file follows these blocks: include paths, quote include
				// paths, macros, undefines, include files, macro files.
				createElements(doc, root, INCLUDE_PATH_NODE,
						includePaths, PATH_ATTRIBUTE);
			}

			if (localIncludePaths.length > 0) {
				createElements(doc, root, QUOTE_INCLUDEPATH_NODE,
						localIncludePaths, PATH_ATTRIBUTE);
			}

			if (defines.size() > 0) {
				createElements(doc, root, defines);
			}

			if (undefines.length > 0) {
				createElements(doc, root, MACRO_UNDEFINE_NODE,
						undefines, NAME_ATTRIBUTE);
			}

			if (includeFiles.length > 0) {
				createElements(doc, root, INCLUDE_FILE_NODE,
						includeFiles, PATH_ATTRIBUTE);
			}
			
			if (macroFiles.length > 0) {
				createElements(doc, root, MACRO_FILE_NODE,
						macroFiles, PATH_ATTRIBUTE);
			}
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// The first save records the derived location, so later reads and deletes use the same
			// file.
			File privateInfoFile = fPrivateInfofiles.get(project.getName());
			if(privateInfoFile==null){
				privateInfoFile = WRCDTCorePlugin.getDefault()
					.getStateLocation().append(project.getName() + FILE_ENDING).toFile();
				fPrivateInfofiles.put(project.getName(), privateInfoFile);
			}
			
			StreamResult result = new StreamResult(privateInfoFile);

			transformer.transform(source, result);

			// Reached only after the file was written; any earlier exception skips this update.
			WRPreprocessorInfoManager.getInstance().updatePreprocessorInformation(project);
			
		} catch (Exception e) {
			WRCDTCorePlugin.getDefault().logError(null,e);
		}
	}

	/**
	 * One element per value with a single attribute set, e.g. two paths yield two includePath
	 * elements in array order.
	 */
	private void createElements(Document doc, Element root, String childNode, String[] data,
			String nameOrPathAttribute) {
		for (String nameOrPath : data) {
			Element child = doc.createElement(childNode);
			child.setAttribute(nameOrPathAttribute, nameOrPath);
			root.appendChild(child);
		}
	}

	/**
	 * Macro elements follow the map's iteration order, so their order in the file is not fixed.
	 */
	private void createElements(Document doc, Element root, Map<String, String> defines) {
	    for (Map.Entry<String, String> define : defines.entrySet()) {
			Element child = doc.createElement(MACRO_NODE);
			child.setAttribute(NAME_ATTRIBUTE, define.getKey());
			child.setAttribute(VALUE_ATTRIBUTE, define.getValue());
			root.appendChild(child);
		}
	}

	/**
	 * Replaces the six kinds of child entries in the writable project description with the lists
	 * from sharedInfo and stores the description through CoreModel. Other children of the
	 * container are kept. A CoreException only prints its stack trace, and the fSharedInfoCache
	 * entry is not changed here.
	 */
	public void saveSharedInfo(WRPreprocessorInfo sharedInfo, IProject project) {
		try {
			ICProjectDescription wprd = CCorePlugin.getDefault().getProjectDescription(project, true);
			if (wprd != null) {
				ICStorageElement wrpeContainer = wprd.getStorage(CONTAINER_STORAGE, true);
				if (wrpeContainer != null) {
					String[] includePaths = sharedInfo.getIncludePaths();
					String[] quoteIncludePaths = sharedInfo.getLocalIncludePath();
					Map<String, String> defines = sharedInfo.getDefinedSymbols();
					String[] undefines = sharedInfo.getUndefinedSymbols();
					String[] includeFiles = sharedInfo.getIncludeFiles();
					String[] macroFiles = sharedInfo.getMacroFiles();
					
					// Existing entries of the six kinds are removed first, so saving twice does
					// not duplicate them.
					ICStorageElement[] nodes = wrpeContainer.getChildren();
					for (ICStorageElement child : nodes) {
						if (child.getName().equals(INCLUDE_PATH_NODE)
								|| child.getName().equals(QUOTE_INCLUDEPATH_NODE)
								|| child.getName().equals(MACRO_NODE)
								|| child.getName().equals(MACRO_UNDEFINE_NODE)
								|| child.getName().equals(INCLUDE_FILE_NODE)
								|| child.getName().equals(MACRO_FILE_NODE)) {
							wrpeContainer.removeChild(child);
						}
					}
					if (includePaths.length > 0) {
						for (String includePath : includePaths) {
							ICStorageElement includePathNode = wrpeContainer.createChild(INCLUDE_PATH_NODE);
							includePathNode.setAttribute(PATH_ATTRIBUTE, includePath);
						}
					}
					if (quoteIncludePaths.length > 0) {
						for (String quoteIncludePath : quoteIncludePaths) {
							ICStorageElement quoteIncludePathNode = wrpeContainer.createChild(QUOTE_INCLUDEPATH_NODE);
							quoteIncludePathNode.setAttribute(PATH_ATTRIBUTE, quoteIncludePath);
						}
					}
					if (defines.size() > 0) {
						for (Map.Entry<String,String> sharedDefineName : defines.entrySet()) {
							ICStorageElement macroNode = wrpeContainer.createChild(MACRO_NODE);
							macroNode.setAttribute(NAME_ATTRIBUTE, sharedDefineName.getKey());
							macroNode.setAttribute(VALUE_ATTRIBUTE, sharedDefineName.getValue());
						}
					}
					if (undefines.length > 0) {
						for (String undefine : undefines) {
							ICStorageElement macroUndefineNode = wrpeContainer.createChild(MACRO_UNDEFINE_NODE);
							macroUndefineNode.setAttribute(NAME_ATTRIBUTE, undefine);
						}
					}
					if (includeFiles.length > 0) {
						for (String includeFile : includeFiles) {
							ICStorageElement includeFileNode = wrpeContainer.createChild(INCLUDE_FILE_NODE);
							includeFileNode.setAttribute(PATH_ATTRIBUTE, includeFile);
						}
					}
					if (macroFiles.length > 0) {
						for (String macroFile : macroFiles) {
							ICStorageElement macroFileNode = wrpeContainer.createChild(MACRO_FILE_NODE);
							macroFileNode.setAttribute(PATH_ATTRIBUTE, macroFile);
						}
					}
					// Nothing is persisted until this call; a null description or container skips
					// it.
					CoreModel.getDefault().setProjectDescription(project, wprd);
				}
			}
			
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
