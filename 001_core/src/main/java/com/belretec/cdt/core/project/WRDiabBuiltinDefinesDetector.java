package com.belretec.cdt.core.project;

import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuiltinSpecsDetector;

/**
 * Built-in macros of a Diab compiler, read from the #define lines it dumps
 * (dcc -Xcpp-dump-symbols -E).
 */
public class WRDiabBuiltinDefinesDetector extends AbstractBuiltinSpecsDetector {
	@Override
	protected List<ICLanguageSettingEntry> parseOutput(List<String> lines) {
		WRDiabConsoleParser parser = new WRDiabConsoleParser(null, null, null, null);
		for (String line : lines) {
			if (line.trim().startsWith("#define ")) { //$NON-NLS-1$
				parser.processLine(line);
			}
		}
		return parser.getEntries();
	}
}
