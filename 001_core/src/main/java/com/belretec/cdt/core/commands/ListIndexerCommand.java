/*
 * Prints the language settings entries of a CDT project, as a shell command. execute resolves the
 * project, creates one StringBuffer and passes it to the inherited apply along with the build spec
 * and language. doApply, the override of the AbstractIndexerCommand hook, appends a header and the
 * entries to that buffer and never calls saveSettings. The buffer's text is returned through
 * reportSuccess.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ListIndexerCommand extends AbstractIndexerCommand {	
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
	 */
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
        fBuildSpec = declareBuildspec(factory, false);
        fLang = declareLangId(factory, false);
        fProject = declareProject(factory, false);
	}
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
	 */
	@Override
	protected void execute(ICommand.DoneExecute done) {
		
		String buildspec = fBuildSpec.getValue();
		boolean allConfigs = false;
		// Leaving out -buildspec or -lang sets the matching all-configs or all-langs flag, which
		// doApply later passes to dumpListHeader.
		if (buildspec == null) {
			allConfigs = true;
		}
		String lang = fLang.getValue();
		boolean allLangs = false;
		if (lang == null) {
			allLangs = true;
		}
		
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
        
        // A project path that names nothing found passes this test and falls through to the
        // 'Project does not exist.' report.
        if (project == null && projPath == null) {
            reportError(done, "No project specified."); //$NON-NLS-1$
            return;
        }
		
        if (project != null && project.exists()) {
        	if (project.isOpen()) {
        		try {
        	        StringBuffer strbuf = new StringBuffer();
        	        // Use output buffer since we may want to dump whole settings, without making changes.
                    if (!apply(done, allConfigs, allLangs, project, buildspec, lang, false, false, false, null, null, strbuf)) {
                        return;
                    }
                    // When doApply finds no entries it writes nothing, so success may carry an
                    // empty message.
                    reportSuccess(done, strbuf.toString());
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
		// No kind is added to entryKinds, unlike the macro and macro-file list commands, which add
		// MACRO or MACRO_FILE.
		List<Integer> entryKinds = new ArrayList<Integer>();
		List<ICLanguageSettingEntry> settingsList = new ArrayList<ICLanguageSettingEntry>();
		if (!getLanguageSettings(done, project, buildspec, entryKinds, lang, settingsList))
			return false;
		// The header is written only when at least one entry came back, so an empty configuration
		// adds nothing to the output. Entries are printed with the WithType dump variant, where
		// the macro and macro-file listers call dumpListEntries.
		if (settingsList.size() != 0) {
			dumpListHeader(buildspec, lang, allConfigs, allLangs, strbuf);
			dumpListEntriesWithType(settingsList, strbuf);
		}
		return true;        
    }
	
}
