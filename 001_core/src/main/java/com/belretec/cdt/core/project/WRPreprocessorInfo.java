/*
 * Carries one resource's scanner information for the CDT parser and for WRPathEntryContainer, and
 * managers can replace each part through a setter after construction. Arrays and the map are
 * stored and handed out as the very objects passed in, not copies. Changes a caller makes to them
 * afterwards therefore show through every holder of the instance, including the shared empty one
 * in WRAbstractInfoManager.
 */
package com.belretec.cdt.core.project;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.parser.IExtendedScannerInfo;

/**
 * The preprocessor information of a resource: include paths, quote (local) include paths, defined
 * and undefined symbols, include files and macro files. A null argument gives an empty value, so the
 * getters never return null.
 */
public class WRPreprocessorInfo implements IExtendedScannerInfo {
	private String[] fIncludePaths;
	private String[] fLocalIncludePaths;
	private Map<String, String> fDefinedSymbols;
	private String[] fUndefinedSymbols;
	private String[] fIncludeFiles;
	private String[] fMacroFiles;

	public WRPreprocessorInfo(String[] includePaths, String[] localIncludePaths, Map<String, String> definedSymbols,
			String[] undefinedSymbols, String[] includeFiles, String[] macroFiles) {
		fIncludePaths = includePaths != null ? includePaths : new String[0];
		fLocalIncludePaths = localIncludePaths != null ? localIncludePaths : new String[0];
		// Each instance built without symbols gets its own map, so no two instances share it.
		fDefinedSymbols = definedSymbols != null ? definedSymbols : new HashMap<String, String>();
		fUndefinedSymbols = undefinedSymbols != null ? undefinedSymbols : new String[0];
		fIncludeFiles = includeFiles != null ? includeFiles : new String[0];
		fMacroFiles = macroFiles != null ? macroFiles : new String[0];
	}

	public void setIncludePaths(String[] includePaths) {
		fIncludePaths = includePaths != null ? includePaths : new String[0];
	}

	public void setLocalIncludePaths(String[] localIncludePaths) {
		fLocalIncludePaths = localIncludePaths != null ? localIncludePaths : new String[0];
	}

	public void setDefines(Map<String, String> definedSymbols) {
		fDefinedSymbols = definedSymbols != null ? definedSymbols : new HashMap<String, String>();
	}

	public void setUndefines(String[] undefinedSymbols) {
		fUndefinedSymbols = undefinedSymbols != null ? undefinedSymbols : new String[0];
	}

	public void setIncludeFiles(String[] includeFiles) {
		fIncludeFiles = includeFiles != null ? includeFiles : new String[0];
	}

	public void setMacroFiles(String[] macroFiles) {
		fMacroFiles = macroFiles != null ? macroFiles : new String[0];
	}

	/**
	 * Callers get a read-only view, but changes to the map given to the constructor or to
	 * setDefines still show through it.
	 */
	@Override
	public Map<String, String> getDefinedSymbols() {
		return Collections.unmodifiableMap(fDefinedSymbols);
	}

	@Override
	public String[] getIncludePaths() {
		return fIncludePaths;
	}

	@Override
	public String[] getLocalIncludePath() {
		return fLocalIncludePaths;
	}

	/**
	 * Not part of IExtendedScannerInfo, so code that holds only that interface cannot reach the
	 * undefines.
	 */
	public String[] getUndefinedSymbols() {
		return fUndefinedSymbols;
	}

	@Override
	public String[] getIncludeFiles() {
		return fIncludeFiles;
	}

	@Override
	public String[] getMacroFiles() {
		return fMacroFiles;
	}
}
