// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core.commands;

import java.util.ArrayList;
import java.util.List;

/** The words after a separator such as {@code --}. */
public class CmdVarargParameter {
	final String fSeparator;
	final String fArgName;
	final String fDescription;
	final List<String> fValues = new ArrayList<>();

	CmdVarargParameter(String separator, String argName, String description) {
		fSeparator = separator;
		fArgName = argName;
		fDescription = description;
	}

	public List<String> getValues() {
		return fValues;
	}
}
