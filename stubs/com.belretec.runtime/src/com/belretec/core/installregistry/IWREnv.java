// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.core.installregistry;

import java.util.Map;

public interface IWREnv {

	IWREnvProcessFactory getProcessFactory();

	/** The variables a package exports. */
	Map<String, String> getExportedVars(IWRInstallRegistry.IWRPackage wrPackage);

	/** The whole environment of a package: the process environment with its exported variables. */
	Map<String, String> getVars(IWRInstallRegistry.IWRPackage wrPackage);
}
