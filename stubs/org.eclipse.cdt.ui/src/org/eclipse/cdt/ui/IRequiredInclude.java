// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui;

/** A header that a function needs. */
public interface IRequiredInclude {
	String getIncludeName();
}
