// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.resources.core.substitution;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.resources.core.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Expands the variables of a path for a project and build spec: %Proj-name%, $(PRJ_ROOT_DIR),
 * $(WS_ROOT_DIR), and $(NAME), ${NAME} or %NAME% from the build macros, the variables the project's
 * platform exports and the process environment. Unknown variables stay as written.
 */
public class SubstitutionManager {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\(([^)]+)\\)|\\$\\{([^}]+)\\}|%([A-Za-z_][A-Za-z0-9_]*)%"); //$NON-NLS-1$

	private IProject fProject;
	private String fBuildSpec;
	private final Map<String, String> fCache = new HashMap<>();

	public SubstitutionManager(IProject project, boolean useBuildMacros, String buildSpec) {
		fProject = project;
		fBuildSpec = buildSpec;
	}

	public SubstitutionManager(IProject project, boolean useBuildMacros, String buildSpec, boolean useEnvironment) {
		this(project, useBuildMacros, buildSpec);
	}

	private Map<String, String> variables() {
		Map<String, String> vars = new HashMap<>(System.getenv());
		vars.putAll(getSubstitutionVariables());
		return vars;
	}

	/**
	 * The variables a path may be written with: the project and workspace locations, the variables
	 * the project's platform exports and the build macros of the build spec.
	 */
	public Map<String, String> getSubstitutionVariables() {
		Map<String, String> vars = new TreeMap<>();
		if (fProject.getLocation() != null) {
			vars.put("PRJ_ROOT_DIR", fProject.getLocation().toString()); //$NON-NLS-1$
		}
		vars.put("WS_ROOT_DIR", fProject.getWorkspace().getRoot().getLocation().toString()); //$NON-NLS-1$
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(fProject);
		if (platform != null) {
			vars.putAll(WRInstallRegistryFactory.getInstance().getWREnv().getExportedVars(platform));
		}
		IWRBuildInterfaces.IBuildInfo info = WRBuildManager.getBuildInfo(fProject);
		if (info != null) {
			for (String name : info.keysGlobalBuildMacro()) {
				vars.put(name, info.fetchGlobalBuildMacro(name).getValue());
			}
			for (String name : info.keysBuildMacro()) {
				vars.put(name, info.fetchBuildMacro(name).fetchValue(fBuildSpec));
			}
		}
		return vars;
	}

	/**
	 * The reverse of expandSubstitutions: the longest leading part of the path that is the value of
	 * a substitution variable is written as $(NAME).
	 */
	public synchronized String substitute(String path) {
		if (path == null) {
			return null;
		}
		String best = null;
		String bestValue = ""; //$NON-NLS-1$
		for (Map.Entry<String, String> var : getSubstitutionVariables().entrySet()) {
			String value = Utils.slashify(var.getValue());
			if (value != null && value.length() > 1 && value.length() > bestValue.length() && Utils.slashify(path).startsWith(value)
					&& (path.length() == value.length() || path.charAt(value.length()) == '/' || path.charAt(value.length()) == '\\')) {
				best = var.getKey();
				bestValue = value;
			}
		}
		return best == null ? path : "$(" + best + ")" + path.substring(bestValue.length()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Switches to another build spec; its build macros apply from now on. */
	public synchronized void updateSubstitutions(String buildSpec) {
		fBuildSpec = buildSpec;
		fCache.clear();
	}

	public synchronized String expandSubstitutions(String text) {
		if (text == null) {
			return null;
		}
		String expanded = fCache.get(text);
		if (expanded == null) {
			expanded = Utils.expandWorkspacePath(fProject, Utils.expandEclipseProjectPath(text, fProject));
			Map<String, String> vars = variables();
			for (int depth = 0; depth < 3; depth++) {
				Matcher m = VARIABLE.matcher(expanded);
				StringBuilder result = new StringBuilder();
				while (m.find()) {
					String name = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
					String value = vars.get(name);
					m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
				}
				m.appendTail(result);
				expanded = result.toString();
			}
			fCache.put(text, expanded);
		}
		return expanded;
	}

	public synchronized void clearCache() {
		fCache.clear();
	}

	public synchronized void handleProjectRename(String oldProjectName, String newProjectName) {
		fProject = fProject.getWorkspace().getRoot().getProject(newProjectName);
		fCache.clear();
	}
}
