// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui;

import org.eclipse.cdt.ui.text.ICHelpInvocationContext;

/** Help for C functions, contributed to the extension point org.eclipse.cdt.ui.CHelpProvider. */
public interface ICHelpProvider {
	void initialize();

	ICHelpBook[] getCHelpBooks();

	IFunctionSummary getFunctionInfo(ICHelpInvocationContext context, ICHelpBook[] helpBooks, String name);

	IFunctionSummary[] getMatchingFunctions(ICHelpInvocationContext context, ICHelpBook[] helpBooks, String prefix);

	ICHelpResourceDescriptor[] getHelpResources(ICHelpInvocationContext context, ICHelpBook[] helpBooks, String name);
}
