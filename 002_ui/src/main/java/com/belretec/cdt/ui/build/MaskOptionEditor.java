/*
 * Edits a mask build option as a checkbox labelled with the option name beside a text field.
 * Checking the box enables the field and fills an empty one with the default from extraArgument;
 * unchecking clears it. Each edit goes straight to the preference store and is reported as a value
 * change, and an empty stored value reads back as unchecked.
 */
package com.belretec.cdt.ui.build;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class MaskOptionEditor extends FieldEditor implements ICustomBuildOptionEditor {

	private String optionName;
	/**
	 * init replaces this with extraArgument.
	 */
	protected String defaultValue = "x"; //$NON-NLS-1$
	protected Button button;
	protected Text valueText;

	public MaskOptionEditor() {
	}

	@Override
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
		this.setPreferenceName(preferenceName);
		this.optionName = option.getName();
		// optionName must be set before createControl, which calls doFillIntoGrid to label the
		// checkbox with it.
		defaultValue = extraArgument;
		createControl(parent);
		return true;
	}

	@Override
	public Control[] getToolTipSources() {
		return null;
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		// no adjustment to apply
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
	    button = new Button(parent, SWT.CHECK);
	    button.setText(optionName);
	    button.addSelectionListener(new SelectionAdapter() {
	    	@Override
			public void widgetSelected(SelectionEvent e) {
				valueText.setEnabled(button.getSelection());
				if (!button.getSelection()) {
					// Clearing the field runs the modify listener, which stores the empty value
					// that doLoad reads as unchecked.
					valueText.setText(""); //$NON-NLS-1$
				} else {
					if (valueText.getText().length() == 0) {
						valueText.setText(defaultValue);  // set the mask to a default value
					}
				}
		    }
	    });
	    valueText = new Text(parent, SWT.BORDER);
	    valueText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	    valueText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String oldVal = getPreferenceStore().getString(getPreferenceName());
				String newVal = valueText.getText();
				getPreferenceStore().setValue(getPreferenceName(), newVal);
				// The store holds the value shown, so store() must not reset it to the default.
				setPresentsDefaultValue(false);
				fireValueChanged(VALUE, oldVal, newVal);
			}
	    });
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		// The text field is enabled only while the checkbox is both enabled and selected.
		button.setEnabled(enabled);
		valueText.setEnabled(enabled && button.getSelection());
	}

	@Override
	protected void doLoad() {
		String value = getPreferenceStore().getString(getPreferenceName());
		// An empty value loads as unchecked, disabled and empty.
		if (value.length() == 0) {
			button.setSelection(false);
			valueText.setEnabled(false);
			valueText.setText(""); //$NON-NLS-1$
		} else {
			valueText.setEnabled(true);
			// setText also runs the modify listener, writing the value back and firing a change.
			valueText.setText(value);
			button.setSelection(true);
		}
	}

	@Override
	protected void doLoadDefault() {
		String value = getPreferenceStore().getDefaultString(getPreferenceName());
		if (value.length() == 0) {
			button.setSelection(false);
			valueText.setEnabled(false);
			valueText.setText(""); //$NON-NLS-1$
		} else {
			valueText.setEnabled(true);
			// Through the modify listener this default is written into the store.
			valueText.setText(value);
			button.setSelection(true);
		}
	}

	/**
	 * Empty because the modify listener has already stored every edit.
	 */
	@Override
	protected void doStore() {
	}

}
