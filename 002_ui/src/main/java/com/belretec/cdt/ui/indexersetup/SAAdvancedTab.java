/*
 * Builds a property-page tab with two groups: one chooses which build spec the indexer uses (the
 * project's active one, its default one, or a fixed one picked from a combo), and one shows or
 * edits the compiler inspection commands that query include paths and macro definitions for C and
 * C++. Every choice is kept as a project persistent property keyed by WRPreprocessorInfoManager
 * constants, and updateIndexerBuildSpecSettings reads those properties back to refresh the
 * widgets. A radio or combo change stores the build spec choice and rebuilds the index. When the
 * resolved spec then differs from the current indexer spec, the change also writes the command
 * properties and calls syncronize, which clears overridden commands, refreshes the widgets and
 * notifies the container. Widgets exist only after createContents has run, which is why
 * initializeData is gated by fIsDisposed.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.core.project.WRBuildUtils;
import com.belretec.cdt.core.project.WRCompilerInspectionInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.ui.activator.WRCDTUIPlugin;
import com.belretec.cdt.ui.index.WRRebuildIndexDialog;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The SA advanced tab allows setting up the compiler inspection commands
 * for querying preprocessor information.  It also allows to setup a different 
 * build spec for the indexing phase of a managed project.
 *
 */
public class SAAdvancedTab extends SAAbstractPreprocessorOptionsTab {

	/**
	 * Three-column group holding the checkbox and four label/text rows; it is re-laid out whenever
	 * a defines row is shown or hidden.
	 */
	private Group fCompilerInspectionGroup;
    /**
     * When checked, commands come from the indexer build spec and the command properties are
     * cleared. Its stored form is an absent fUseCommandFromIndexerBuildSpec property, while the
     * string "FALSE" means the texts typed here are used.
     */
    public Button fUseCompilerInspectionCommandFromBuildSpec;

	/**
	 * Shows the includes wording when a separate defines command exists, and the single-command
	 * wording otherwise.
	 */
	private Label fCompilerInspectionIncludesCommandLabelC;
	private Text fCompilerInspectionIncludesCommandTextC;

	/**
	 * The defines label and text are hidden when only one combined command exists;
	 * updatePersistentProperties then skips the hidden text.
	 */
	private Label fCompilerInspectionDefinesCommandLabelC;
	private Text fCompilerInspectionDefinesCommandTextC;

	private Label fCompilerInspectionIncludesCommandLabelCpp;
	private Text fCompilerInspectionIncludesCommandTextCpp;

	private Label fCompilerInspectionDefinesCommandLabelCpp;
	private Text fCompilerInspectionDefinesCommandTextCpp;

	private Group fBuildContextGroup;
	/**
	 * The three radios share one parent group, so SWT keeps exactly one of them selected.
	 */
	public Button fUseActiveBuildSpecButton;
	public Button fUseDefaultBuildSpecButton;
	public Button fUseFixedBuildSpecButton;
	/**
	 * Read-only drop-down of the build's spec names, enabled only while the fixed radio is
	 * selected.
	 */
	public Combo fBuildSpecsCombo;	
	/**
	 * Starts true so that initializeData does nothing until createContents has built every widget
	 * field it touches.
	 */
	private boolean fIsDisposed = true;
	/**
	 * Grey labels beside the active and default radios, showing the resolved spec name in
	 * parentheses, e.g. "(debug)".
	 */
	private CLabel fActiveBuildSpecLabel;
	private CLabel fDefaultBuildSpecLabel;
	
	/**
	 * Create a new instance of the SAAdvancedTab
	 * 
	 * @param container the SA preprocessor options property page
	 */
	protected SAAdvancedTab(SAPreprocessorOptionsPropertyPage container) {
		super(container);
	}

	/**
	 * Returns the tab label
	 * 
	 * @return the tab label
	 */
	@Override
	protected String getTabLabel() {
		return Messages.SAAdvancedTab_Tab_label;
	}

	@Override
	protected void createTabContents(TabFolder folder) {
		// Two-column grid filled by the single composite that createContents returns.
		Composite usercomp  = new Composite(folder, SWT.NONE);
		usercomp.setFont(folder.getFont());
		usercomp.setLayout(new GridLayout(2, false));
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		createContents(usercomp);
		TabItem tabItem = new TabItem(folder, SWT.NONE);
		tabItem.setText(getTabLabel());
		tabItem.setControl(usercomp);		
	}

