package com.belretec.cdt.ui.index;

import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.pb.core.api.build.WRBuildDataAdapter;
import com.belretec.ui.jface.WROptionalMessageDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class handles the reindexing of the projects in consideration to user notifications
 * and decisions.
 */
public class WRRebuildIndexDialog extends WRBuildDataAdapter {

    /**
     * These variables control the batch rebuild index notifications as well as the final decision of
     * whether a rebuild is required based on the projects provided when pausing notification.
     */
    final protected static Set<IProject> fProjectsToRebuildIndex =
        new HashSet<IProject>();

    /**
     * Nesting count of batch starts minus ends; batching is active while it is above zero. Starts
     * and ends must pair up: two starts and one end leave it at 1, still batching.
     */
    protected static int fInBatchNotificationMode = 0;
    /**
     * These two are plain flags, not counted. They are cleared by every rebuildIndex call that
     * gets past the batch check.
     */
    protected static boolean fInTemporaryBatchNotificationMode = false;
    protected static boolean fInSilentBatchNotificationMode = false;

    /**
     * Holder idiom: the instance is created when getInstance() first touches this class.
     */
    private static class WRRebuildIndexDialogHolder {
        protected static WRRebuildIndexDialog fInstance = new WRRebuildIndexDialog();
    }

    /**
     * Accessor to return the only instance (singleton) of the WRRebuildIndexDialog.
     * 
     * @return the singleton WRRebuildIndexDialog instance
     * 
     */
    public static synchronized WRRebuildIndexDialog getInstance() {
        return WRRebuildIndexDialogHolder.fInstance;
    }

    /*
     * Open the dialog to ask the user if they want to rebuild the index, unless
     * in silent mode, and reindex the queued projects if so.
     * 
     * If the projects to rebuild the index parameter is null then only the
     * projects already queued in fProjectsToRebuildIndex are used.
     */
    public static boolean rebuildIndex(final Shell currentShell,
        List<IProject> projectsToRebuildIndex) {

        // An array so the Runnable can write the result. syncExec blocks until the Runnable has
        // run, so the value is set before it is read below.
        final Boolean[] rebuildIndex = {false};

        // Add the projects passed in to the queued projects.
        if (projectsToRebuildIndex != null) {
            // Projects are queued even while batching so the outermost batch end acts on all of
            // them. The set drops duplicates.
            fProjectsToRebuildIndex.addAll(projectsToRebuildIndex);
        }

        // The queue and flags are left untouched here; only a call made with the count at zero
        // continues.
        if (getBatchNotificationMode()) {
            // Notifications are being collected; the decision is made when the batch ends.
            return false;
        }

        // Normal notification mode waiting for normal operation
        if ((!fInTemporaryBatchNotificationMode)
            && (!fProjectsToRebuildIndex.isEmpty())) {

            // Runs on the UI thread and blocks this thread until the dialog is answered.
            Display.getDefault().syncExec(new Runnable()
            {
                public void run() {
                
                    Shell shell = currentShell;
                    if (shell == null) {
                        // No shell was provided; get the currently active
                        // workbench window shell to popup this dialog on.
                        shell = Display.getDefault().getActiveShell();
                        if (shell == null) {
                            IWorkbenchWindow iWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                            if (iWorkbenchWindow == null) {
                                // No active workbench window; fall back to the first one.
                                IWorkbenchWindow[] iWorkbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
                                // With no workbench window at all, the shell stays null and is
                                // passed to the dialog as is.
                                if (iWorkbenchWindows.length > 0) {
                                    shell = iWorkbenchWindows[0].getShell();
                                }
                            }
                            else {
                                // Probe for shell of current active workbench
                                shell = iWorkbenchWindow.getShell();
                            }
                        }
                    }
    
                    // Silent mode reindexes without asking.
                    if (!fInSilentBatchNotificationMode) {
                        // decide what to do
                        rebuildIndex[0] = (WROptionalMessageDialog.openYesNoDialog(
                            shell, Messages.WRRebuildIndexDialog_title,
                            Messages.WRRebuildIndexDialog_label,
                            Messages.WRRebuildIndexDialog_rememberMyDecision,
                            null) == IDialogConstants.YES_ID);
                    }
                    else {
                        rebuildIndex[0] = true;
                    }
                }
            });

            // True after a Yes answer or in silent mode, even if no queued project qualifies
            // below.
            if (rebuildIndex[0] == true) {
                // A CoreException from hasNature ends the loop, so later projects are not
                // reindexed in this call, yet true is still returned.
                try {
                    for (Iterator<IProject> proj = fProjectsToRebuildIndex.iterator(); proj.hasNext();) {
                        IProject project = proj.next();
                        // Only open projects with the C nature are reindexed; other queued
                        // projects are simply dropped by the clear below.
                        if ((project != null) && (project.isOpen()) && 
                            (project.hasNature(CProjectNature.C_NATURE_ID))) {
                            ICProject cproject = CoreModel.getDefault().create(
                                project);
                            CCorePlugin.getIndexManager().reindex(cproject);
                        }
                    }
                }
                catch (CoreException e) {
                    // unlikely
                }
            }
        }

        // Reset the state and clear the queued projects
        fInTemporaryBatchNotificationMode = false;
        // This runs on every non-deferred call, including a temporary batch end. Projects queued
        // during a temporary batch are therefore discarded with no dialog and no reindex.
        fInSilentBatchNotificationMode = false;
        fProjectsToRebuildIndex.clear();

        return (rebuildIndex[0]);
    }

