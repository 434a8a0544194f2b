// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.core.installregistry;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WindUtils {
	private static final Pattern VARIABLE = Pattern.compile("\\$[({]([^)}]+)[)}]"); //$NON-NLS-1$

	private WindUtils() {
	}

	/**
	 * Expands $(VAR) and ${VAR} with the package's variables.
	 *
	 * @return the expanded text, or null when a variable is unknown
	 */
	public static String expandPath(IWRInstallRegistry.IWRPackage wrPackage, String text) {
		IWREnv env = WRInstallRegistryFactory.getInstance().getWREnv();
		Map<String, String> vars = env.getVars(wrPackage != null ? wrPackage : WRInstallRegistryFactory.getInstance().getCurrentWorkbench());
		Matcher m = VARIABLE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			String value = vars.get(m.group(1));
			if (value == null) {
				return null;
			}
			m.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		m.appendTail(result);
		return result.toString();
	}
}
