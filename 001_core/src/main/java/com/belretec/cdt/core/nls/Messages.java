/*
 * Holds the core commands' user-visible message strings; NLS fills each public static field from
 * the bundle entry of the same name when the class loads.
 */
package com.belretec.cdt.core.nls;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.belretec.cdt.core.nls.messages"; //$NON-NLS-1$

	public static String AbstractCDTCommand_error_projectNotSpecified;
	public static String AbstractCDTCommand_msg_waitForIndexer;
	public static String ExportCDTIndexCommand_error_invalidProjectName;
	public static String ExportCDTIndexCommand_error_noCDTProject;
	public static String ExportCDTIndexCommand_error_projectDoesNotExist;
	public static String ExportCDTIndexCommand_error_projectNotOpen;
	public static String ProblemRemovingFile;

	static {
		// Must run before any field is read, so it sits in the static initializer.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
