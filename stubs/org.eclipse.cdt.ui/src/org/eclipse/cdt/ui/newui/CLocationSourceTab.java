// Stand-in for Eclipse CDT UI (org.eclipse.cdt.ui, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.ui.newui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICExclusionPatternPathEntry;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The source location tab: the source folders of the configuration with their exclusion patterns.
 * "Add Folder...", "Edit Filter..." (patterns separated by commas) and "Delete" change the list;
 * the changed list is set into the page's copy of the configuration and saved on OK or Apply.
 */
public class CLocationSourceTab {
	protected Composite usercomp;
	protected AbstractPage page;
	protected Table fTable;
	private Label fBackground;
	private ICResourceDescription fCfgd;

	public void createControls(Composite parent) {
		usercomp = new Composite(parent, SWT.NONE);
		usercomp.setLayout(new GridLayout(2, false));
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));
		fBackground = new Label(usercomp, SWT.NONE);
		fBackground.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		fTable = new Table(usercomp, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		fTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite buttons = new Composite(usercomp, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		button(buttons, "Add Folder...", this::addFolder); //$NON-NLS-1$
		button(buttons, "Edit Filter...", this::editFilter); //$NON-NLS-1$
		button(buttons, "Delete", this::delete); //$NON-NLS-1$
	}

	private void button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
	}

	protected void setBackgroundText(String text) {
		fBackground.setText(text != null ? text : ""); //$NON-NLS-1$
	}

	/** The tab shows for projects with a CDT description. */
	protected boolean canBeVisible() {
		return page.getResDesc() != null;
	}

	protected void updateData(ICResourceDescription cfgd) {
		fCfgd = cfgd;
		fTable.removeAll();
		if (cfgd == null) {
			return;
		}
		for (ICExclusionPatternPathEntry entry : getEntries(cfgd)) {
			StringBuilder text = new StringBuilder(entry.getFullPath().toString());
			if (entry.getExclusionPatterns().length > 0) {
				text.append("   excluded: "); //$NON-NLS-1$
				for (int i = 0; i < entry.getExclusionPatterns().length; i++) {
					text.append(i > 0 ? ", " : "").append(entry.getExclusionPatterns()[i]); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			new TableItem(fTable, SWT.NONE).setText(text.toString());
		}
	}

	public ICExclusionPatternPathEntry[] getEntries(ICResourceDescription cfgd) {
		return cfgd.getConfiguration().getSourceEntries();
	}

	public void setEntries(ICResourceDescription cfgd, ICExclusionPatternPathEntry[] data) {
		try {
			cfgd.getConfiguration().setSourceEntries(Arrays.copyOf(data, data.length, ICSourceEntry[].class));
		} catch (CoreException e) {
			Platform.getLog(CLocationSourceTab.class).log(e.getStatus());
		}
		updateData(cfgd);
	}

	private void addFolder() {
		InputDialog dialog = new InputDialog(usercomp.getShell(), "Add Folder", "Project folder:", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (dialog.open() == Window.OK && !dialog.getValue().isBlank()) {
			List<ICExclusionPatternPathEntry> entries = new ArrayList<>(Arrays.asList(getEntries(fCfgd)));
			entries.add(new CSourceEntry(page.getProject().getFullPath().append(dialog.getValue().trim()), null, ICSettingEntry.VALUE_WORKSPACE_PATH));
			setEntries(fCfgd, entries.toArray(new ICExclusionPatternPathEntry[0]));
		}
	}

	private void editFilter() {
		int index = fTable.getSelectionIndex();
		if (index < 0) {
			return;
		}
		ICExclusionPatternPathEntry[] entries = getEntries(fCfgd);
		StringBuilder patterns = new StringBuilder();
		for (IPath pattern : entries[index].getExclusionPatterns()) {
			patterns.append(patterns.length() > 0 ? "," : "").append(pattern); //$NON-NLS-1$ //$NON-NLS-2$
		}
		InputDialog dialog = new InputDialog(usercomp.getShell(), "Exclusion Filter", "Excluded patterns, separated by commas:", //$NON-NLS-1$ //$NON-NLS-2$
				patterns.toString(), null);
		if (dialog.open() == Window.OK) {
			List<IPath> excluded = new ArrayList<>();
			for (String pattern : dialog.getValue().split(",")) { //$NON-NLS-1$
				if (!pattern.isBlank()) {
					excluded.add(new Path(pattern.trim()));
				}
			}
			entries = entries.clone();
			entries[index] = new CSourceEntry(entries[index].getFullPath(), excluded.toArray(new IPath[0]), entries[index].getFlags());
			setEntries(fCfgd, entries);
		}
	}

	private void delete() {
		int index = fTable.getSelectionIndex();
		if (index >= 0) {
			List<ICExclusionPatternPathEntry> entries = new ArrayList<>(Arrays.asList(getEntries(fCfgd)));
			entries.remove(index);
			setEntries(fCfgd, entries.toArray(new ICExclusionPatternPathEntry[0]));
		}
	}

	/** Saves the page's copy of the description (src and dst are the same copy here). */
	public void performApply(ICResourceDescription src, ICResourceDescription dst) {
		// Both arguments are ignored and the page's whole description is saved, unlike CDT's tab,
		// which copies the source entries of src into dst.
		save();
	}

	protected void performOK() {
		save();
	}

	protected void performCancel() {
	}

	private void save() {
		try {
			page.saveDescription();
		} catch (CoreException e) {
			Platform.getLog(CLocationSourceTab.class).log(e.getStatus());
		}
		updateData(page.getResDesc());
	}
}
