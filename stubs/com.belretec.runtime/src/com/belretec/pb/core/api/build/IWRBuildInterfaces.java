// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.api.build;

public interface IWRBuildInterfaces {

	interface IBuildInfo {
		String[] getBuildSpec();

		String getDefaultBuildSpec();

		String[] keysBuildTool();

		IBuildTool fetchBuildTool(String name);

		String[] keysGlobalBuildMacro();

		IGlobalBuildMacro fetchGlobalBuildMacro(String name);

		String[] keysBuildMacro();

		IBuildMacro fetchBuildMacro(String name);

		String[] fetchBuildInclude(String buildSpec);

		String[] fetchDefines(String buildSpec);
	}

	interface IBuildTool {
		/** File patterns the tool compiles, ';'-separated, e.g. *.c;*.cpp */
		String getSignatures();

		String fetchCommand(String buildSpec);

		String fetchToolFlags(String buildSpec);

		String fetchDebugFlags(String buildSpec);

		String fetchNonDebugFlags(String buildSpec);
	}

	interface IBuildMacro {
		String fetchValue(String buildSpec);
	}

	interface IGlobalBuildMacro {
		String getValue();
	}
}
