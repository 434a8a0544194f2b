/*
 * Creates a shared project once, then opens its property dialogs without blocking and drives the
 * controls on the UI thread: it types into fields, presses buttons and fires the events a user's
 * clicks would fire. Each modal sub-dialog is answered by a Dialogs.onShell handler registered
 * before the press that opens it, because that press runs the dialog's own event loop. After
 * pressing OK, the tests read the stored settings back, in some cases after clearing the cache,
 * and assert on what was saved.
 */
package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRPreprocessorUtils;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.cdt.ui.indexersetup.SAPreprocessorOptionsPropertyPage;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.shell.core.ShellApplication;
import com.belretec.ui.jface.WROptionalMessageDialog;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The project's property pages, driven through their controls as a user does. */
public class PropertyPagesTest {
	/**
	 * Created once in createProject and shared by every test in this class except the advanced-tab
	 * test, so earlier tests' saved settings stay on it.
	 */
	private static IProject fProject;

	/** A project made by the shell, once the creation contributor's job has given it its configurations. */
	private static IProject create(String name, String buildSpecs) {
		// Collects the text of each failed shell result. An empty string therefore means the
		// command succeeded.
		StringBuilder errors = new StringBuilder();
		ShellApplication.runLine("project create -name " + name + " -type UserProject -buildspecs " + buildSpecs + " -active Debug",
				(success, result) -> errors.append(success ? "" : result));
		assertEquals("", errors.toString());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Pumps events for up to 30 seconds until CDT has a project description. After that
		// deadline the project is returned anyway, so a slow contributor surfaces as a failure in
		// the calling test.
		long end = System.currentTimeMillis() + 30000;
		while (CoreModel.getDefault().getProjectDescription(project, false) == null && System.currentTimeMillis() < end) {
			Display.getCurrent().readAndDispatch();
		}
		return project;
	}

	@BeforeAll
	static void createProject() throws Exception {
		fProject = create("props", "Debug");
		// Waits up to 30000 ms for the indexer to settle before any page is opened.
		CCorePlugin.getIndexManager().joinIndexer(30000, new NullProgressMonitor());
		// Remembers "never" for the rebuild-index question, so that pressing OK on a page does not
		// stop the test with that dialog.
		WROptionalMessageDialog.getPreferenceStore().setValue(Messages.WRRebuildIndexDialog_title, MessageDialogWithToggle.NEVER);
	}

	private static PreferenceDialog open(IProject project, String pageId) {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(), project, pageId, null, null);
		// Without this, open would run the dialog's event loop until it closed, and the test could
		// not reach the controls.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	@Test
	public void preprocessorOptionsPageSavesPrivateSettings() throws Exception {
		// The folder must exist before the add-path dialog is given its name.
		fProject.getFolder("inc").create(true, true, null);
		PreferenceDialog dialog = open(fProject, "com.belretec.cdt.ui.preprocessorOptions");
		TabFolder folder = Dialogs.find(dialog.getShell(), TabFolder.class).get(0);

		// Registered before the Add press so the polling timer fires inside the modal dialog's
		// event loop.
		Dialogs.onShell(Messages.SAAddPathDialog_title, shell -> {
			Dialogs.find(shell, Text.class).get(0).setText("inc");
			Dialogs.press(shell, IDialogConstants.OK_ID);
		});
		Dialogs.press(folder.getItem(0).getControl(), Messages.SAIncludePathsTab_addPath_button_label);
		// a path relative to the project resolves against its location
		Tree tree = Dialogs.find(folder.getItem(0).getControl(), Tree.class).get(0);
		// Firing Expand lets any expand listener fill the node's children before the item is
		// opened and searched.
		Event expand = new Event();
		expand.item = tree.getItem(0);
		tree.notifyListeners(SWT.Expand, expand);
		tree.getItem(0).setExpanded(true);
		// Fails with NoSuchElementException if no child is named "inc".
		TreeItem inc = Arrays.stream(tree.getItem(0).getItems()).filter(item -> item.getText().equals("inc")).findFirst().get();
		// The second column shows the relative path resolved against the project location.
		assertEquals(fProject.getLocation().append("inc").toString(), inc.getText(1));

		// Tab 1 holds the defines. The first text field of the define dialog is the name and the
		// second is the value.
		folder.setSelection(1);
		Dialogs.onShell(Messages.SAAddDefineDialog_title, shell -> {
			Dialogs.find(shell, Text.class).get(0).setText("UIDEF");
			Dialogs.find(shell, Text.class).get(1).setText("4");
			Dialogs.press(shell, IDialogConstants.OK_ID);
		});
		Dialogs.press(folder.getItem(1).getControl(), Messages.SADefinesTab_addDefine_button_label);
		Dialogs.onShell(Messages.SAAddUndefineDialog_title, shell -> {
			Dialogs.find(shell, Text.class).get(0).setText("UIUNDEF");
			Dialogs.press(shell, IDialogConstants.OK_ID);
		});
		Dialogs.press(folder.getItem(1).getControl(), Messages.SADefinesTab_addUndefine_button_label);
		Dialogs.press(dialog.getShell(), IDialogConstants.OK_ID);

		// Clearing the cache makes getPrivateInfo read what the OK press stored, not what was held
		// in memory.
		WRUserInfoManager.getInstance().clearCache(fProject);
		WRPreprocessorInfo info = WRUserInfoManager.getInstance().getPrivateInfo(fProject);
		assertTrue(Arrays.asList(info.getIncludePaths()).contains("inc"), Arrays.toString(info.getIncludePaths()));
		assertEquals("4", info.getDefinedSymbols().get("UIDEF"));
		assertEquals(List.of("UIUNDEF"), Arrays.asList(info.getUndefinedSymbols()));
	}