    @Override
    public void activeBuildSpecChanged(IProject project, String newActiveSpec) {
        // Reacts only when the project's raw indexer build spec is the literal
        // "__ActiveBuildSpec".
        boolean activeBuildSpecImportantChange = WRPreprocessorInfoManager.getRawIndexerBuildSpec(
            project).equals("__ActiveBuildSpec");

        ICProject cproject = CoreModel.getDefault().create(project);

        if (((WRPreprocessorInfoManager.isPreprocessorInfoManaged(project)) || (WRPreprocessorInfoManager.isProjectThatSupportsPreprocessorSetup(project)))
            && activeBuildSpecImportantChange && (cproject != null)) {

            if (CCorePlugin.getIndexManager().isProjectIndexed(cproject)) {
                ArrayList<IProject> projectsToReindex = new ArrayList<IProject>();
                projectsToReindex.add(project);

                // Update the substitution manager for the new build spec, before the index is rebuilt
                WRPreprocessorInfoManager.getSubstitutionManager(project).updateSubstitutions(
                    newActiveSpec);
                rebuildIndex(null, projectsToReindex);
            }
        }
    }

    @Override
    public void activeDebugModeChanged(IProject project, boolean newActiveDebugMode) {
        // Same conditions as activeBuildSpecChanged, but the substitutions are not updated.
        boolean activeBuildSpecImportantChange = WRPreprocessorInfoManager.getRawIndexerBuildSpec(
            project).equals("__ActiveBuildSpec");

        ICProject cproject = CoreModel.getDefault().create(project);

        if (((WRPreprocessorInfoManager.isPreprocessorInfoManaged(project)) || (WRPreprocessorInfoManager.isProjectThatSupportsPreprocessorSetup(project)))
            && activeBuildSpecImportantChange && (cproject != null)) {

            if (CCorePlugin.getIndexManager().isProjectIndexed(cproject)) {
                ArrayList<IProject> projectsToReindex = new ArrayList<IProject>();
                projectsToReindex.add(project);
                rebuildIndex(null, projectsToReindex);
            }
        }
    }

    @Override
    public void defaultBuildSpecChanged(IProject project, String newDefaultSpec) {
        // As in activeBuildSpecChanged, the substitutions are updated before the reindex request.
        boolean defaultBuildSpecImportantChange = WRPreprocessorInfoManager.getRawIndexerBuildSpec(
            project).equals("__DefaultBuildSpec");

        ICProject cproject = CoreModel.getDefault().create(project);

        if (((WRPreprocessorInfoManager.isPreprocessorInfoManaged(project)) || (WRPreprocessorInfoManager.isProjectThatSupportsPreprocessorSetup(project)))
            && defaultBuildSpecImportantChange && (cproject != null)) {
            if (CCorePlugin.getIndexManager().isProjectIndexed(cproject)) {

                // Update the substitution manager for the new build spec
                WRPreprocessorInfoManager.getSubstitutionManager(project).updateSubstitutions(
                    newDefaultSpec);

                ArrayList<IProject> projectsToReindex = new ArrayList<IProject>();
                projectsToReindex.add(project);
                rebuildIndex(null, projectsToReindex);
            }
        }
    }

