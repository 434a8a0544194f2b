// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui;

/**
 * A prototype read from text such as "int printf(const char *fmt, ...)": the name is the word
 * before the first parenthesis; a text without one is the name alone.
 */
public class FunctionPrototypeSummary implements IFunctionSummary.IFunctionPrototypeSummary {
	private final String fReturnType;
	private final String fName;
	private final String fArguments;

	public FunctionPrototypeSummary(String prototype) {
		String text = prototype.trim();
		int open = text.indexOf('(');
		String head = open >= 0 ? text.substring(0, open).trim() : text;
		int blank = Math.max(head.lastIndexOf(' '), head.lastIndexOf('*'));
		fName = head.substring(blank + 1);
		fReturnType = head.substring(0, blank + 1).trim();
		fArguments = open >= 0 ? text.substring(open + 1, text.lastIndexOf(')') > open ? text.lastIndexOf(')') : text.length()).trim() : ""; //$NON-NLS-1$
	}

	public String getName() {
		return fName;
	}

	public String getPrototypeString(boolean nameFirst) {
		String call = fName + "(" + fArguments + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		if (fReturnType.isEmpty()) {
			return call;
		}
		return nameFirst ? call + " " + fReturnType : fReturnType + " " + call; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
