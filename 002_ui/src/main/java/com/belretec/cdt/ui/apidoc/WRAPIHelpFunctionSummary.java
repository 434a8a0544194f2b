/*
 * Builds the hover text for a function from a help context: the text after its first " - "
 * separator, the key that opens help on this OS, and the function name, filled into a localized
 * template.
 */
package com.belretec.cdt.ui.apidoc;

import com.belretec.cdt.ui.nls.Messages;

import org.eclipse.cdt.ui.FunctionPrototypeSummary;
import org.eclipse.cdt.ui.IFunctionSummary;
import org.eclipse.cdt.ui.IRequiredInclude;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.IContext;
import org.eclipse.osgi.util.NLS;

public class WRAPIHelpFunctionSummary implements IFunctionSummary
{
	private final String fName;
	private final String fText;

	public WRAPIHelpFunctionSummary(String name, IContext context)
	{
		fName = name;

		String summary = extractDesription(context.getText());

		boolean isWindows = "win32".equals(Platform.getOS());
		String key = isWindows ? "F1"
			: "Ctrl+F1";
		String template = Messages.WRAPIHelpFunctionSummary_description;

		fText = NLS.bind(template, new Object[] { summary, key, name });
	}

	private static String extractDesription(String text)
	{
		final String DASH = " - ";
		// Only a separator after position zero counts; e.g. "memcpy - copy memory" yields "copy
		// memory", while text that starts with " - " or lacks it is returned whole.
		int pos = text.indexOf(DASH);
		if (pos > 0) {
			return text.substring(pos + DASH.length());
		}
		return text;
	}

	public String getDescription()
	{
		return fText;
	}

	public IRequiredInclude[] getIncludes()
	{
		return null;
	}

	public String getName()
	{
		return fName;
	}

	public String getNamespace()
	{
		return null;
	}

	public IFunctionPrototypeSummary getPrototype()
	{
		return new FunctionPrototypeSummary(fName);
	}
}
