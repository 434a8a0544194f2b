/*
 * Removes a macro-file entry from a CDT project's language settings, as a shell command. execute
 * reads the required file and the optional build spec, language and project, resolves the project
 * and hands the file to the inherited apply. doApply, the override of the AbstractIndexerCommand
 * hook, loads the entries and checks that editing is allowed. It then rebuilds the list without
 * the matching macro-file entries and saves it only if one was dropped.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class MacroFileRemoveIndexerCommand extends AbstractIndexerCommand {	
	
	/*
	 * The required parameter.
	 */	
	protected CmdParameter fMacroFile;
	
	/*
	 * Override this method to declare the macro file.
	 */
	protected CmdParameter declareMacroFile(CmdParameterFactory factory, boolean required) {
		return factory.option(
				"-file", "<path>", //$NON-NLS-1$ //$NON-NLS-2$
				required,
				"the macro file"); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
	 */
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
        fBuildSpec = declareBuildspec(factory, false);
        fLang = declareLangId(factory, false);
        // The file is the only required option.
        fMacroFile = declareMacroFile(factory, true);
        fProject = declareProject(factory, false);
	}
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
	 */
	@Override
	protected void execute(ICommand.DoneExecute done) {
		
		String buildspec = fBuildSpec.getValue();
		boolean allConfigs = false;
		if (buildspec == null) {
			allConfigs = true;
		}
		String lang = fLang.getValue();
		boolean allLangs = false;
		if (lang == null) {
			allLangs = true;
		}
		String macroFile = fMacroFile.getValue();
		
        IProject project = getProject();
        String projPath = fProject.getValue();
        
        // if the path is defined, then it takes precedence.
        if (projPath != null) {
            setPath(projPath, true, true);
            project = getProject();
            if (project == null) {
            	project = getProject(projPath);
            }
        }
        
        // A project path that yields no project skips this check and is reported by the 'Project
        // does not exist.' branch.
        if (project == null && projPath == null) {
            reportError(done, "No project specified."); //$NON-NLS-1$
            return;
        }
		
        if (project != null && project.exists()) {
        	if (project.isOpen()) {
        		try {
                    // Success prints nothing, so no output buffer is passed; the file goes where
                    // the other commands pass their value.
                    if (!apply(done, allConfigs, allLangs, project, buildspec, lang, false, false, false, macroFile, null, null)) {
                        return;
                    }
                    reportSuccess(done, "");
        		}
        		catch (CoreException e) {
                    reportError(done, e);
                }
        	}
            else {
                reportError(done, "Project is not open."); //$NON-NLS-1$
            }
        }
        else {
            reportError(done, "Project does not exist."); //$NON-NLS-1$
        }
		
	}
    
    /* (non-Javadoc)
     * @see com.belretec.cdt.core.commands.AbstractIndexerCommand#doApply
     */
    @Override
    public boolean doApply(ICommand.DoneExecute done, IProject project, String buildspec, String lang, boolean isWS, boolean prepend, boolean system, String value, String value2, StringBuffer strbuf, boolean allConfigs, boolean allLangs) throws CoreException {
        // Get list of settings.
		List<ICLanguageSettingEntry> currentList = new ArrayList<ICLanguageSettingEntry>();

		if (!getLanguageSettings(done, project, buildspec, null, lang, currentList))
			return false;
		
		// checkEdit runs before any change; when it fails, doApply returns false without touching
		// the settings.
		if (!checkEdit(done)) {
            return false;
        }
		boolean foundEntry = false;
		List<ICLanguageSettingEntry> newList = new ArrayList<ICLanguageSettingEntry>();
		for (Iterator<ICLanguageSettingEntry> it = currentList.iterator(); it.hasNext();) {
			ICLanguageSettingEntry entry = it.next();
			int kind = entry.getKind();
			if (kind == ICLanguageSettingEntry.MACRO_FILE) {
				// The file is compared verbatim with each macro-file entry's stored value, with no
				// path conversion, and all equal entries are removed. Example: with [MACRO_FILE
				// a.h, INCLUDE x, MACRO_FILE a.h] and value a.h, newList is [INCLUDE x] and
				// foundEntry is true.
				if (!entry.getValue().equals(value)) {
					newList.add(entry);
					continue;
				}
				foundEntry = true;
				continue;
			}
			newList.add(entry);
		}
		// With no match the settings are left unsaved and true is returned, so removing an absent
		// file is still reported as success.
		if (foundEntry && !saveSettings(done, project, lang, newList)) {
            return false;
        }
		return true;            
    }
	
}
