// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionApplicability {
	boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option);

	boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option);
}
