// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.core.installregistry;

/** The installed packages (platforms, compilers) and their environment. */
public interface IWRInstallRegistry {

	interface IWRPackage {
		String getName();
	}

	interface IWRPlatform extends IWRPackage {
		String getSubType();
	}

	/** The workbench package itself. */
	interface IWRWorkbench extends IWRPackage {
	}

	IWREnv getWREnv();

	IWRPackage getCurrentWorkbench();

	/** Packages of a type; the two filters are ignored by the stand-in. */
	IWRPackage[] getPackages(String type, String version, String hostType, boolean installedOnly);

	/** @return the platform of that name, or null */
	IWRPlatform getPlatform(String name);
}
