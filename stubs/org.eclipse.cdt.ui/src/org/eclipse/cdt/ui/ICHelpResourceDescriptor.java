// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui;

import org.eclipse.help.IHelpResource;

/** The help topics one book has for a name. */
public interface ICHelpResourceDescriptor {
	ICHelpBook getCHelpBook();

	IHelpResource[] getHelpResources();
}
