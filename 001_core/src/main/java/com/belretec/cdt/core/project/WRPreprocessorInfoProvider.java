package com.belretec.cdt.core.project;

import org.eclipse.cdt.core.AbstractCExtension;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfoChangeListener;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.core.resources.IResource;

/**
 * The extension point IScannerInfoProvider redirects all the calls necessary to retrieve and cache
 * the preprocessor information to the singleton WRPreprocessorInfoManager that collects the
 * information from builds, user settings and compiler inspection for the preprocessor.
 */
@SuppressWarnings("deprecation")
public class WRPreprocessorInfoProvider extends AbstractCExtension implements IScannerInfoProvider {
	/**
	 * Empty constructor is needed for CDT extension point.
	 */
	public WRPreprocessorInfoProvider() {
		// CDT creates this through its extension point, which requires a public no-argument
		// constructor.
		super();
	}

	@Override
	public IScannerInfo getScannerInformation(IResource resource) {
		// Never returns null; a resource without build info gets an empty info object.
		return WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(resource);
	}

	@Override
	public void subscribe(IResource resource, IScannerInfoChangeListener listener) {
		// Subscriptions live in the singleton manager, so every provider instance shares the same
		// listener lists.
		WRPreprocessorInfoManager.getInstance().subscribe(resource, listener);
	}

	@Override
	public void unsubscribe(IResource resource, IScannerInfoChangeListener listener) {
		WRPreprocessorInfoManager.getInstance().unsubscribe(resource, listener);
	}
}
