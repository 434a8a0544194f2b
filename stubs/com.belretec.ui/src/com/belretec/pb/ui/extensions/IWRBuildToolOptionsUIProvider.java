// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.ui.extensions;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/** Supplies the option pages of a build tool's options dialog. */
public interface IWRBuildToolOptionsUIProvider {
	void setToolID(String id);

	boolean hasValidOptions();

	void setParentDialog(IWRBuildToolOptionsDialog parent);

	boolean needTree();

	boolean createContent(Composite contentPages, Tree tree);

	void updateUIFromCommandline();
}
