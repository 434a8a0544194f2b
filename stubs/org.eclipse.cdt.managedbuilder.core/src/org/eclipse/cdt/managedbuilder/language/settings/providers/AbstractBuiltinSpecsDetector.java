// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;

/**
 * A provider that runs a compiler command (its "parameter") and takes the compiler's built-in include
 * paths and macros from the output.
 */
public abstract class AbstractBuiltinSpecsDetector extends LanguageSettingsSerializableProvider {
	private static final String ATTR_PARAMETER = "parameter"; //$NON-NLS-1$

	public String getCommand() {
		return getProperty(ATTR_PARAMETER);
	}

	public void setCommand(String command) {
		setProperty(ATTR_PARAMETER, command);
	}
}
