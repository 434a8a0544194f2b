package com.belretec.cdt.core.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Collects the include paths, quote include paths and macros that a compiler reports about itself,
 * one line of its output at a time.
 */
public abstract class WRAbstractConsoleParserUtils {
	protected final IProject fProject;
	protected final IResource fResource;
	private final List<String> fIncludePaths = new ArrayList<String>();
	private final List<String> fQuoteIncludePaths = new ArrayList<String>();
	private final Map<String, String> fMacros = new HashMap<String, String>();

	/**
	 * @param project - the project being inspected
	 * @param resource - the resource being inspected, or null for the whole project
	 * @param includePaths - include paths found earlier, or null
	 * @param macros - macros found earlier, or null
	 */
	protected WRAbstractConsoleParserUtils(IProject project, IResource resource, List<String> includePaths, Map<String, String> macros) {
		fProject = project;
		fResource = resource;
		if (includePaths != null) {
			fIncludePaths.addAll(includePaths);
		}
		if (macros != null) {
			fMacros.putAll(macros);
		}
	}

	/**
	 * @return true if the line told something
	 */
	public abstract boolean processLine(String line);

	protected void addIncludePath(String path) {
		if (path.length() != 0 && !fIncludePaths.contains(path)) {
			fIncludePaths.add(path);
		}
	}

	protected void addQuoteIncludePath(String path) {
		if (path.length() != 0 && !fQuoteIncludePaths.contains(path)) {
			fQuoteIncludePaths.add(path);
		}
	}

	/**
	 * Takes "NAME VALUE" of a #define line; a macro without value is defined as empty.
	 */
	protected boolean addDefine(String definition) {
		String text = definition.trim();
		if (text.length() == 0) {
			return false;
		}
		int blank = text.indexOf(' ');
		String name = blank < 0 ? text : text.substring(0, blank);
		fMacros.put(name, blank < 0 ? "" : text.substring(blank + 1).trim()); //$NON-NLS-1$
		return true;
	}

	public String[] getIncludePaths() {
		return fIncludePaths.toArray(new String[fIncludePaths.size()]);
	}

	public String[] getQuoteIncludePaths() {
		return fQuoteIncludePaths.toArray(new String[fQuoteIncludePaths.size()]);
	}

	public Map<String, String> getMacros() {
		return fMacros;
	}

	/**
	 * The findings as built-in language settings entries: include paths, quote include paths
	 * (local) and macros.
	 */
	public List<ICLanguageSettingEntry> getEntries() {
		int flags = ICSettingEntry.BUILTIN | ICSettingEntry.READONLY;
		List<ICLanguageSettingEntry> entries = new ArrayList<ICLanguageSettingEntry>();
		for (String path : fIncludePaths) {
			entries.add(CDataUtil.createCIncludePathEntry(path, flags));
		}
		for (String path : fQuoteIncludePaths) {
			entries.add(CDataUtil.createCIncludePathEntry(path, flags | ICSettingEntry.LOCAL));
		}
		for (Map.Entry<String, String> macro : fMacros.entrySet()) {
			entries.add(CDataUtil.createCMacroEntry(macro.getKey(), macro.getValue(), flags));
		}
		return entries;
	}
}