	@Test
	public void exclusionFiltersPageStoresPatterns() {
		PreferenceDialog dialog = open(fProject, "com.belretec.cdt.ui.exclusionFilters");
		// The first table row must be selected, because Edit Filter acts on the selection.
		Dialogs.find(dialog.getShell(), Table.class).get(0).select(0);
		Dialogs.onShell("Exclusion Filter", shell -> {
			Dialogs.find(shell, Text.class).get(0).setText("gen/**");
			Dialogs.press(shell, IDialogConstants.OK_ID);
		});
		Dialogs.press(dialog.getShell(), "Edit Filter...");
		Dialogs.press(dialog.getShell(), IDialogConstants.OK_ID);

		// Reads the active configuration's first source entry, which is the row edited above.
		ICSourceEntry[] entries = CoreModel.getDefault().getProjectDescription(fProject, false).getActiveConfiguration().getSourceEntries();
		assertEquals("gen/**", entries[0].getExclusionPatterns()[0].toString());

		// cancelling with edits asks whether to keep them
		dialog = open(fProject, "com.belretec.cdt.ui.exclusionFilters");
		Dialogs.find(dialog.getShell(), Table.class).get(0).select(0);
		Dialogs.onShell("Exclusion Filter", shell -> {
			Dialogs.find(shell, Text.class).get(0).setText("gen/**,old/**");
			Dialogs.press(shell, IDialogConstants.OK_ID);
		});
		Dialogs.press(dialog.getShell(), "Edit Filter...");
		// Answering "Yes" to the cancel question keeps the edit, which is why two patterns are
		// stored even though Cancel was pressed.
		Dialogs.onShell(Messages.SAExclusionFilterPage_cancel_title, shell -> Dialogs.press(shell, "Yes"));
		Dialogs.press(dialog.getShell(), IDialogConstants.CANCEL_ID);
		entries = CoreModel.getDefault().getProjectDescription(fProject, false).getActiveConfiguration().getSourceEntries();
		assertEquals(2, entries[0].getExclusionPatterns().length, "the kept edit was not stored");
	}

	@Test
	public void readOnlyCProjectPinsWarningUntilMadeWritable() throws Exception {
		// Marks .cproject read-only through the workspace so the page opens in its read-only
		// state.
		ResourceAttributes attributes = fProject.getFile(".cproject").getResourceAttributes();
		attributes.setReadOnly(true);
		fProject.getFile(".cproject").setResourceAttributes(attributes);
		PreferenceDialog dialog = open(fProject, "com.belretec.cdt.ui.preprocessorOptions");
		SAPreprocessorOptionsPropertyPage page = (SAPreprocessorOptionsPropertyPage) dialog.getSelectedPage();
		assertEquals(Messages.SAPreprocessorOptionsPropertyPage_Warning_Readonly_message, page.getMessage());
		// The read-only warning stays in place, so another message set on the page does not
		// replace it.
		page.setMessage("other", IMessageProvider.INFORMATION);
		assertEquals(Messages.SAPreprocessorOptionsPropertyPage_Warning_Readonly_message, page.getMessage());

		// the workspace's validateEdit asks the user
		Dialogs.onShell("File '/props/.cproject' is read-only.", shell -> Dialogs.press(shell, "Yes"));
		// The validateEdit prompt opened by this press is answered by the handler registered just
		// above.
		Dialogs.press(dialog.getShell(), Messages.SAPreprocessorOptionsPropertyPage_Make_writable_button_label);
		assertFalse(fProject.getFile(".cproject").isReadOnly());
		// Once the file is writable, the button is disabled and the page shows no message.
		assertFalse(page.fSetWriteableButton.isEnabled());
		assertNull(page.getMessage());
		// Closed directly, since no OK or Cancel was pressed.
		dialog.close();
	}

