/*
 * Creates a project with two build specs and checks when a build data change asks whether to
 * rebuild the index. Each test sets or clears the remembered answer stored under the dialog title,
 * which is reset after every test. The tests also cover batch notification, where changes are
 * queued between start and end calls and decided at the outermost end. A temporary batch drops its
 * queue, and a silent batch rebuilds without asking.
 */
package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.ui.index.WRRebuildIndexDialog;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.shell.core.ShellApplication;
import com.belretec.ui.jface.WROptionalMessageDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexChangeListener;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A build data change asks whether to rebuild the index, remembers the answer, and batches. */
public class RebuildIndexDialogTest {
	private static IProject fProject;
	/**
	 * A singleton shared by the tests. Batch state set through it or through the static methods
	 * persists between tests.
	 */
	private static final WRRebuildIndexDialog fDialog = WRRebuildIndexDialog.getInstance();

	@BeforeAll
	static void createProject() throws Exception {
		// Written before the project is created, so creation reads this setting for the
		// UserProject type.
		Files.writeString(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("installregistry.properties").toPath(),
				"projectType.none.UserProject.managedPreprocessor=true\n");
		StringBuilder errors = new StringBuilder();
		ShellApplication.runLine("project create -name rebuild -type UserProject -buildspecs Debug,Release -active Debug",
				(success, result) -> errors.append(success ? "" : result));
		CCorePlugin.getIndexManager().joinIndexer(30000, new NullProgressMonitor());
		assertEquals("", errors.toString());
		fProject = ResourcesPlugin.getWorkspace().getRoot().getProject("rebuild");
	}

	@AfterEach
	void forget() {
		// Resets the remembered answer so one test's decision does not reach the next.
		WROptionalMessageDialog.getPreferenceStore().setToDefault(Messages.WRRebuildIndexDialog_title);
	}

	private static void remember(String decision) {
		WROptionalMessageDialog.getPreferenceStore().setValue(Messages.WRRebuildIndexDialog_title, decision);
	}

	@Test
	public void activeBuildSpecChangeAsksAndReindexes() throws Exception {
		AtomicInteger changes = new AtomicInteger();
		// Counts only index events for this project, since other projects may be indexed at the
		// same time.
		IIndexChangeListener listener = event -> {
			if (event.getAffectedProject().getProject().equals(fProject)) {
				changes.incrementAndGet();
			}
		};
		CCorePlugin.getIndexManager().addIndexChangeListener(listener);
		AtomicInteger scannerInfoChanges = new AtomicInteger();
		WRPreprocessorInfoManager.getInstance().subscribe(fProject, (resource, info) -> scannerInfoChanges.incrementAndGet());
		try {
			// Checks the remember toggle, firing Selection so the dialog records it, then answers
			// Yes. Together these store "always".
			Dialogs.onShell(Messages.WRRebuildIndexDialog_title, shell -> {
				Button toggle = Dialogs.find(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
				toggle.setSelection(true);
				toggle.notifyListeners(SWT.Selection, null);
				Dialogs.press(shell, IDialogConstants.YES_ID);
			});
			// Changing the active build spec is the build data change that opens the question.
			WRBuildManager.getInstance().setActiveBuildSpec(fProject, "Release");
			// Jobs may call syncExec, so the event loop must run while they finish.
			Dialogs.waitForJobs();
			assertEquals(MessageDialogWithToggle.ALWAYS,
					WROptionalMessageDialog.getPreferenceStore().getString(Messages.WRRebuildIndexDialog_title));
			CCorePlugin.getIndexManager().joinIndexer(30000, new NullProgressMonitor());
			// Drains pending events so index change notifications queued for the UI thread are
			// counted.
			while (Display.getCurrent().readAndDispatch()) {
				// let the index events arrive
			}
			assertTrue(changes.get() > 0, "the index of the project was not rebuilt");
			// The scanner info subscribers are told, and CDT's active configuration follows
			assertTrue(scannerInfoChanges.get() > 0, "the scanner info subscribers were not told");
			assertEquals("Release", CCorePlugin.getDefault().getProjectDescription(fProject, false).getActiveConfiguration().getName());
		} finally {
			CCorePlugin.getIndexManager().removeIndexChangeListener(listener);
		}
	}

	@Test
	public void rememberedDecisionIsNotAskedAgain() {
		// With an answer remembered, rebuildIndex returns it without a dialog: false for never and
		// true for always.
		remember(MessageDialogWithToggle.NEVER);
		assertFalse(WRRebuildIndexDialog.rebuildIndex(null, List.of(fProject)));
		remember(MessageDialogWithToggle.ALWAYS);
		assertTrue(WRRebuildIndexDialog.rebuildIndex(null, List.of(fProject)));
	}

	/** The IDE's build properties editor: a saved change of another build property asks too. */
	@Test
	public void buildPropertyChangeAsks() throws Exception {
		remember(MessageDialogWithToggle.ALWAYS);
		// Inside a batch the property change is queued instead of asked about.
		fDialog.batchNotificationStart(fProject);
		WRProjectPropertyManager.setProperty(fProject, "defines", "-DCHANGED");
		Dialogs.waitForJobs();
		// Leaving batch mode lets the null-list call below act on the queue. True shows that the
		// property change reached it.
		WRRebuildIndexDialog.setBatchNotificationMode(false);
		assertTrue(WRRebuildIndexDialog.rebuildIndex(null, null), "the change was not told");
	}

	@Test
	public void batchModes() {
		remember(MessageDialogWithToggle.ALWAYS);
		// nested batches: only the outermost end decides
		fDialog.batchNotificationStart(fProject);
		fDialog.batchNotificationStart(fProject);
		// Inside a batch the call returns false and only queues the project.
		assertFalse(WRRebuildIndexDialog.rebuildIndex(null, List.of(fProject)));
		fDialog.batchNotificationEnd(fProject);
		// After one end of two nested starts, batch mode is still on.
		assertTrue(WRRebuildIndexDialog.getBatchNotificationMode());
		fDialog.batchNotificationEnd(fProject);
		assertFalse(WRRebuildIndexDialog.getBatchNotificationMode());
		// The outermost end already took the queue, so nothing is left.
		assertFalse(WRRebuildIndexDialog.rebuildIndex(null, null), "the end did not take the queued project");

		// a temporary batch drops what it collected
		fDialog.batchNotificationStartTemporary(fProject);
		WRRebuildIndexDialog.rebuildIndex(null, List.of(fProject));
		// Switching the mode off after a temporary start discards the queue rather than acting on
		// it.
		WRRebuildIndexDialog.setBatchNotificationMode(false);
		assertFalse(WRRebuildIndexDialog.rebuildIndex(null, null));

		// a silent batch reindexes without asking, even against a remembered "no"
		remember(MessageDialogWithToggle.NEVER);
		fDialog.batchNotificationStartSilent(fProject);
		WRRebuildIndexDialog.rebuildIndex(null, List.of(fProject));
		WRRebuildIndexDialog.setBatchNotificationMode(false);
		// The silent batch keeps its queue and reports a rebuild even though "never" is
		// remembered.
		assertTrue(WRRebuildIndexDialog.rebuildIndex(null, null));
	}
}
