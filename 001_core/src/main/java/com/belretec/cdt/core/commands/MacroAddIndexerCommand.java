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

/**
 * An extension of the <CODE>AbstractIndexerCommand</CODE> class to implement
 * the indexer macro add command:
 * 
 * @wrcommand <p><samp>indexer macro add {-n(ame) &lt;name&gt; -v(alue) &lt;value&gt;} {-b(uildspec) &lt;spec&gt; -l(ang) &lt;lang&gt;} [-p(rep)end] [-p(roject) &lt;path&gt;]</samp></p>
 * <p>
 * Adds a macro to the list of macros known to the CDT.
 * </p>
 * 
 * @param -name &lt;name&gt;
 *     <i>(required)</i> The macro keyword.
 * 
 * @param -value &lt;value&gt;
 *     <i>(required)</i> The macro value.
 * 
 * @param -buildspec &lt;spec&gt;
 *     The CDT project build spec.  If not specified, defaults to all build specs.
 * 
 * @param -lang &lt;lang&gt;
 *     The language ID.  If not specified, defaults to all languages.
 * 
 * @param -prepend
 *     <i>(optional)</i> Prepend to the macro set.
 * 
 * @param -project &lt;path&gt;
 *     The path to a CDT project.
 * 
 * @wrdesc The <samp>indexer macro add</samp> command adds the specified macro to the project's CDT macro list.
 * 
 * @ingroup indexerCmds
 */
public class MacroAddIndexerCommand extends AbstractIndexerCommand {	

	/*
	 * The macros
	 */	
	protected CmdParameter fMacroName;
	protected CmdParameter fMacroValue;
	
	/*
	 * The prepend option
	 */
	protected CmdFlag fPrepend;

	/*
	 * Override this method to declare the macro name.
	 */
	protected CmdParameter declareMacroName(CmdParameterFactory factory, boolean required) {
		return factory.option(
				"-name", "<name>", //$NON-NLS-1$ //$NON-NLS-2$
				required,
				"the macro name"); //$NON-NLS-1$
	}
	
	/*
	 * Override this method to declare the macro value.
	 */
	protected CmdParameter declareMacroValue(CmdParameterFactory factory, boolean required) {
		return factory.option(
				"-value", "<value>", //$NON-NLS-1$ //$NON-NLS-2$
				required,
				"the macro value"); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
	 */
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
        fBuildSpec = declareBuildspec(factory, false);
        fLang = declareLangId(factory, false);
        fPrepend = declarePrepend(factory);
        // Name and value are required. Without -buildspec, -lang or -project, the command covers
        // all configurations, all languages and the current project.
        fMacroName = declareMacroName(factory, true);
        fMacroValue = declareMacroValue(factory, true);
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
		String macroName = fMacroName.getValue();
		String macroValue = fMacroValue.getValue();
		boolean prepend = fPrepend.getValue();
		
        IProject project = getProject();
        String projPath = fProject.getValue();
        
        // if the path is defined, then it takes precedence.
        if (projPath != null) {
            setPath(projPath, true, true);
            project = getProject();
            // If setPath gives no project, the path is resolved directly. An unresolvable path
            // reports "Project does not exist."
            if (project == null) {
            	project = getProject(projPath);
            }
        }
        
        if (project == null && projPath == null) {
            reportError(done, "No project specified."); //$NON-NLS-1$
            return;
        }
		
        if (project != null && project.exists()) {
        	if (project.isOpen()) {
        		try {
                    // The macro name goes in the value slot and the macro value in value2,
                    // matching doApply's name and value parameters. prepend is the only flag
                    // forwarded.
                    if (!apply(done, allConfigs, allLangs, project, buildspec, lang, false, prepend, false, macroName, macroValue, null)) {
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
    public boolean doApply(ICommand.DoneExecute done, IProject project, String buildspec, String lang, boolean isWS, boolean prepend, boolean system, String name, String value, StringBuffer strbuf, boolean allConfigs, boolean allLangs) throws CoreException {
		List<ICLanguageSettingEntry> currentList = new ArrayList<ICLanguageSettingEntry>();
		if (!getLanguageSettings(done, project, buildspec, null, lang, currentList))
			return false;
		// Edit permission is checked after reading and before the list is changed, so a refusal
		// writes nothing.
		if (!checkEdit(done)) {
            return false;
		}
		// With -prepend the macro goes to index 0, ahead of existing entries; otherwise it is
		// appended. No check is made for an existing macro of the same name, so adding twice
		// leaves two entries.
		if (prepend)
			currentList.add(0, newMacro(name, value));
		else
			currentList.add(newMacro(name, value));
		// The whole list, not just the new entry, is handed to saveSettings. Unlike the remove
		// commands, a save is always attempted.
		if (!saveSettings(done, project, lang, currentList)) {
            return false;
		}
		return true;
    }
	
}
