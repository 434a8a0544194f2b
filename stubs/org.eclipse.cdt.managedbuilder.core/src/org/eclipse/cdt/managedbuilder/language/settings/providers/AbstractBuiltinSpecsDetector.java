// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.language.settings.providers.ICListenerAgent;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsEditableProvider;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * A provider that runs a compiler command (its "parameter") and takes the compiler's built-in include
 * paths and macros from the output. CDT registers it as a listener agent when a configuration's
 * providers are loaded; then, if it holds no entries for that configuration yet, it runs the command
 * once per language of its scope ({@code ${INPUTS}} becomes an empty source file: spec.cpp for C++
 * languages, else spec.c) through {@code sh -c} in the project's folder, and keeps what the subclass
 * reads from the output as the configuration's entries of that language.
 */
public abstract class AbstractBuiltinSpecsDetector extends LanguageSettingsSerializableProvider implements ICListenerAgent, ILanguageSettingsEditableProvider {
	private static final String ATTR_PARAMETER = "parameter"; //$NON-NLS-1$

	public String getCommand() {
		return getProperty(ATTR_PARAMETER);
	}

	public void setCommand(String command) {
		setProperty(ATTR_PARAMETER, command);
	}

	/** Reads the entries from the whole output (standard output and error) of the command. */
	protected abstract List<ICLanguageSettingEntry> parseOutput(List<String> lines);

	@Override
	public void registerListener(ICConfigurationDescription cfgDescription) {
		List<String> languages = getLanguageScope() != null ? getLanguageScope() : new ArrayList<>(List.of("")); //$NON-NLS-1$
		for (String language : languages) {
			String languageId = language.isEmpty() ? null : language;
			if (getCommand() != null && !getCommand().isBlank() && getSettingEntries(cfgDescription, null, languageId) == null) {
				IProject project = cfgDescription != null ? cfgDescription.getProjectDescription().getProject() : null;
				File cwd = project != null && project.getLocation() != null ? project.getLocation().toFile() : null;
				setSettingEntries(cfgDescription, null, languageId, parseOutput(run(languageId, cwd)));
			}
		}
	}

	@Override
	public void unregisterListener() {
	}

	@Override
	public AbstractBuiltinSpecsDetector clone() throws CloneNotSupportedException {
		return (AbstractBuiltinSpecsDetector) super.clone();
	}

	@Override
	public AbstractBuiltinSpecsDetector cloneShallow() throws CloneNotSupportedException {
		return (AbstractBuiltinSpecsDetector) super.cloneShallow();
	}

	private List<String> run(String languageId, File cwd) {
		List<String> lines = new ArrayList<>();
		try {
			boolean cpp = languageId != null && (languageId.contains("g++") || languageId.contains("cpp")); //$NON-NLS-1$ //$NON-NLS-2$
			File spec = new File(Files.createTempDirectory("detector").toFile(), cpp ? "spec.cpp" : "spec.c"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Files.writeString(spec.toPath(), ""); //$NON-NLS-1$
			String command = getCommand().contains("${INPUTS}") ? getCommand().replace("${INPUTS}", spec.getPath()) //$NON-NLS-1$ //$NON-NLS-2$
					: getCommand() + ' ' + spec.getPath();
			Process process = new ProcessBuilder("sh", "-c", command).directory(cwd).redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line);
				}
			}
			process.waitFor();
			spec.delete();
			spec.getParentFile().delete();
		} catch (IOException | InterruptedException e) {
			Platform.getLog(AbstractBuiltinSpecsDetector.class).log(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core", e.getMessage(), e)); //$NON-NLS-1$
		}
		return lines;
	}
}
