/*
 * Clears the stored language setting entries of a project by saving an empty entry list for the
 * selected configurations and languages. execute resolves the optional build spec, language id and
 * project, then hands the work to the inherited apply. doApply first confirms that the settings
 * can be read and edited, then writes the empty list.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ClearIndexerCommand extends AbstractIndexerCommand {

	// ----- parameters

	@Override
	protected void declareParameters(final CmdParameterFactory factory) {
		// All parameters are optional; a missing spec or language id means all of them.
		fBuildSpec = declareBuildspec(factory, false);
		fLang = declareLangId(factory, false);
		fProject = declareProject(factory, false);
	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		String buildSpec = fBuildSpec.getValue();

		// Optional
		boolean allSpecs = false;
		if (buildSpec == null) {
			allSpecs = true;
		}

		String languageId = fLang.getValue();

		// Optional
		boolean allLangs = false;
		if (languageId == null) {
			allLangs = true;
		}

		IProject project = getProject();
		String projectPath = fProject.getValue();
		if (projectPath != null) {
			setPath(projectPath, true, true);
			project = getProject();
			if (project == null) {
				// trying to get non existent project
				project = getProject(projectPath);
			}
		}

		// A null project and a project that does not exist both get the same "does not exist"
		// error; there is no separate "No project specified" case.
		if ((project == null) || (project.exists() == false)) {
			reportError(callback, "Project does not exist.");
			return;
		}

		if (project.isOpen()) {
			try {
				if (apply(callback, allSpecs, allLangs, project, buildSpec,
						languageId, false, false, false, null, null, null)) {
					reportSuccess(callback, "");
				}
			} catch (CoreException e) {
				reportError(callback, e);
			}
		} else {
			reportError(callback, "Project is not open.");
		}
	}

	@Override
	public boolean doApply(ICommand.DoneExecute callback, IProject project,
			String buildSpec, String languageId, boolean isWsPath,
			boolean prepend, boolean system, String extra1, String extra2,
			StringBuffer output, boolean allConfigs, boolean allLangs)
			throws CoreException {
		// Make sure language settings exist for the configuration
		List<ICLanguageSettingEntry> entries = new ArrayList<ICLanguageSettingEntry>();
		// The entries are only read to prove that the configuration's settings can be reached;
		// their content is thrown away.
		if (!getLanguageSettings(callback, project, buildSpec, null,
				languageId, entries))
			return false;

		if (!checkEdit(callback))
			return false;

		// write out settings
		List<ICLanguageSettingEntry> newEntries = new ArrayList<ICLanguageSettingEntry>();
		if (!saveSettings(callback, project, languageId, newEntries))
			return false;

		return true;
	}

}
