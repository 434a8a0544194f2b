// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.core;

/** A tool option: boolean, string or enumeration, with the command-line words that set it. */
public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int STRING = 1;
	int ENUMERATED = 2;

	int BROWSE_NONE = 0;
	int BROWSE_FILE = 1;
	int BROWSE_DIR = 2;

	int getValueType() throws BuildException;

	Object getValue();

	Object getDefaultValue();

	void setValue(boolean value) throws BuildException;

	void setValue(String value) throws BuildException;

	void setValue(Object value);

	String getCommand();

	String getCommandFalse();

	int getBrowseType();

	IOptionCategory getCategory();

	/** The names of the enumeration values, in order. */
	String[] getApplicableValues();

	String getEnumCommand(String id) throws BuildException;

	String getEnumName(String id) throws BuildException;

	String getEnumeratedId(String name) throws BuildException;

	String getSelectedEnum() throws BuildException;

	IOptionApplicability getApplicabilityCalculator();

	IManagedOptionValueHandler getValueHandler();

	String getValueHandlerExtraArgument();

	String getFieldEditorId();

	String getFieldEditorExtraArgument();

	IOption getSuperClass();
}
