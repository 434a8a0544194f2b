/*
 * Resolves a named or default workspace project into an open C/C++ model project, reporting each
 * failure through the callback and returning null. It also blocks until the CDT indexer is idle.
 */
package com.belretec.cdt.core.commands;

import com.belretec.cdt.core.nls.Messages;
import com.belretec.pb.core.project.commands.AbstractProjectCommand;
import com.belretec.shell.core.interfaces.ICommand;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractCDTCommand extends AbstractProjectCommand {

	/**
	 * A null name falls back to getProject(). Any exception thrown while checking, such as one for
	 * an invalid name, is reported as an invalid project name.
	 */
	protected ICProject getOpenCDTProject(String name, ICommand.DoneExecute callback) {
		try {
			IProject p;
			if (name != null) {
				p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			} else {
				p = getProject();
			}
			if (p == null) {
				reportError(callback, Messages.AbstractCDTCommand_error_projectNotSpecified);
				return null;
			} else if (!p.exists()) {
				reportError(callback, MessageFormat.format(Messages.ExportCDTIndexCommand_error_projectDoesNotExist, name));
				return null;
			} else if (!p.isOpen()) {
				reportError(callback, MessageFormat.format(Messages.ExportCDTIndexCommand_error_projectNotOpen, name));
				return null;
			} else if (!hasCDTNature(p)) {
				reportError(callback, MessageFormat.format(Messages.ExportCDTIndexCommand_error_noCDTProject, name));
				return null;
			}
			return CoreModel.getDefault().create(p);
		} catch (Exception e) {
			reportError(callback, MessageFormat.format(Messages.ExportCDTIndexCommand_error_invalidProjectName, name));
			return null;
		}
	}

	protected void waitForIndexer(ICProject cproject, IProgressMonitor monitor) throws InterruptedException {
		waitForIndexer(Collections.singletonList(cproject), monitor);
	}

	/**
	 * Polls until no listed project has postponed indexer setup and the indexer is idle, or until
	 * the monitor is cancelled; cancellation also returns normally. The sleep doubles from 100 ms
	 * through 100, 200, 400, 800 and 1600, then stays at 1600 because doubling stops once the wait
	 * reaches 1000.
	 */
	protected void waitForIndexer(List<ICProject> cprojects, IProgressMonitor monitor) throws InterruptedException {
		IIndexManager indexManager= CCorePlugin.getIndexManager();
		int wait= 0;
		while (!monitor.isCanceled()) {
			if (!isIndexerSetupPostponed(indexManager, cprojects) && indexManager.isIndexerIdle()) {
				return;
			}
			// The task is started only on the first wait, so an already idle indexer returns
			// without touching the monitor.
			if (wait == 0)  {
				wait= 100;
				monitor.beginTask(Messages.AbstractCDTCommand_msg_waitForIndexer, IProgressMonitor.UNKNOWN);
			}
			Thread.sleep(wait);
			if (wait < 1000) {
				wait*= 2;
			}
		}
	}

	/**
	 * Returns true as soon as any project is postponed; an empty list gives false.
	 */
	private boolean isIndexerSetupPostponed(IIndexManager indexManager, List<ICProject> cprojects) {
		for (ICProject cproject : cprojects) {
			if (indexManager.isIndexerSetupPostponed(cproject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A project counts as a CDT project if it has either the C or the C++ nature.
	 */
	protected boolean hasCDTNature(IProject project) {
		if (!CoreModel.hasCNature(project) && !CoreModel.hasCCNature(project)) { 
			return false;
		}
		return true;
	}

}
