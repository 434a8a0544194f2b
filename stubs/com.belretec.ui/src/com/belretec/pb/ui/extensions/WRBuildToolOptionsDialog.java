// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.ui.extensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The build tool options dialog: the option pages of the first provider contributed to
 * com.belretec.ui.buildToolOptionsUIProvider that has options for the tool, a tree of their
 * categories, and the tool's command line, which the pages change and which, edited by hand, changes
 * the pages.
 */
public class WRBuildToolOptionsDialog extends Dialog implements IWRBuildToolOptionsDialog {
	private final String fToolId;
	private String fCommandLine;
	private IWRBuildToolOptionsUIProvider fProvider;
	private Text fCommandText;
	private boolean fUpdating;

	public WRBuildToolOptionsDialog(Shell parent, String toolId, String commandLine) {
		super(parent);
		fToolId = toolId;
		fCommandLine = commandLine;
	}

	/** The provider with options for the tool, or null. */
	public IWRBuildToolOptionsUIProvider getProvider() throws CoreException {
		if (fProvider == null) {
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.belretec.ui.buildToolOptionsUIProvider")) { //$NON-NLS-1$
				IWRBuildToolOptionsUIProvider provider = (IWRBuildToolOptionsUIProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
				provider.setToolID(fToolId);
				if (provider.hasValidOptions()) {
					fProvider = provider;
					break;
				}
			}
		}
		return fProvider;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Tree tree = new Tree(area, SWT.BORDER | SWT.SINGLE);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		Composite pages = new Composite(area, SWT.NONE);
		StackLayout stack = new StackLayout();
		pages.setLayout(stack);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 450;
		data.heightHint = 250;
		pages.setLayoutData(data);
		fCommandText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		data.heightHint = 50;
		fCommandText.setLayoutData(data);
		fCommandText.setText(fCommandLine);
		try {
			if (getProvider() != null) {
				fProvider.setParentDialog(this);
				fProvider.createContent(pages, tree);
				tree.setVisible(fProvider.needTree());
			}
		} catch (CoreException e) {
			Platform.getLog(WRBuildToolOptionsDialog.class).log(e.getStatus());
		}
		tree.addListener(SWT.Selection, event -> show(stack, pages, (TreeItem) event.item));
		if (tree.getItemCount() > 0) {
			tree.setSelection(tree.getItem(0));
			show(stack, pages, tree.getItem(0));
		}
		fCommandText.addModifyListener(event -> {
			if (!fUpdating) {
				fCommandLine = fCommandText.getText();
				updateUIFromCommandline();
			}
		});
		updateUIFromCommandline();
		return area;
	}

	/** Sets the pages from the command line, which meanwhile stays as it is. */
	private void updateUIFromCommandline() {
		if (fProvider != null) {
			fUpdating = true;
			try {
				fProvider.updateUIFromCommandline();
			} finally {
				fUpdating = false;
			}
		}
	}

	private static void show(StackLayout stack, Composite pages, TreeItem item) {
		if (item != null && item.getData() instanceof Control) {
			stack.topControl = (Control) item.getData();
			pages.layout();
		}
	}

	public String getCurrentCommandLine() {
		return fCommandLine;
	}

	public void createPageTitle(Composite parent, String title, int columns) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(title);
		label.setFont(JFaceResources.getBannerFont());
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, columns, 1));
	}

	/**
	 * Takes the removed option words out of the command line and appends the added ones it lacks,
	 * unless the pages are being set from the command line.
	 */
	public void updateOptions(List<String> added, List<String> removed) {
		if (fUpdating) {
			return;
		}
		List<String> words = new ArrayList<>(Arrays.asList(fCommandLine.trim().split("\\s+"))); //$NON-NLS-1$
		for (String option : removed) {
			words.removeAll(Arrays.asList(option.trim().split("\\s+"))); //$NON-NLS-1$
		}
		for (String option : added) {
			if (!option.isBlank() && !String.join(" ", words).contains(option.trim())) { //$NON-NLS-1$
				words.add(option.trim());
			}
		}
		words.remove(""); //$NON-NLS-1$
		fCommandLine = String.join(" ", words); //$NON-NLS-1$
		if (fCommandText != null && !fCommandText.isDisposed()) {
			fUpdating = true;
			fCommandText.setText(fCommandLine);
			fUpdating = false;
		}
	}
}
