// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.resources.ui.substitution;

import com.belretec.resources.core.substitution.SubstitutionManager;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the variables a path is substituted with (name and value); OK confirms the substitution,
 * which the caller then applies.
 */
public class SubstitutionDialog extends Dialog {
	private final SubstitutionManager fManager;

	public SubstitutionDialog(Shell parent, SubstitutionManager manager, IVariableSubstitutionListener listener) {
		super(parent);
		fManager = manager;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Substitute Variables"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(400, 200));
		new TableColumn(table, SWT.NONE).setText("Variable"); //$NON-NLS-1$
		new TableColumn(table, SWT.NONE).setText("Value"); //$NON-NLS-1$
		for (Map.Entry<String, String> entry : fManager.getSubstitutionVariables().entrySet()) {
			new TableItem(table, SWT.NONE).setText(new String[] { entry.getKey(), entry.getValue() });
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		return area;
	}
}
