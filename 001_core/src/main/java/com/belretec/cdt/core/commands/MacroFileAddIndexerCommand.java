/*
 * Adds a macro-file entry to a CDT project's language settings, as a shell command. execute reads
 * the build spec, language, workspace-path flag, prepend flag and required file, resolves the
 * project and hands them to the inherited apply. doApply, the override of the
 * AbstractIndexerCommand hook, loads the current entries and checks that editing is allowed. It
 * then converts a relative file path, inserts one new entry at the front or the end and saves the
 * list.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdFlag;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class MacroFileAddIndexerCommand extends AbstractIndexerCommand {	

	/*
	 * The macro file parameter
	 */	
	protected CmdParameter fMacroFile;
	
	/*
	 * The file system options
	 */
	protected CmdFlag fIsWsPath;
	/**
	 * When set, doApply puts the new entry at index 0 instead of appending it.
	 */
	protected CmdFlag fPrepend;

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
        fIsWsPath = declareWorkspacePath(factory);
        fPrepend = declarePrepend(factory);
        // Only the file is required; all other options may be left out.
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
		boolean isWsPath = fIsWsPath.getValue();
		boolean prepend = fPrepend.getValue();
		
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
        
        // A project path that resolves to nothing skips this check and ends at 'Project does not
        // exist.' below.
        if (project == null && projPath == null) {
            reportError(done, "No project specified."); //$NON-NLS-1$
            return;
        }
		
        if (project != null && project.exists()) {
        	if (project.isOpen()) {
        		try {
                    // The workspace flag and prepend flag travel with the file; no second value or
                    // output buffer is needed because success prints nothing.
                    if (!apply(done, allConfigs, allLangs, project, buildspec, lang, isWsPath, prepend, false, macroFile, null, null)) {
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
		List<ICLanguageSettingEntry> currentList = new ArrayList<ICLanguageSettingEntry>();
		if (!getLanguageSettings(done, project, buildspec, null, lang, currentList))
			return false;
		if (!checkEdit(done)) {
            return false;
		}
		
		// A macro file path that is not absolute is resolved against the project.
		IPath path = new Path(value);
		// A relative path is rewritten by fromProjectRelative, and the entry is then marked
		// workspace-based whatever the flag said; an absolute path keeps the flag's setting.
		// Example: defs.h becomes its fromProjectRelative form with isWS true, while /opt/defs.h
		// stays as given with isWS taken from the option.
		if (!path.isAbsolute()) {
			value = fromProjectRelative(value);
			// This was a relative path, so it is treated as a workspace relative path.
			isWS = true;
		}
		
		// There is no check for an equal existing entry, so running the command twice stores the
		// file twice.
		if (prepend)
			currentList.add(0, newMacroFile(value, isWS));
		else
			currentList.add(newMacroFile(value, isWS));
		if (!saveSettings(done, project, lang, currentList)) {
            return false;
		}
		return true;        
    }
	
}
