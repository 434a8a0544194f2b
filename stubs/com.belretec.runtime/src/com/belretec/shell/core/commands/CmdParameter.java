// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core.commands;

/** An option that takes one value: {@code -name <value>}. */
public class CmdParameter {
	final String fName;
	final String fArgName;
	final boolean fRequired;
	final String fDescription;
	String fValue;

	CmdParameter(String name, String argName, boolean required, String description) {
		fName = name;
		fArgName = argName;
		fRequired = required;
		fDescription = description;
	}

	/** @return the value given on the command line, or null */
	public String getValue() {
		return fValue;
	}
}
