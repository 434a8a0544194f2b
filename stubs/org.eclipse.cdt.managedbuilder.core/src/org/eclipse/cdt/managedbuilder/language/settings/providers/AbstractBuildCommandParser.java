// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.language.settings.providers.IWorkingDirectoryTracker;
import org.eclipse.cdt.core.language.settings.providers.ICBuildOutputParser;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.utils.CommandLineUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Reads compiler command lines of a build and turns their -I, -D, -U, -include and -imacros options
 * into language settings entries of the current resource and language.
 */
public abstract class AbstractBuildCommandParser extends LanguageSettingsSerializableProvider implements ICBuildOutputParser {

	/** Which resource the entries of a line are stored for. */
	public enum ResourceScope {
		FILE, FOLDER, PROJECT
	}

	protected ICConfigurationDescription currentCfgDescription;
	protected IResource currentResource;
	protected String currentLanguageId;
	private ResourceScope fResourceScope = ResourceScope.FILE;

	public void setResourceScope(ResourceScope scope) {
		fResourceScope = scope;
	}

	@Override
	public void startup(ICConfigurationDescription cfgDescription, IWorkingDirectoryTracker cwdTracker) throws CoreException {
		currentCfgDescription = cfgDescription;
	}

	@Override
	public boolean processLine(String line) {
		List<ICLanguageSettingEntry> entries = parseOptions(line);
		if (entries.isEmpty()) {
			return false;
		}
		setSettingEntries(entries);
		return true;
	}

	@Override
	public void shutdown() {
		// nothing kept open
	}

	/** Stores the entries of one line for the current resource (its project in project scope). */
	protected void setSettingEntries(List<ICLanguageSettingEntry> entries) {
		IResource rc = currentResource;
		if (rc != null && fResourceScope == ResourceScope.PROJECT) {
			rc = rc.getProject();
		} else if (rc != null && fResourceScope == ResourceScope.FOLDER && rc.getType() == IResource.FILE) {
			rc = rc.getParent();
		}
		setSettingEntries(currentCfgDescription, rc, currentLanguageId, entries);
	}

	/**
	 * The entries of the options of a command line. An option's value follows it joined (-Iinc) or as
	 * the next word (-I inc); quotes group blanks into a word and are removed (CDT's CommandLineUtil); -DX without a value
	 * defines X as 1; -UX gives an undefined macro entry.
	 */
	protected List<ICLanguageSettingEntry> parseOptions(String line) {
		List<ICLanguageSettingEntry> entries = new ArrayList<>();
		List<String> words = Arrays.asList(CommandLineUtil.argumentsToArray(line));
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			for (String option : new String[] { "-include", "-imacros", "-I", "-D", "-U" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				if (word.startsWith(option)) {
					String value = word.substring(option.length());
					if (value.isEmpty()) {
						if (++i >= words.size()) {
							break;
						}
						value = words.get(i);
					}
					ICLanguageSettingEntry entry = entry(option, value);
					if (entry != null && !entries.contains(entry)) {
						entries.add(entry);
					}
					break;
				}
			}
		}
		return entries;
	}

	private static ICLanguageSettingEntry entry(String option, String value) {
		switch (option) {
		case "-I": //$NON-NLS-1$
			return CDataUtil.createCIncludePathEntry(value, 0);
		case "-include": //$NON-NLS-1$
			return CDataUtil.createCIncludeFileEntry(value, 0);
		case "-imacros": //$NON-NLS-1$
			return CDataUtil.createCMacroFileEntry(value, 0);
		case "-U": //$NON-NLS-1$
			return CDataUtil.createCMacroEntry(value, null, ICSettingEntry.UNDEFINED);
		default:
			int eq = value.indexOf('=');
			return eq < 0 ? CDataUtil.createCMacroEntry(value, "1", 0) //$NON-NLS-1$
					: CDataUtil.createCMacroEntry(value.substring(0, eq), value.substring(eq + 1), 0);
		}
	}
}
