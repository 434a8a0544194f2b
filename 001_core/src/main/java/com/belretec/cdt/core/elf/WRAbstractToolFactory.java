package com.belretec.cdt.core.elf;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Base of the tool factories of the binary parsers, whose settings are kept per project.
 */
public abstract class WRAbstractToolFactory {

	/**
	 * Keeps the binary parser tool settings of a project in its project preferences.
	 */
	public static class WRToolFactorySettingsManager {
		public static final String BINARY_PARSER_ENABLED = "binaryParserEnabled"; //$NON-NLS-1$
		public static final String ADDR2LINE_ENABLED = "addr2lineEnabled"; //$NON-NLS-1$
		public static final String CPPFILT_ENABLED = "cppfiltEnabled"; //$NON-NLS-1$
		public static final String TOOL_PREFIX = "toolPrefix"; //$NON-NLS-1$

		public static void setToolArguments(IProject project, boolean binaryParserEnabled, boolean addr2lineEnabled,
				boolean cppfiltEnabled, String toolPrefix) {
			IEclipsePreferences node = new ProjectScope(project).getNode(WRCDTCorePlugin.PLUGIN_ID);
			node.putBoolean(BINARY_PARSER_ENABLED, binaryParserEnabled);
			node.putBoolean(ADDR2LINE_ENABLED, addr2lineEnabled);
			node.putBoolean(CPPFILT_ENABLED, cppfiltEnabled);
			if (toolPrefix != null) {
				node.put(TOOL_PREFIX, toolPrefix);
			} else {
				node.remove(TOOL_PREFIX);
			}
			try {
				node.flush();
			} catch (BackingStoreException e) {
				WRCDTCorePlugin.getDefault().logError(e.getMessage(), e);
			}
		}
	}
}
