package com.belretec.cdt.core.project;

import com.belretec.resources.core.util.Utils;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Parses what a Diab compiler prints: the words of the preprocessor command that "-##" shows
 * (-I include paths, -D macros) and the #define lines of "-Xcpp-dump-symbols".
 */
public class WRDiabConsoleParser extends WRAbstractConsoleParserUtils {

	public WRDiabConsoleParser(IProject project, IResource resource, List<String> includePaths, Map<String, String> macros) {
		super(project, resource, includePaths, macros);
	}

	@Override
	public boolean processLine(String line) {
		String text = Utils.unquote(line.trim());
		if (text.startsWith("-I")) { //$NON-NLS-1$
			addIncludePath(Utils.unquote(text.substring(2)));
		} else if (text.startsWith("-D") && text.length() > 2) { //$NON-NLS-1$
			String[] macro = Utils.unquoteMacro(text.substring(2), '=');
			return addDefine(macro[0] + ' ' + macro[1]);
		} else if (text.startsWith("#define ")) { //$NON-NLS-1$
			return addDefine(text.substring(8));
		} else {
			return false;
		}
		return true;
	}
}
