// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.ui.extensions;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** The dialog that edits a build tool's command line with the pages of an options UI provider. */
public interface IWRBuildToolOptionsDialog {
	String getCurrentCommandLine();

	Shell getShell();

	void createPageTitle(Composite parent, String title, int columns);

	/** Adds the given option words to the command line and takes the removed ones out. */
	void updateOptions(List<String> added, List<String> removed);
}
