// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedOptionValueHandler {
	int EVENT_APPLY = 4;

	boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument, int event);
}
