package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.pb.ui.extensions.WRBuildToolOptionsDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

/**
 * The build tool options dialog shows the options of a tool from the build definitions, read
 * from the tool's command line, and writes the user's changes back into it.
 */
public class BuildToolOptionsTest {

	@Test
	public void optionsFollowAndChangeTheCommandLine() {
		List<IStatus> logged = new ArrayList<>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		WRBuildToolOptionsDialog dialog = new WRBuildToolOptionsDialog(Display.getCurrent().getActiveShell(), "demo.compiler", "cc -g -O2 -c -mask=ab -DFOO");
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// every option follows the command line it opens on, the custom editor's own category included
			Tree tree = Dialogs.find(dialog.getShell(), Tree.class).get(0);
			assertEquals(2, tree.getItemCount());
			Combo optimization = Dialogs.find(dialog.getShell(), Combo.class).get(0);
			assertEquals("Full", optimization.getText());
			Button debug = Dialogs.find(dialog.getShell(), Button.class).stream().filter(b -> "Debug information".equals(b.getText())).findFirst().get();
			assertTrue(debug.getSelection());
			Button mask = Dialogs.find(dialog.getShell(), Button.class).stream().filter(b -> "Warning mask".equals(b.getText())).findFirst().get();
			assertTrue(mask.getSelection());
			List<Text> texts = Dialogs.find(dialog.getShell(), Text.class);
			assertTrue(texts.stream().anyMatch(t -> "FOO".equals(t.getText())));

			Dialogs.press(dialog.getShell(), "Debug information");
			assertEquals("cc -O2 -c -mask=ab -DFOO", dialog.getCurrentCommandLine());
			optimization.select(0);
			optimization.notifyListeners(org.eclipse.swt.SWT.Selection, null);
			assertEquals("cc -c -mask=ab -DFOO -O0", dialog.getCurrentCommandLine());

			// the custom field editor of the contributing bundle: unchecked, its option leaves the command line
			Dialogs.press(dialog.getShell(), "Warning mask");
			assertEquals("cc -c -DFOO -O0", dialog.getCurrentCommandLine());

			// a command line typed by hand updates the widgets and stays as typed
			Text commandLine = texts.stream().filter(t -> t.getText().startsWith("cc")).findFirst().get();
			commandLine.setSelection(commandLine.getText().length());
			for (char c : " -g -DBAR".toCharArray()) {
				commandLine.insert(String.valueOf(c));
			}
			assertEquals("cc -c -DFOO -O0 -g -DBAR", commandLine.getText());
			assertEquals(commandLine.getText(), dialog.getCurrentCommandLine());
			assertTrue(debug.getSelection());
			commandLine.setText("cc -O2 -mask=cd");
			commandLine.setText("cc -O2");
			assertFalse(debug.getSelection());
			assertEquals("Full", optimization.getText());

			// the mask the command line dropped is gone from the field, so checking the box takes the default
			Dialogs.press(dialog.getShell(), "Warning mask");
			assertEquals("cc -O2 -mask=ff", dialog.getCurrentCommandLine());
		} finally {
			dialog.close();
			Platform.removeLogListener(log);
		}
		assertEquals(List.of(), logged);
	}
}
