// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui;

/** A book of C/C++ API help. */
public interface ICHelpBook {
	int HELP_TYPE_C = 1;

	String getTitle();

	int getCHelpType();
}