	@Test
	public void includePathsFromCommandKeepTheOrderTheUserGives() {
		PreferenceDialog dialog = open(fProject, "com.belretec.cdt.ui.preprocessorOptions");
		Control tab = Dialogs.find(dialog.getShell(), TabFolder.class).get(0).getItem(0).getControl();
		Dialogs.onShell(Messages.SAAddFromCommandDialog_title, shell -> {
			// Covers "-I" both attached to and separated from its path, an "-iquote" path that
			// goes to the local list, and a "-D" that this tab must drop.
			Dialogs.find(shell, Text.class).get(0).setText("gcc -I/one -iquote /q -I /two -DIGNORED -c a.c");
			Dialogs.press(shell, IDialogConstants.OK_ID);
		});
		Dialogs.press(tab, Messages.common_addFromCommandButton_label);

		Tree tree = Dialogs.find(tab, Tree.class).get(0);
		Event expand = new Event();
		expand.item = tree.getItem(0);
		tree.notifyListeners(SWT.Expand, expand);
		tree.getItem(0).setExpanded(true);
		TreeItem two = Arrays.stream(tree.getItem(0).getItems()).filter(item -> item.getText().equals("/two")).findFirst().get();
		tree.setSelection(two);
		// Firing Selection lets the tab update for the new selection before Up is pressed.
		tree.notifyListeners(SWT.Selection, null);
		// Up moves "/two" above "/one", which was added before it from the command.
		Dialogs.press(tab, Messages.SAIncludePathsTab_up_button_label);
		Dialogs.press(dialog.getShell(), IDialogConstants.OK_ID);

		WRUserInfoManager.getInstance().clearCache(fProject);
		WRPreprocessorInfo info = WRUserInfoManager.getInstance().getPrivateInfo(fProject);
		List<String> paths = Arrays.asList(info.getIncludePaths());
		// indexOf returns -1 for a missing path, so the >= 0 check keeps an absent "/two" from
		// passing the order test.
		assertTrue(paths.indexOf("/two") < paths.indexOf("/one") && paths.indexOf("/two") >= 0, paths.toString());
		assertEquals(List.of("/q"), Arrays.asList(info.getLocalIncludePath()));
		assertFalse(info.getDefinedSymbols().containsKey("IGNORED"), "the include paths tab takes no defines");
	}

	@Test
	public void advancedTabFixesTheIndexerBuildSpec() {
		// A separate project with two build specs gives the combo a "Release" entry to choose.
		IProject project = create("fixed", "Debug,Release");
		PreferenceDialog dialog = open(project, "com.belretec.cdt.ui.preprocessorOptions");
		TabFolder folder = Dialogs.find(dialog.getShell(), TabFolder.class).get(0);
		folder.setSelection(2);
		Control tab = folder.getItem(2).getControl();
		// Selects only the fixed-build-spec radio and fires Selection on every radio, so the page
		// also sees the others being deselected.
		for (Button radio : Dialogs.find(tab, Button.class)) {
			if ((radio.getStyle() & SWT.RADIO) != 0) {
				radio.setSelection(radio.getText().equals(Messages.SAAdvancedTab_button_fixedbuildspec_label));
				radio.notifyListeners(SWT.Selection, null);
			}
		}
		Combo specs = Dialogs.find(tab, Combo.class).get(0);
		specs.select(Arrays.asList(specs.getItems()).indexOf("Release"));
		specs.notifyListeners(SWT.Selection, null);
		Dialogs.press(dialog.getShell(), IDialogConstants.OK_ID);

		assertEquals("Release", WRPreprocessorUtils.getIndexerBuildSpecToUse(project));
	}
}
