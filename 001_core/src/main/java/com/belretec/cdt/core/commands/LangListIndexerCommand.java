package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * An extension of the <CODE>AbstractIndexerCommand</CODE> class to implement
 * the indexer language list command:
 * 
 * @wrcommand <p><samp>indexer language list</samp></p>
 * <p>
 * Lists the languages identifiers that are active for the specified project configuration.
 * An active language refers to a language IDs recognized by Eclipse (e.g., <CODE>org.eclipse.cdt.core.gcc</CODE>, <CODE>org.eclipse.cdt.core.g++</CODE>, etc.).
 * </p>
 * 
 * @wrdesc The <samp>indexer language list</samp> command lists the languages identifiers of the languages in the specified configuration.
 */
public class LangListIndexerCommand extends AbstractIndexerCommand {
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#declareParameters(com.belretec.shell.core.commands.CmdParameterFactory)
	 */
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
        // Unlike the other indexer commands here, -buildspec is required, so a single
        // configuration description is looked up.
        fBuildSpec = declareBuildspec(factory, true);
        fProject = declareProject(factory, false);
	}
	
	/* (non-Javadoc)
	 * @see com.belretec.shell.core.commands.AbstractCommand#execute(com.belretec.shell.core.interfaces.ICommand.DoneExecute)
	 */
	@Override
	protected void execute(ICommand.DoneExecute done) {
		
		String buildspec = fBuildSpec.getValue();
		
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
        	        StringBuffer strbuf = new StringBuffer();
                    // A false result means getLanguageList has already reported the error, so
                    // execute returns without reporting again.
                    if (!getLanguageList(done, project, buildspec)) {
                        return;
                    }
                    for (String id : fLanguageIDs) {
                    	// Each identifier is followed by a newline. An empty language list still
                    	// reports success, with empty output.
                    	strbuf.append(id+"\n");
                    }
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
    
    /*
     * Get the language list for the specified project using the specified buildspec.
     */
    protected boolean getLanguageList(ICommand.DoneExecute done, IProject project, String buildspec) throws CoreException {
        // Results are kept in fActiveDes, fProvider and fLanguageIDs rather than returned. execute
        // reads fLanguageIDs only after this returns true.
        ICConfigurationDescription activeDes = getConfigurationDescription(project, buildspec, false);
        if (activeDes == null) {
            reportError(done, "Failed to access CDT project description."); //$NON-NLS-1$
            return false;
        }
        
        fActiveDes = activeDes;
        
        // getting the CDT provider
        fProvider = getLanguageSettingsProvider(fActiveDes);
        // The provider is only checked here. A missing one stops the command before any language
        // is listed.
        if (fProvider == null) {
            reportError(done, "Failed to access CDT language settings provider."); //$NON-NLS-1$
            return false;
        }
        
        // Get list of configured languages.
        fLanguageIDs = getLanguageIDsForConfig(project, fActiveDes);        
        return true;
    }
	
}
