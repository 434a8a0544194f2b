package com.belretec.cdt.core.project;

import com.belretec.resources.core.util.Utils;

import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuiltinSpecsDetector;

/**
 * Built-in include paths of a Diab compiler, read from the words of the command lines it prints
 * (dcc -## -E).
 */
public class WRDiabBuiltinIncludePathsDetector extends AbstractBuiltinSpecsDetector {
	@Override
	protected List<ICLanguageSettingEntry> parseOutput(List<String> lines) {
		WRDiabConsoleParser parser = new WRDiabConsoleParser(null, null, null, null);
		for (String line : lines) {
			for (String part : Utils.splitBuildCmd(line)) {
				if (Utils.unquote(part).startsWith("-I")) { //$NON-NLS-1$
					parser.processLine(part);
				}
			}
		}
		return parser.getEntries();
	}
}
