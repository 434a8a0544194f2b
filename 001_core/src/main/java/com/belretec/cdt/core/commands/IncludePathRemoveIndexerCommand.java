/*
 * Removes an include path from a CDT project's language settings, as a shell command. execute
 * reads the options, resolves the target project and hands the path to the inherited apply.
 * doApply, the override of the AbstractIndexerCommand hook, loads the current entries, drops each
 * include-path entry equal to the path and saves the rest. A missing build spec or language sets a
 * flag that selects all configurations or all languages.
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

public class IncludePathRemoveIndexerCommand extends AbstractIndexerCommand {	
	
	/*
	 * The one required parameter
	 */	
	protected CmdParameter fIncludePath;
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
	 */
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
        fBuildSpec = declareBuildspec(factory, false);
        fLang = declareLangId(factory, false);
        // Only the include path is required; the build spec, language and project may be left out.
        fIncludePath = declareIncludePath(factory, true);
        fProject = declareProject(factory, false);
	}
    
    /*
     * Declare the one required parameter 'path'.
     */
    protected CmdParameter declareIncludePath(CmdParameterFactory factory, boolean required) {
        return factory.option(
        		"-path", "<dir>", //$NON-NLS-1$ //$NON-NLS-2$
				required,
				"the include path"); //$NON-NLS-1$
	}	
    
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
	 */
	@Override
	protected void execute(ICommand.DoneExecute done) {
		
		String buildspec = fBuildSpec.getValue();
		boolean allConfigs = false;
		if (buildspec == null) {
			// A null build spec means no -buildspec was given, and the flag passed to apply marks
			// the all-configurations case.
			allConfigs = true;
		}
		String lang = fLang.getValue();
		boolean allLangs = false;
		if (lang == null) {
			allLangs = true;
		}
		String includePath = fIncludePath.getValue();
		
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
        
        // If a project path was given but neither lookup found a project, this check does not fire
        // and the exists test below reports the error instead.
        if (project == null && projPath == null) {
            reportError(done, "No project specified."); //$NON-NLS-1$
            return;
        }
		
        if (project != null && project.exists()) {
        	if (project.isOpen()) {
        		try {
                    // The path goes in the slot the other commands use for their value, with no
                    // second value and no output buffer, since nothing is printed on success.
                    if (!apply(done, allConfigs, allLangs, project, buildspec, lang, false, false, false, includePath, null, null)) {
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
		
		if (!checkEdit(done)) {
            return false;
        }
		boolean foundEntry = false;
		List<ICLanguageSettingEntry> newList = new ArrayList<ICLanguageSettingEntry>();
		for (Iterator<ICLanguageSettingEntry> it = currentList.iterator(); it.hasNext();) {
			ICLanguageSettingEntry entry = it.next();
			int kind = entry.getKind();
			if (kind == ICLanguageSettingEntry.INCLUDE_PATH) {
				// Matching is exact String equality on the entry value, and every equal
				// include-path entry is dropped, not just the first. Example: [INCLUDE /a, MACRO
				// X, INCLUDE /b, INCLUDE /a] with value /a leaves [MACRO X, INCLUDE /b] and sets
				// foundEntry.
				if (!entry.getValue().equals(value)) {
					newList.add(entry);
					continue;
				}
				foundEntry = true;
				continue;
			}
			newList.add(entry);
		}
		// Saving happens only when something was removed; a path that is not present returns true,
		// so execute still reports success.
		if (foundEntry && !saveSettings(done, project, lang, newList)) {
            return false;
        }
		return true;            
    }
	
}
