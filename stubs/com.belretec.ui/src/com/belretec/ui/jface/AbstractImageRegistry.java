// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.ui.jface;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.Bundle;

/**
 * Image registry of a plug-in: subclasses list their images in initialize(), which runs once when
 * the registry is made. Local images are read from icons/<type>/<name> of the plug-in, external
 * ones from <path>/<name> (under icons/) of another bundle.
 */
public abstract class AbstractImageRegistry extends ImageRegistry {
	private final Plugin fPlugin;

	protected AbstractImageRegistry(Plugin plugin) {
		fPlugin = plugin;
		initialize();
	}

	public abstract void initialize();

	protected void localImage(String key, String type, String name) {
		put(key, descriptor(fPlugin.getBundle(), new Path("icons").append(type).append(name))); //$NON-NLS-1$
	}

	protected void externalImage(String key, String plugin, String[] path, String name) {
		IPath location = new Path("icons"); //$NON-NLS-1$
		for (String segment : path) {
			location = location.append(segment);
		}
		put(key, descriptor(Platform.getBundle(plugin), location.append(name)));
	}

	private static ImageDescriptor descriptor(Bundle bundle, IPath path) {
		if (bundle == null) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
		return ImageDescriptor.createFromURL(FileLocator.find(bundle, path, null));
	}
}
