/*
 * Holds the UI's user-visible strings as public static String fields, which the Eclipse NLS class
 * fills in when this class is first initialized. The static initializer passes the bundle name and
 * this class to NLS.initializeMessages. That call reads the matching properties file, picks the
 * variant for the current locale, and assigns each value to the field whose name equals its key.
 * Callers just read a field such as Messages.SAAddPathDialog_title, and no setup call is needed
 * first.
 */
package com.belretec.cdt.ui.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalization strings.
 *
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties file in dotted form. NLS resolves it to
	 * com/belretec/cdt/ui/nls/Messages.properties plus locale-suffixed variants. Because the name
	 * is a literal string, moving this class does not move the file it points to.
	 */
	private static final String BUNDLE_NAME = "com.belretec.cdt.ui.nls.Messages"; //$NON-NLS-1$

	// category names

	public static String WRRebuildIndexDialog_title;

	/**
	 * Every field here must stay public, static and non-final, because NLS assigns the fields by
	 * reflection. A field that has no key in the properties file is given a placeholder text
	 * saying the message is missing, rather than being left null.
	 */
	public static String WRRebuildIndexDialog_label;

	public static String WRRebuildIndexDialog_rememberMyDecision;

	public static String SAAbstractPropertyTabWithTable_rootNode_private_label;

	public static String SAAbstractPropertyTabWithTable_rootNode_teamShared_label;

	public static String SAAbstractPropertyTabWithTable_rootNode_build_label;

	public static String SAAbstractPropertyTabWithTable_rootNode_compilerBuiltin_label;

	// include paths tab

	public static String SAIncludePathsTab_Tab_label;

	public static String SAIncludePathsTab_Table_column_1_label;

	public static String SAIncludePathsTab_Table_column_2_label;

	public static String SAIncludePathsTab_addPath_button_label;

	public static String SAIncludePathsTab_up_button_label;

	public static String SAIncludePathsTab_down_button_label;

	// add/edit/browse path dialog

	public static String SAAddPathDialog_title;

	public static String SAAddPathDialog_message;

	public static String SAAddPathDialog_quoteInclude_message;

	public static String SAAddPathDialog_includePath_label;

	public static String SAAddPathDialog_SelectDirectory;

	public static String SAEditPathDialog_title;

	public static String SAEditPathDialog_message;

	// add/edit/browse file dialog

	public static String SAAddFileDialog_title;

	public static String SAAddFileDialog_message;

	public static String SAAddFileDialog_file_label;

	public static String SAAddFileDialog_macroDefinitionsOnly_message;

	public static String SAEditFileDialog_title;

	public static String SAEditFileDialog_message;

	// add from command dialog

	public static String SAAddFromCommandDialog_command_label;

	public static String SAAddFromCommandDialog_preview_label;

	public static String SAAddFromCommandDialog_extract_button;

	public static String SAAddFromCommandDialog_title;

	public static String SAAddFromCommandDialog_paths_message;

	public static String SAAddFromCommandDialog_defines_message;

	// defines tab

	public static String SADefinesTab_Tab_label;

	public static String SADefinesTab_Table_column_1_label;

	public static String SADefinesTab_Table_column_2_label;

	public static String SADefinesTab_addDefine_button_label;

	public static String SADefinesTab_addUndefine_button_label;

	public static String SADefinesTab_addFile_button_label;

	public static String SAAddDefineDialog_title;

	public static String SAEditDefineDialog_title;

	public static String SAAddOrEditDefineDialog_define_name_label;

	public static String SAAddOrEditDefineDialog_define_value_label;

	public static String SAAddUndefineDialog_title;

	public static String SAEditUndefineDialog_title;

	public static String SAAddOrEditUndefineDialog_undefine_name_label;

	// advanced tab

	public static String SAAdvancedTab_Tab_label;

	public static String SAAdvancedTab_buildSpec_group_label;

	public static String SAAdvancedTab_button_activebuildspec_label;

	public static String SAAdvancedTab_button_defaultbuildspec_label;

	public static String SAAdvancedTab_button_fixedbuildspec_label;

	public static String SAAdvancedTab_compilerInspection_group_label;

	public static String SAAdvancedTab_compilerInspection_checkbox_label;

	/**
	 * These compiler inspection command texts are loaded the same way as the labels, so changing a
	 * command means editing the properties file rather than this class.
	 */
	public static String SAAdvancedTab_compilerInspection_command_C;

	public static String SAAdvancedTab_compilerInspection_command_Cpp;

	public static String SAAdvancedTab_compilerInspection_includes_command_C;

	public static String SAAdvancedTab_compilerInspection_defines_command_C;

	public static String SAAdvancedTab_compilerInspection_includes_command_Cpp;

	public static String SAAdvancedTab_compilerInspection_defines_command_Cpp;

	public static String SAAdvancedTab_compilerInspection_commandline_button_label;

	public static String SAAdvancedTab_apply_note;


	public static String SAPreprocessorOptionsPropertyPage_Make_writable_button_label;

	public static String SAPreprocessorOptionsPropertyPage_Warning_Readonly_message;

	/**
	 * Keys are matched to fields by exact name, so renaming a field also means renaming its key in
	 * every locale variant of the properties file. Otherwise the renamed field shows the
	 * missing-message placeholder.
	 */
	public static String SAPreprocessorOptionsPropertyPage_Warning_Readonly_message_dialog;

	public static String SAExclusionFilterPage_cancel_title;

	public static String SAExclusionFilterPage_cancel_message;

	// common (non-specific) strings

	public static String common_addFromCommandButton_label;

	public static String common_removeButton_label;

	public static String common_editButton_label;

	public static String common_shareButton_label;

	public static String common_unshareButton_label;

	public static String common_substituteButton_label;

	public static String common_browseButton_label;
	
	/**
	 * This is the last field before the static initializer. That initializer runs once, when the
	 * class is initialized, and after it every field holds its localized value.
	 */
	public static String WRAPIHelpFunctionSummary_description;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
}