	/**
	 * All widgets are created before fIsDisposed is cleared and initializeData and
	 * updateEnabledStates run, because both dereference every widget field.
	 */
	protected Control createContents(Composite usercomp) {
		Composite  composite = new Composite(usercomp, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Doubles the default vertical gap so the two groups stand apart; zero margins align them
		// with the tab edge.
		layout.verticalSpacing *= 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(usercomp.getFont());
		
		ArrayList<Control> allcontrols = new ArrayList<Control>();

		// Create the context group controls
		fBuildContextGroup = new Group(composite, SWT.NONE);
		fBuildContextGroup.setText(Messages.SAAdvancedTab_buildSpec_group_label);
		fBuildContextGroup.setFont(composite.getFont());
		fBuildContextGroup.setLayout(new GridLayout(2, false));
		fBuildContextGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Each radio listener follows the same order: store the choice and rebuild the index, then
		// push command properties and resync only if the resolved spec changed, then refresh
		// enabled states.
		fUseActiveBuildSpecButton = createRadioButton(fBuildContextGroup, Messages.SAAdvancedTab_button_activebuildspec_label);
		fUseActiveBuildSpecButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
				// SWT also sends a selection event to the radio that loses selection, so this
				// check limits the work to the newly selected button.
				if (fUseActiveBuildSpecButton.getSelection()) {
					updateBuildSpecTypeToUse();
	    			// The comparison runs after the choice is stored; if the resolved spec name
	    			// equals the current indexer spec, the command properties are left untouched.
	    			if (indexerBuildSpecHasChanged()) {
						updatePersistentProperties(fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						syncronize();
	    			}
					updateEnabledStates();
				}
	        }
	    });
		// Placed in the second grid column, so each radio and its label form one row.
		fActiveBuildSpecLabel = new CLabel(fBuildContextGroup, SWT.NONE);
		fActiveBuildSpecLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fActiveBuildSpecLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));

		fUseDefaultBuildSpecButton = createRadioButton(fBuildContextGroup, Messages.SAAdvancedTab_button_defaultbuildspec_label);
		fUseDefaultBuildSpecButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
				if (fUseDefaultBuildSpecButton.getSelection()) {
					updateBuildSpecTypeToUse();
	    			if (indexerBuildSpecHasChanged()) {
						updatePersistentProperties(fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						syncronize();
	    			}
					updateEnabledStates();
				}
	        }
	    });
		fDefaultBuildSpecLabel = new CLabel(fBuildContextGroup, SWT.NONE);
		fDefaultBuildSpecLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fDefaultBuildSpecLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		((GridData)fUseDefaultBuildSpecButton.getLayoutData()).verticalIndent = 1;

		fUseFixedBuildSpecButton = createRadioButton(fBuildContextGroup, Messages.SAAdvancedTab_button_fixedbuildspec_label);
		fUseFixedBuildSpecButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
				if (fUseFixedBuildSpecButton.getSelection()) {
					updateBuildSpecTypeToUse();
	    			if (indexerBuildSpecHasChanged()) {
						updatePersistentProperties(fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						syncronize();
	    			}
					updateEnabledStates();
				}
	        }
	    });
		// Second column of the fixed row; createContents does not fill it, since initializeData
		// and updateBuildSpecsList do.
		fBuildSpecsCombo = new Combo(fBuildContextGroup, SWT.DROP_DOWN|SWT.READ_ONLY);
		fBuildSpecsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fBuildSpecsCombo.setEnabled(false);
		fBuildSpecsCombo.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
				// A combo change matters only while the fixed radio is selected; otherwise the
				// chosen name is ignored until that radio is picked.
				if (fUseFixedBuildSpecButton.getSelection()) {
	    			if (indexerBuildSpecHasChanged()) {
	    				// Reset the old fixed build spec before using the new one
	    				try {
	    					// The stored fixed spec is cleared first because updateBuildSpecsList,
	    					// called during syncronize, prefers the stored value over the combo
	    					// text and would otherwise reselect the old name.
	    					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fcFixedBuildSpecToUse, null);
							updatePersistentProperties(fUseCompilerInspectionCommandFromBuildSpec.getSelection());
							syncronize();
							// Store the newly chosen fixed build spec, as the radio buttons store theirs.
							updateBuildSpecTypeToUse();
						} catch (CoreException e1) {
							e1.printStackTrace();
						}
	    			}
				}
	        }
	    });
		allcontrols.add(fBuildContextGroup);
		
		// Create the compiler inspection controls
		fCompilerInspectionGroup = new Group(composite, SWT.NONE);
		fCompilerInspectionGroup.setText(Messages.SAAdvancedTab_compilerInspection_group_label);
		fCompilerInspectionGroup.setFont(composite.getFont());
		fCompilerInspectionGroup.setLayout(new GridLayout(3, false));
		fCompilerInspectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Spans all three columns so the label/text rows below start on a fresh grid row.
		fUseCompilerInspectionCommandFromBuildSpec = new Button(fCompilerInspectionGroup, SWT.CHECK);
		fUseCompilerInspectionCommandFromBuildSpec.setText(Messages.SAAdvancedTab_compilerInspection_checkbox_label);
        fUseCompilerInspectionCommandFromBuildSpec.setFont(fCompilerInspectionGroup.getFont());
        GridData data = new GridData();
        data.horizontalSpan = 3;
        fUseCompilerInspectionCommandFromBuildSpec.setLayoutData(data);
        try {
            // Initialize the preprocessor check box
        	String useFromIndexerBuildSpec = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fUseCommandFromIndexerBuildSpec);
			// An absent property (null) or any value other than "FALSE" checks the box; on a
			// CoreException the box keeps SWT's default unchecked state.
			fUseCompilerInspectionCommandFromBuildSpec.setSelection(useFromIndexerBuildSpec == null || !useFromIndexerBuildSpec.equals("FALSE"));
		} catch (CoreException e2) {
		}
        // Toggling writes the properties first, with reset equal to the new state, then syncronize
        // refreshes the texts from build or storage, and only then are enabled states updated.
        fUseCompilerInspectionCommandFromBuildSpec.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
				updatePersistentProperties(fUseCompilerInspectionCommandFromBuildSpec.getSelection());
        		syncronize();
				updateEnabledStates();
	        }
	    });

	    // Create the c compiler inspection controls
		fCompilerInspectionIncludesCommandLabelC = new Label(fCompilerInspectionGroup, SWT.NONE);
		fCompilerInspectionIncludesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_includes_command_C);
		fCompilerInspectionIncludesCommandLabelC.setFont(fCompilerInspectionGroup.getFont());
		fCompilerInspectionIncludesCommandLabelC.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// Multi-line and wrapping, since inspection commands can be long single lines.
		fCompilerInspectionIncludesCommandTextC = new Text(fCompilerInspectionGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		fCompilerInspectionIncludesCommandTextC.setFont(fCompilerInspectionGroup.getFont());
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = 80;
		data.widthHint = 250;
		fCompilerInspectionIncludesCommandTextC.setLayoutData(data);
		
		fCompilerInspectionIncludesCommandLabelCpp = new Label(fCompilerInspectionGroup, SWT.NONE);
		fCompilerInspectionIncludesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_includes_command_Cpp);
		fCompilerInspectionIncludesCommandLabelCpp.setFont(fCompilerInspectionGroup.getFont());
		fCompilerInspectionIncludesCommandLabelCpp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		fCompilerInspectionIncludesCommandTextCpp = new Text(fCompilerInspectionGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		fCompilerInspectionIncludesCommandTextCpp.setFont(fCompilerInspectionGroup.getFont());
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = 80;
		data.widthHint = 250;
		fCompilerInspectionIncludesCommandTextCpp.setLayoutData(data);

		fCompilerInspectionDefinesCommandLabelC = new Label(fCompilerInspectionGroup, SWT.NONE);
		fCompilerInspectionDefinesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_defines_command_C);
		fCompilerInspectionDefinesCommandLabelC.setFont(fCompilerInspectionGroup.getFont());
		fCompilerInspectionDefinesCommandLabelC.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		fCompilerInspectionDefinesCommandTextC = new Text(fCompilerInspectionGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		fCompilerInspectionDefinesCommandTextC.setFont(fCompilerInspectionGroup.getFont());
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = 80;
		data.widthHint = 250;
		fCompilerInspectionDefinesCommandTextC.setLayoutData(data);
		
		fCompilerInspectionDefinesCommandLabelCpp = new Label(fCompilerInspectionGroup, SWT.NONE);
		fCompilerInspectionDefinesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_defines_command_Cpp);
		fCompilerInspectionDefinesCommandLabelCpp.setFont(fCompilerInspectionGroup.getFont());
		fCompilerInspectionDefinesCommandLabelCpp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		fCompilerInspectionDefinesCommandTextCpp = new Text(fCompilerInspectionGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		fCompilerInspectionDefinesCommandTextCpp.setFont(fCompilerInspectionGroup.getFont());
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = 80;
		data.widthHint = 250;
		fCompilerInspectionDefinesCommandTextCpp.setLayoutData(data);
		
		// Cleared only here, after every widget exists, so initializeData can proceed.
		fIsDisposed = false;
		initializeData();
		updateEnabledStates();
		
		return composite;
	}

	/**
	 * Update the persistent properties
	 * 
	 * @param reset should reset the properties
	 */
	protected void updatePersistentProperties(boolean reset) {
		// Callers pass the checkbox state as reset. With reset false, "FALSE" and the current
		// indexer spec name are stored; with reset true, both properties are removed, so
		// updateIndexerBuildSpecSettings later falls back to getIndexerBuildSpec().
		String useCommandFromIndexerBuildSpec = "FALSE";
		String inspectionBuildSpec = getIndexerBuildSpec();
		if (reset) {
			useCommandFromIndexerBuildSpec = null;
			inspectionBuildSpec = null;
		}
		try {
			getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fInspectionBuildSpec, inspectionBuildSpec);
			getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fUseCommandFromIndexerBuildSpec, useCommandFromIndexerBuildSpec);
			// SWT's isVisible is false if the control or any ancestor is hidden, so a hidden
			// defines row, or a tab that is not showing, leaves that stored command unchanged.
			if (fCompilerInspectionIncludesCommandTextC.isVisible()) {
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C, fCompilerInspectionIncludesCommandTextC.getText());
			}
			if (fCompilerInspectionIncludesCommandTextCpp.isVisible()) {
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp, fCompilerInspectionIncludesCommandTextCpp.getText());
			}
			if (fCompilerInspectionDefinesCommandTextC.isVisible()) {
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C, fCompilerInspectionDefinesCommandTextC.getText());
			}
			if (fCompilerInspectionDefinesCommandTextCpp.isVisible()) {
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp, fCompilerInspectionDefinesCommandTextCpp.getText());
			}
		} catch (CoreException e1) {
		}
	}

	/**
	 * Syncronize the changes up to the container
	 */
	protected void syncronize() {
		// With the checkbox on, every stored command and the flag are removed. The null flag then
		// makes updateIndexerBuildSpecSettings recompute the commands from the build spec.
		try {
			if (fUseCompilerInspectionCommandFromBuildSpec.getSelection()) {
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fUseCommandFromIndexerBuildSpec, null);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	
		// Widgets are refreshed from the now-updated properties before the container is told to
		// synchronize.
		updateIndexerBuildSpecSettings();
		getContainer().synchronize();
	}
	
	/**
	 * Create a radio button
	 * 
	 * @param parent the parent composite
	 * @param buttonText the text to put on the button
	 * @return the radio button
	 */
	protected Button createRadioButton(Composite parent, String buttonText) {
	    // Always attaches a GridData, which callers cast back to set indents.
	    Button button = new Button(parent, SWT.RADIO);
	    button.setFont(parent.getFont());
	    button.setText(buttonText);
	    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    button.setLayoutData(data);
	    return button;
	}
	
	/**
	 * Selection hook that only refreshes which controls are enabled.
	 */
	protected void onWidgetSelected(SelectionEvent e) {
		updateEnabledStates();
	}

	/**
	 * Update the enabled states
	 */
	public void updateEnabledStates() {
		// The guard skips the command widgets before createContents has run; the texts and labels
		// are enabled only while the checkbox is clear.
		if (fUseCompilerInspectionCommandFromBuildSpec != null) {
			fCompilerInspectionIncludesCommandLabelC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionIncludesCommandLabelCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionIncludesCommandTextC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionIncludesCommandTextCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionDefinesCommandLabelC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionDefinesCommandLabelCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionDefinesCommandTextC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
			fCompilerInspectionDefinesCommandTextCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
		}
		// The combo is usable only under the fixed radio.
		fBuildSpecsCombo.setEnabled(fUseFixedBuildSpecButton.getSelection());
	}
	
	protected void updateButtons() {
		updateEnabledStates();
	}

	/*
	 * Return the selected build spec type. One of __ActiveBuildSpec, __DefaultBuildSpec or the selected fixed build spec
	 */
	private String getSelectedBuildSpecType() {
		// Returns "__ActiveBuildSpec" when the group has not been built, and also when no radio
		// marker applies and the combo has no valid selection.
		if (fBuildContextGroup != null) {
			if (fUseActiveBuildSpecButton.getSelection())
				return "__ActiveBuildSpec";
			if (fUseDefaultBuildSpecButton.getSelection()) 
				return "__DefaultBuildSpec";
			int idx = fBuildSpecsCombo.getSelectionIndex();
			// Bounds check against the item count, because getSelectionIndex returns -1 when
			// nothing is selected.
			if (idx >= 0 && idx < fBuildSpecsCombo.getItemCount())
				return fBuildSpecsCombo.getItem(idx);
		}
		return "__ActiveBuildSpec";
	}

	/**
	 * Return true if the indexer build spec set in the UI is different from the currently used to index
	 * 
	 * @return true if the indexer build spec set in the UI is different from the currently used to index
	 */
	public boolean indexerBuildSpecHasChanged() {
		// Resolves the selected radio to a real spec name (the active spec, the build's default
		// spec, or the combo text) and compares it with the indexer's current spec. For example,
		// selecting active while the active spec is "A" and the indexer uses "B" returns true.
		IWRBuild build = WRBuildManager.getInstance().getBuild(getContainer().getProject());	
		String selectedBuildSpec = build.getActiveBuildSpec();
		if (fUseDefaultBuildSpecButton.getSelection()) {
			selectedBuildSpec = build.getBuildInfo().getDefaultBuildSpec();
		} else if (fUseFixedBuildSpecButton.getSelection()) {
			selectedBuildSpec = fBuildSpecsCombo.getText();
		}
		// Comparison is by name, so two radios resolving to the same name, such as active and
		// default both being "A", count as unchanged.
		return !getIndexerBuildSpec().equals(selectedBuildSpec);
	}

	@Override
	protected void initializeData() {
		// initializeData may be called before widgets exist; returning here avoids touching null
		// fields.
		if (fIsDisposed)
			return;
		initializeIndexerBuildSpecSettings();
	}
	
	/*
	 * Initialize the indexer build spec data
	 */
	private void initializeIndexerBuildSpecSettings() {
		// The raw value is either one of three markers or a literal spec name stored directly. A
		// literal name is treated as a fixed choice of that name, while a marker sends the fixed
		// name to its separate slot.
		String selBuildSpec = WRPreprocessorInfoManager.getRawIndexerBuildSpec(getContainer().getProject());
		boolean isActive = selBuildSpec.equals("__ActiveBuildSpec");
		boolean isDefault = selBuildSpec.equals("__DefaultBuildSpec");
		boolean isStoredInSlotFixed = selBuildSpec.equals("__FixedBuildSpec");
		String fixedBuildSpec;
		// Even under the active or default markers the fixed slot is read, so the combo can
		// preselect the last fixed choice when the user switches to it.
		if (isActive || isDefault || isStoredInSlotFixed) {
			// Get fixed build spec from slot on disk
			fixedBuildSpec = WRPreprocessorInfoManager.getFixedIndexerBuildSpec(getContainer().getProject());
		} else {
			fixedBuildSpec = selBuildSpec;
		}
		
		IWRBuild build = WRBuildManager.getInstance().getBuild(getContainer().getProject());

		fUseActiveBuildSpecButton.setSelection(isActive);
		fUseDefaultBuildSpecButton.setSelection(isDefault);
		// Anything other than the active or default markers selects the fixed radio, including
		// "__FixedBuildSpec" and a literal name such as "debug".
		fUseFixedBuildSpecButton.setSelection(!isActive && !isDefault);
		
		// Cleared first because updateBuildSpecsList only appends; without this, repeated
		// initialization would duplicate entries.
		fBuildSpecsCombo.removeAll();
		updateBuildSpecsList(build, fixedBuildSpec);

		fBuildSpecsCombo.setEnabled(fUseFixedBuildSpecButton.getSelection());
		// Pushes the resolved spec to the indexer setting and refreshes the labels and command
		// texts.
		updateIndexerBuildSpecSettings();
	}
	
	@Override
	public void doSynchronize(String selectedSpec) {
		// The passed spec is not used; settings are recomputed from the build and the current
		// radio state.
		updateIndexerBuildSpecSettings();
	}

	/*
	 * Update the indexer build spec settings according to the current build info command line
	 * and the contents of the combo
	 */
	protected void updateIndexerBuildSpecSettings() {
		IWRBuild build = WRBuildManager.getInstance().getBuild(getContainer().getProject());	
		// Labels are refreshed on every call, so the parentheses track changes to the build's
		// active or default spec.
		fActiveBuildSpecLabel.setText("(" + build.getActiveBuildSpec() + ")");
		fDefaultBuildSpecLabel.setText("(" + build.getBuildInfo().getDefaultBuildSpec() + ")");
		
		// Sets the indexer spec from the radio: the active name, the default name, or the combo
		// text after the list is rebuilt.
		if (fUseActiveBuildSpecButton.getSelection()) {
			setIndexerBuildSpec(build.getActiveBuildSpec());
		} else if (fUseDefaultBuildSpecButton.getSelection()) {
			setIndexerBuildSpec(build.getBuildInfo().getDefaultBuildSpec());
		} else if (fUseFixedBuildSpecButton.getSelection()) {
			// The combo text is kept before clearing so the same name can be reselected, unless a
			// stored fixed spec overrides it.
			String previousFixedBuildSpec = fBuildSpecsCombo.getText();
		    fBuildSpecsCombo.removeAll();
			updateBuildSpecsList(build, previousFixedBuildSpec);
			setIndexerBuildSpec(fBuildSpecsCombo.getText());
		}
		
		try {
			// A null flag means the checkbox was on: stored commands are discarded and recomputed
			// from the build. Any other value means the user's stored commands are shown.
			String useCommandFromIndexerBuildSpec = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fUseCommandFromIndexerBuildSpec);
			if (useCommandFromIndexerBuildSpec == null) {
				
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C, null);
				getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp, null);

				IWRBuildInterfaces.IBuildInfo buildInfo = WRBuildUtils.getBuildInfo(build, getContainer().getProject());
				if (buildInfo != null) {
					// An explicitly stored inspection spec wins; otherwise the spec just set for
					// the indexer is used.
					String inspectionBuildSpec = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fInspectionBuildSpec);
					if (inspectionBuildSpec == null)
						inspectionBuildSpec = getIndexerBuildSpec();
					// Element 0 is treated as the includes command and element 1 as the defines
					// command; the texts are trimmed before display.
					String[] inspectionCommandsC = WRCompilerInspectionInfoManager.getInstance().getCompilerInspectionCommands(build, WRBuildUtils.getBuildInfo(build, getContainer().getProject()), inspectionBuildSpec, ".c");
					if (inspectionCommandsC[0] != null)
						fCompilerInspectionIncludesCommandTextC.setText(inspectionCommandsC[0].trim());
					else
						fCompilerInspectionIncludesCommandTextC.setText("");
					// A non-null defines command shows both rows with separate labels; null
					// collapses the C side to one combined-command row.
					if (inspectionCommandsC[1] != null) {
						fCompilerInspectionIncludesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_includes_command_C);						
						fCompilerInspectionDefinesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_defines_command_C);
						fCompilerInspectionDefinesCommandLabelC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						fCompilerInspectionDefinesCommandLabelC.setVisible(true);
						fCompilerInspectionDefinesCommandTextC.setText(inspectionCommandsC[1].trim());
						fCompilerInspectionDefinesCommandTextC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						fCompilerInspectionDefinesCommandTextC.setVisible(true);
						// A re-layout is needed after a visibility change so the group reflows.
						fCompilerInspectionGroup.layout();
					} else {
						// The includes text then holds the single combined command, relabelled,
						// and the defines row is hidden.
						fCompilerInspectionIncludesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_command_C);						
						fCompilerInspectionDefinesCommandLabelC.setVisible(false);
						fCompilerInspectionDefinesCommandLabelC.setText("");
						fCompilerInspectionDefinesCommandTextC.setVisible(false);						
						fCompilerInspectionGroup.layout();
					}

					// Same handling for C++, keyed by the ".cpp" extension.
					String[] inspectionCommandsCPP = WRCompilerInspectionInfoManager.getInstance().getCompilerInspectionCommands(build, WRBuildUtils.getBuildInfo(build, getContainer().getProject()), inspectionBuildSpec, ".cpp");
					if (inspectionCommandsCPP[0] != null)
						fCompilerInspectionIncludesCommandTextCpp.setText(inspectionCommandsCPP[0].trim());
					else
						fCompilerInspectionIncludesCommandTextCpp.setText("");
					if (inspectionCommandsCPP[1] != null) {
						fCompilerInspectionIncludesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_includes_command_Cpp);						
						fCompilerInspectionDefinesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_defines_command_Cpp);
						fCompilerInspectionDefinesCommandLabelCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						fCompilerInspectionDefinesCommandLabelCpp.setVisible(true);
						fCompilerInspectionDefinesCommandTextCpp.setText(inspectionCommandsCPP[1].trim());
						fCompilerInspectionDefinesCommandTextCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
						fCompilerInspectionDefinesCommandTextCpp.setVisible(true);
						fCompilerInspectionGroup.layout();				
					} else {
						fCompilerInspectionIncludesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_command_Cpp);						
						fCompilerInspectionDefinesCommandLabelCpp.setVisible(false);
						fCompilerInspectionDefinesCommandLabelCpp.setText("");
						fCompilerInspectionDefinesCommandTextCpp.setVisible(false);
						fCompilerInspectionGroup.layout();
					}
				}
			} else {
				// A null stored includes command leaves the text as it was rather than clearing
				// it.
				String includesCommandC = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C);
				if (includesCommandC != null)
					fCompilerInspectionIncludesCommandTextC.setText(includesCommandC);	
				String definesCommandC = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C);
				// A null or empty stored defines command collapses the row, e.g. an empty string
				// hides the defines field just as null does.
				if (definesCommandC != null && definesCommandC.length() > 0) {
					fCompilerInspectionIncludesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_includes_command_C);						
					fCompilerInspectionDefinesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_defines_command_C);
					fCompilerInspectionDefinesCommandLabelC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
					fCompilerInspectionDefinesCommandLabelC.setVisible(true);
					fCompilerInspectionDefinesCommandTextC.setText(definesCommandC);
					fCompilerInspectionDefinesCommandTextC.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
					fCompilerInspectionDefinesCommandTextC.setVisible(true);
					fCompilerInspectionGroup.layout();
				} else {
					fCompilerInspectionIncludesCommandLabelC.setText(Messages.SAAdvancedTab_compilerInspection_command_C);						
					fCompilerInspectionDefinesCommandLabelC.setVisible(false);
					fCompilerInspectionDefinesCommandLabelC.setText("");
					fCompilerInspectionDefinesCommandTextC.setVisible(false);						
					fCompilerInspectionGroup.layout();
				}

				// C++ mirror of the stored-command branch above.
				String includesCommandCPP = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp);
				if (includesCommandCPP != null)
					fCompilerInspectionIncludesCommandTextCpp.setText(includesCommandCPP);				
				String definesCommandCPP = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp);
				if (definesCommandCPP != null && definesCommandCPP.length() > 0) {
					fCompilerInspectionIncludesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_includes_command_Cpp);						
					fCompilerInspectionDefinesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_defines_command_Cpp);		
					fCompilerInspectionDefinesCommandLabelCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
					fCompilerInspectionDefinesCommandLabelCpp.setVisible(true);
					fCompilerInspectionDefinesCommandTextCpp.setText(definesCommandCPP);
					fCompilerInspectionDefinesCommandTextCpp.setEnabled(!fUseCompilerInspectionCommandFromBuildSpec.getSelection());
					fCompilerInspectionDefinesCommandTextCpp.setVisible(true);
					fCompilerInspectionGroup.layout();
				} else {
					fCompilerInspectionIncludesCommandLabelCpp.setText(Messages.SAAdvancedTab_compilerInspection_command_Cpp);						
					fCompilerInspectionDefinesCommandLabelCpp.setVisible(false);
					fCompilerInspectionDefinesCommandLabelCpp.setText("");
					fCompilerInspectionDefinesCommandTextCpp.setVisible(false);						
					fCompilerInspectionGroup.layout();
				}
			}
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Update the previousFixedBuildSpec controls with the supplied build and previous fixed build spec
	 * @param build the WR build instance to use to get the build spec information
	 * @param previousFixedBuildSpec the fixed build spec selected in a previous session or ""
	 */
	private void updateBuildSpecsList(IWRBuild build, String previousFixedBuildSpec) {
		// First and foremost check if the user selected a different fixed build spec previously
		try {
			// The stored fixed spec takes precedence over the caller's value;
			// previousFixedBuildSpec must be non-null, because it is compared with equals below.
			String storedFixedBuildSpec = getContainer().getProject().getPersistentProperty(WRPreprocessorInfoManager.fcFixedBuildSpecToUse);
			if (storedFixedBuildSpec != null)
				previousFixedBuildSpec = storedFixedBuildSpec;
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// Now updates the combo widget with the latest information
		String[] buildSpecs = build.getBuildInfo().getBuildSpec();
		// A null spec list from the build leaves the combo empty.
		if (buildSpecs != null) {
			int idx = 0;
			int selIdx = -1;
			for(String buildSpec : buildSpecs) {
				// Items are added in build order, and only the first match is recorded, so
				// duplicate names select the earliest. For example, with list [debug, release] and
				// previous "release", index 1 is selected.
				if (selIdx < 0 && previousFixedBuildSpec.equals(buildSpec)) 
					selIdx = idx;
				fBuildSpecsCombo.add(buildSpec);
				idx ++;
			}
			// With no match, nothing is selected and the caller sees no chosen fixed spec.
			if (selIdx >= 0)
				fBuildSpecsCombo.select(selIdx);
		}
	}
	
	@Override
	protected void saveInfo() {
		// With the checkbox on, the flag and all commands are removed so they will be derived from
		// the build spec. Otherwise the typed commands and "FALSE" are stored. In both cases the
		// preprocessor information is then refreshed.
		if (getContainer().getProject() != null) {
			try {
				if (fUseCompilerInspectionCommandFromBuildSpec.getSelection()) {
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fUseCommandFromIndexerBuildSpec, null);
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_C, null);
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fIncludesInspectionCommand_Cpp, null);
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_C, null);
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fDefinesInspectionCommand_Cpp, null);
				} else{ 
					// Here the selection is always false, so this call stores the visible texts
					// along with "FALSE".
					updatePersistentProperties(fUseCompilerInspectionCommandFromBuildSpec.getSelection());
				}
				// Update the preprocessor information manager
				WRPreprocessorInfoManager.getInstance().updatePreprocessorInformation(getContainer().getProject());
			} catch (CoreException e) {   
				WRCDTUIPlugin.getDefault().logError(e.getStatus().getMessage(), e);
			}
		}
	}

	/*
	 * Store the selected build spec type to use for indexing and rebuild the index
	 */
	protected void updateBuildSpecTypeToUse() {
		try {
			// Maps the UI to a marker. Active stores only "__ActiveBuildSpec". Default stores
			// "__DefaultBuildSpec". Fixed stores "__FixedBuildSpec" and puts the combo name, e.g.
			// "release", into the fixed slot.
			String usedBuildSpec = getSelectedBuildSpecType();
			if (!usedBuildSpec.equals("__ActiveBuildSpec")) {
				if (usedBuildSpec.equals("__DefaultBuildSpec")) {
					// usedBuildSpec already equals the default marker here, so this write and the
					// final one store the same value.
					String defaultBuildSpec = usedBuildSpec;
					usedBuildSpec = "__DefaultBuildSpec";
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fcBuildSpecToUse, defaultBuildSpec);
				} else {
					// Fixed build spec is selected as the build spec to use. Save it in its own location
					String fixedBuildSpec = fBuildSpecsCombo.getText();
					usedBuildSpec = "__FixedBuildSpec";
					getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fcFixedBuildSpecToUse, fixedBuildSpec);
				}
			}
			// Runs for every path, and the index is rebuilt on each call even if the choice is
			// unchanged.
			getContainer().getProject().setPersistentProperty(WRPreprocessorInfoManager.fcBuildSpecToUse, usedBuildSpec);
			// Rebuild the index
			rebuildIndex(getContainer().getProject());
		} catch (CoreException e1) {
			WRCDTUIPlugin.getDefault().logError(e1.getStatus().getMessage(), e1);
		}
	}
	
	private void rebuildIndex(IProject project) {
		// The rebuild dialog takes a list, so the single project is wrapped in one, and the page's
		// shell is used as the parent.
		ArrayList<IProject> projects = new ArrayList<IProject>();
		projects.add(project);
		WRRebuildIndexDialog.rebuildIndex(getContainer().getShell(), projects);
	}
}
