package com.belretec.cdt.core.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuildCommandParser;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Build command parser of the indexer buildlog command: collects the entries of the parsed lines in
 * one list, after the entries it was given, instead of storing them in the provider.
 */
public class WRBuildLogParser extends AbstractBuildCommandParser {
	private List<ICLanguageSettingEntry> fEntries = new ArrayList<ICLanguageSettingEntry>();

	public WRBuildLogParser(IProject project) {
		currentResource = project;
	}

	public void startup(ICConfigurationDescription cfgDescription) throws CoreException {
		startup(cfgDescription, null);
	}

	public void setLanguageId(String languageId) {
		currentLanguageId = languageId;
	}

	public void setResource(IResource resource) {
		currentResource = resource;
	}

	public void setEntries(List<ICLanguageSettingEntry> entries) {
		fEntries = new ArrayList<ICLanguageSettingEntry>(entries);
	}

	public List<ICLanguageSettingEntry> getEntries() {
		return fEntries;
	}

	@Override
	protected void setSettingEntries(List<ICLanguageSettingEntry> entries) {
		for (ICLanguageSettingEntry entry : entries) {
			if (!fEntries.contains(entry)) {
				fEntries.add(entry);
			}
		}
	}
}
