// Stand-in for Eclipse CDT managed build UI (org.eclipse.cdt.managedbuilder.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A field editor for one option, made from the class a buildDefinitionsUI fieldEditor names. */
public interface ICustomBuildOptionEditor {
	boolean init(IOption option, String extraArgument, String preferenceName, Composite parent);

	Control[] getToolTipSources();
}
