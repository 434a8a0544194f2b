// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui.newui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * A project property page that edits a writable copy of the project's CDT description through the
 * tabs contributed to org.eclipse.cdt.ui.cPropertyTab with this page's class as parent; OK and Apply
 * let each tab store its edits and save the description.
 */
public abstract class AbstractPage extends PropertyPage {
	private ICProjectDescription fPrjDesc;
	private ICConfigurationDescription fCfg;
	private final List<CLocationSourceTab> fTabs = new ArrayList<>();

	protected boolean isSingle() {
		return false;
	}

	protected boolean showsConfig() {
		return true;
	}

	public IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}

	private ICProjectDescription getProjectDescription() {
		if (fPrjDesc == null) {
			fPrjDesc = CoreModel.getDefault().getProjectDescription(getProject(), true);
		}
		return fPrjDesc;
	}

	/** The configurations of the writable description, or null for a project without one. */
	protected ICConfigurationDescription[] getCfgsEditable() {
		ICProjectDescription desc = getProjectDescription();
		return desc != null ? desc.getConfigurations() : null;
	}

	protected void cfgChanged(ICConfigurationDescription cfg) {
		fCfg = cfg;
		for (CLocationSourceTab tab : fTabs) {
			tab.updateData(getResDesc());
		}
	}

	/** The project folder's description in the chosen (else active) configuration. */
	public ICResourceDescription getResDesc() {
		if (fCfg == null && getProjectDescription() != null) {
			fCfg = getProjectDescription().getActiveConfiguration();
		}
		return fCfg != null ? fCfg.getRootFolderDescription() : null;
	}

	/** This stand-in page has no configuration selector to enable or disable. */
	protected void enableConfigSelection(boolean enable) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createWidgets(composite);
		return composite;
	}

	/** Makes the tabs contributed for this page. */
	public void createWidgets(Composite c) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.ui.cPropertyTab")) { //$NON-NLS-1$
			if (getClass().getName().equals(element.getAttribute("parent"))) { //$NON-NLS-1$
				try {
					CLocationSourceTab tab = (CLocationSourceTab) element.createExecutableExtension("class"); //$NON-NLS-1$
					tab.page = this;
					tab.createControls(c);
					tab.updateData(getResDesc());
					fTabs.add(tab);
				} catch (CoreException e) {
					Platform.getLog(AbstractPage.class).log(e.getStatus());
				}
			}
		}
	}

	/** Saves the writable description into the project and goes on with a new copy of it. */
	void saveDescription() throws CoreException {
		if (fPrjDesc != null) {
			String cfgId = fCfg != null ? fCfg.getId() : null;
			CoreModel.getDefault().setProjectDescription(getProject(), fPrjDesc);
			fPrjDesc = null;
			fCfg = cfgId != null ? getProjectDescription().getConfigurationById(cfgId) : null;
		}
	}

	@Override
	public boolean performOk() {
		for (CLocationSourceTab tab : fTabs) {
			tab.performOK();
		}
		return true;
	}

	@Override
	protected void performApply() {
		for (CLocationSourceTab tab : fTabs) {
			tab.performApply(getResDesc(), getResDesc());
		}
	}

	@Override
	public boolean performCancel() {
		for (CLocationSourceTab tab : fTabs) {
			tab.performCancel();
		}
		return true;
	}
}
