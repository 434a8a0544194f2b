package com.belretec.cdt.ui.internal;

/**
 * Help context IDs.
 */
public interface IContextIDs {

	/**
	 * Each ID below is this prefix plus a local name, e.g. PROPS_defines becomes
	 * "com.belretec.cdt.ui.ctx_props_defines".
	 */
	public static final String PREFIX = "com.belretec.cdt.ui."; //$NON-NLS-1$
	public static final String PROPS_includePaths = PREFIX + "ctx_props_includePaths"; //$NON-NLS-1$
	public static final String PROPS_defines = PREFIX + "ctx_props_defines"; //$NON-NLS-1$
	public static final String PROPS_advanced = PREFIX + "ctx_props_advanced"; //$NON-NLS-1$
	public static final String DIALOG_enterMacroDefinition = PREFIX + "ctx_dialog_enterMacro"; //$NON-NLS-1$
	
}
