package com.belretec.cdt.core.project;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationDataProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Configuration data provider of the GNU and Diab configurations (WRGnuCfgDataProvider,
 * WRDiabCfgDataProvider): keeps a configuration's data in its .cproject storage, which is replaced,
 * not added to, each time the project description is saved.
 */
public class WRConfigurationDataProvider extends CDefaultConfigurationDataProvider {
	@Override
	public CConfigurationData applyConfiguration(ICConfigurationDescription des, ICConfigurationDescription baseDescription,
			CConfigurationData base, IProgressMonitor monitor) throws CoreException {
		getStorageElement(des, true).clear();
		return super.applyConfiguration(des, baseDescription, base, monitor);
	}
}
