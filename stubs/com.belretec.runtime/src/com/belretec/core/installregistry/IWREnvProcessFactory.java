// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.core.installregistry;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;

/** Runs commands in the environment of a platform. */
public interface IWREnvProcessFactory {

	Process exec(IWRInstallRegistry.IWRPlatform platform, IPath projectProperties, String[] command, String[] env, File dir)
			throws IOException;
}
