package com.belretec.cdt.ui.indexersetup;

import org.eclipse.swt.widgets.TabFolder;

/**
 * An abstract superclass for a specialized tab page in the property page
 */
public abstract class SAAbstractPreprocessorOptionsTab {

	/**
	 * Every method that reaches the container dereferences this field, so it must be non-null for
	 * the tab to work.
	 */
	private SAPreprocessorOptionsPropertyPage fPageContainer;

	/**
	 * Constructor of the abstract class
	 *
	 * @param container
	 *            The container containing this tab (not the SWT object, but a
	 *            settings container)
	 */
	protected SAAbstractPreprocessorOptionsTab(
			SAPreprocessorOptionsPropertyPage container) {
		super();
		// Stored without a null check; a null container only fails later, when getContainer's
		// result or the build-spec accessors are used.
		fPageContainer = container;
	}

	/**
	 * Returns the page container holding this tab
	 *
	 * @return the container instance
	 */
	protected SAPreprocessorOptionsPropertyPage getContainer() {
		return fPageContainer;
	}

	/**
	 * Creates the controls of the component.
	 *
	 * This method is called once when the property page is built for the first
	 * time.
	 *
	 * @param folder
	 *            The folder on which to add this tab.
	 */
	protected abstract void createTabContents(TabFolder folder);

	/**
	 * Gets the label of the tab that should be displayed in the property page
	 *
	 * @return The name of the tab
	 */
	protected abstract String getTabLabel();

	/**
	 * Save page settings to the project.
	 */
	protected abstract void saveInfo();

	/**
	 * Initialize all the data on this tab. This will be called before the page
	 * is actually drawn (but after it's created). Can also be called when the
	 * tab must be refreshed (typically, build selection changed, which
	 * invalidates all the data on the page).
	 */
	protected abstract void initializeData();

	/**
	 * Synchronize the preferences from the extension-specific storage
	 */
	public abstract void doSynchronize(String buildSpec);

	/**
	 * Get the current selected build spec.
	 *
	 * @return name of currently selected build spec.
	 */
	protected final String getIndexerBuildSpec() {
		// Reads through the container on every call rather than keeping a copy in the tab.
		return fPageContainer.getIndexerBuildSpec();
	}

	/**
	 * Sets the build spec
	 *
	 * @param buildSpecName
	 */
	protected final void setIndexerBuildSpec(String buildSpecName) {
		fPageContainer.setIndexerBuildSpec(buildSpecName);
	}
}
