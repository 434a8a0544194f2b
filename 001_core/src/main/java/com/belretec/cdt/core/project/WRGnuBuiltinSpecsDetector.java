package com.belretec.cdt.core.project;

import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuiltinSpecsDetector;

/**
 * Built-in include paths and macros of a GNU compiler, read from the output of its inspection
 * command (gcc -v -dD -P -E).
 */
public class WRGnuBuiltinSpecsDetector extends AbstractBuiltinSpecsDetector {
	@Override
	protected List<ICLanguageSettingEntry> parseOutput(List<String> lines) {
		WRGnuConsoleParser parser = new WRGnuConsoleParser(null, null, null, null);
		for (String line : lines) {
			parser.processLine(line);
		}
		return parser.getEntries();
	}
}
