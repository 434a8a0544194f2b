// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui;

/** What the help knows of a function. */
public interface IFunctionSummary {
	interface IFunctionPrototypeSummary {
		String getName();

		String getPrototypeString(boolean nameFirst);
	}

	String getName();

	String getNamespace();

	String getDescription();

	IFunctionPrototypeSummary getPrototype();

	IRequiredInclude[] getIncludes();
}