    @Override
    public void defaultDebugModeChanged(IProject project, boolean newDefaultDebugMode) {
        boolean defaultBuildSpecImportantChange = WRPreprocessorInfoManager.getRawIndexerBuildSpec(
            project).equals("__DefaultBuildSpec");

        ICProject cproject = CoreModel.getDefault().create(project);

        if (((WRPreprocessorInfoManager.isPreprocessorInfoManaged(project)) || (WRPreprocessorInfoManager.isProjectThatSupportsPreprocessorSetup(project)))
            && defaultBuildSpecImportantChange && (cproject != null)) {
            if (CCorePlugin.getIndexManager().isProjectIndexed(cproject)) {

                ArrayList<IProject> projectsToReindex = new ArrayList<IProject>();
                projectsToReindex.add(project);
                rebuildIndex(null, projectsToReindex);
            }
        }
    }

    @Override
    public void buildPropertiesChanged(IProject project) {
        ICProject cproject = CoreModel.getDefault().create(project);

        // Unlike the build spec handlers, any indexed project qualifies, whatever its indexer
        // build spec or preprocessor setup.
        if ((cproject != null) && (CCorePlugin.getIndexManager().isProjectIndexed(cproject))) {
            ArrayList<IProject> projectsToReindex = new ArrayList<IProject>();
            projectsToReindex.add(project);
            rebuildIndex(null, projectsToReindex);
        }
    }

    /**
     * Return whether batch notification is active, i.e. the nesting count of batch notification
     * starts is greater than zero.
     * 
     * @return true - if call nest count indicates all notification is being temporarily collected
     * 
     */
    public static boolean getBatchNotificationMode() {
        // A negative count, from more ends than starts, also reads as not batching.
        if (fInBatchNotificationMode > 0) { return true; }
        return false;
    }

    /**
     * Increment or decrement the batch notification nesting count.
     * 
     * @param incrementOrDecrement true to increment the count, false to decrement it
     * 
     */
    public static void setBatchNotificationMode(boolean incrementOrDecrement) {
        // The pre-increment already stores the new value and the assignment writes that same
        // value, so each call moves the count by exactly one.
        fInBatchNotificationMode =
            incrementOrDecrement ? ++fInBatchNotificationMode
                    : --fInBatchNotificationMode;
    }

    /**
     * Start notification pause; calls
     * setBatchNotificationMode().
     */
    @Override
    public void batchNotificationStart(IProject project) {

        setBatchNotificationMode(true);
    }

    /**
     * Start temporary notification pause; calls
     * setBatchNotificationMode().
     */
    @Override
    public void batchNotificationStartTemporary(IProject project) {

        // The flag is set before the count rises. If this starts inside another batch, the flag
        // stays set until the outermost end, and that end then discards the whole queue.
        setInTemporaryBatchNotificationMode(true);

        setBatchNotificationMode(true);
    }

    /**
     * @param value true or false whether to set the fInTemporaryBatchNotificationMode flag
     */
    private void setInTemporaryBatchNotificationMode(boolean value) {

        fInTemporaryBatchNotificationMode = value;
    }

    /**
     * @param value true or false whether to set the fInSilentBatchNotificationMode flag
     */
    private void setInSilentBatchNotificationMode(boolean value) {

        fInSilentBatchNotificationMode = value;
    }

    /**
     * Start silent notification pause; calls
     * setBatchNotificationMode().
     */
    @Override
    public void batchNotificationStartSilent(IProject project) {

        // Takes effect when the outermost batch ends: queued projects are reindexed without a
        // dialog, unless a temporary start also set its flag.
        setInSilentBatchNotificationMode(true);

        setBatchNotificationMode(true);

    }

    /**
     * Stop notification pause; calls
     * setBatchNotificationMode() and then rebuildIndex() for the queued projects.
     */
    @Override
    public void batchNotificationEnd(IProject project) {

        // Decrement first, so only the end that brings the count to zero gets past the batch check
        // in rebuildIndex; inner ends just return false.
        setBatchNotificationMode(false);

        // Passing null adds nothing and acts on the projects already queued.
        rebuildIndex(null, null);

    }
}
