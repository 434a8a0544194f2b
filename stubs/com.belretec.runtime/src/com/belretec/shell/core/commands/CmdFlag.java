// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core.commands;

/** An option without value: {@code -name}. */
public class CmdFlag {
	final String fName;
	final String fDescription;
	boolean fValue;

	CmdFlag(String name, String description) {
		fName = name;
		fDescription = description;
	}

	/** @return whether the flag was given */
	public boolean getValue() {
		return fValue;
	}
}
