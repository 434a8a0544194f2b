package com.belretec.cdt.core.project;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Parses what a GNU compiler prints for "-v -dD -P -E": the directories of its two search lists and
 * the #define lines.
 */
public class WRGnuConsoleParser extends WRAbstractConsoleParserUtils {
	private static final int NONE = 0;
	private static final int QUOTE_INCLUDES = 1;
	private static final int INCLUDES = 2;

	private int fState = NONE;

	public WRGnuConsoleParser(IProject project, IResource resource, List<String> includePaths, Map<String, String> macros) {
		super(project, resource, includePaths, macros);
	}

	@Override
	public boolean processLine(String line) {
		String text = line.trim();
		if (text.startsWith("#include \"...\" search starts here")) { //$NON-NLS-1$
			fState = QUOTE_INCLUDES;
		} else if (text.startsWith("#include <...> search starts here")) { //$NON-NLS-1$
			fState = INCLUDES;
		} else if (text.startsWith("End of search list")) { //$NON-NLS-1$
			fState = NONE;
		} else if (text.startsWith("#define ")) { //$NON-NLS-1$
			return addDefine(text.substring(8));
		} else if (fState != NONE && line.startsWith(" ")) { //$NON-NLS-1$
			String path = text.endsWith("(framework directory)") ? text.substring(0, text.length() - 21).trim() : text; //$NON-NLS-1$
			if (fState == QUOTE_INCLUDES) {
				addQuoteIncludePath(path);
			} else {
				addIncludePath(path);
			}
		} else {
			return false;
		}
		return true;
	}
}
