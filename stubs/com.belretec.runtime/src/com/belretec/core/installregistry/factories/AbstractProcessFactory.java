// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.core.installregistry.factories;

import com.belretec.core.installregistry.IWREnv;
import com.belretec.core.installregistry.IWREnvProcessFactory;
import com.belretec.core.installregistry.IWRInstallRegistry;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;

/** Process factory that starts the command with the platform's variables added to the environment. */
public abstract class AbstractProcessFactory implements IWREnvProcessFactory {
	private final IWREnv fEnv;

	protected AbstractProcessFactory(IWREnv env) {
		fEnv = env;
	}

	public IWREnv getWREnv() {
		return fEnv;
	}

	@Override
	public Process exec(IWRInstallRegistry.IWRPlatform platform, IPath projectProperties, String[] command, String[] env, File dir)
			throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
		if (platform != null) {
			builder.environment().putAll(fEnv.getExportedVars(platform));
		}
		if (env != null) {
			for (String assignment : env) {
				int i = assignment.indexOf('=');
				builder.environment().put(assignment.substring(0, i), assignment.substring(i + 1));
			}
		}
		return builder.start();
	}
}
