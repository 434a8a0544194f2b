package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.pb.ui.extensions.WRBuildToolOptionsDialog;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Job 32: the build tool options dialog shows the options of a tool from the build definitions, read
 * from the tool's command line, and writes the user's changes back into it.
 */
public class BuildToolOptionsTest {

	@Test
	public void optionsFollowAndChangeTheCommandLine() {
		WRBuildToolOptionsDialog dialog = new WRBuildToolOptionsDialog(Display.getCurrent().getActiveShell(), "demo.compiler", "cc -O2 -c");
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Combo optimization = Dialogs.find(dialog.getShell(), Combo.class).get(0);
			assertEquals("Full", optimization.getText());
			Button debug = Dialogs.find(dialog.getShell(), Button.class).stream().filter(b -> "Debug information".equals(b.getText())).findFirst().get();
			assertFalse(debug.getSelection());

			Dialogs.press(dialog.getShell(), "Debug information");
			assertEquals("cc -O2 -c -g", dialog.getCurrentCommandLine());
			optimization.select(0);
			optimization.notifyListeners(org.eclipse.swt.SWT.Selection, null);
			assertEquals("cc -c -g -O0", dialog.getCurrentCommandLine());

			// the custom field editor of the contributing bundle: a checked mask takes its default
			Dialogs.press(dialog.getShell(), "Warning mask");
			assertTrue(dialog.getCurrentCommandLine().endsWith("-mask=ff"), dialog.getCurrentCommandLine());

			// a command line typed by hand updates the widgets
			Text commandLine = Dialogs.find(dialog.getShell(), Text.class).stream().filter(t -> t.getText().startsWith("cc")).findFirst().get();
			commandLine.setText("cc -O2");
			assertFalse(debug.getSelection());
			assertEquals("Full", optimization.getText());
		} finally {
			dialog.close();
		}
	}
}
