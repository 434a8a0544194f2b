package com.belretec.cdt.ui.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Drives dialogs as a user does: waits for a shell by title, finds its controls, presses buttons. */
final class Dialogs {

	/**
	 * Runs the action on the shell with that title, or with a label starting with that text, as soon as
	 * it shows (for modal dialogs opened next).
	 */
	static void onShell(String title, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && (title.equals(shell.getText())
							|| find(shell, Label.class).stream().anyMatch(label -> label.getText().startsWith(title)))) {
						action.accept(shell);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/** Runs the event loop until no job is left (jobs may ask the UI thread through syncExec). */
	static void waitForJobs() throws InterruptedException {
		while (!Job.getJobManager().isIdle()) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/** All controls of a type under the root, in widget order. */
	static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Presses the button whose text (without mnemonic) or dialog id matches. */
	static void press(Control root, Object textOrId) {
		for (Button button : find(root, Button.class)) {
			if (textOrId.equals(button.getData()) || textOrId.equals(button.getText().replace("&", ""))) {
				if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
					button.setSelection(!button.getSelection());
				}
				button.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no button " + textOrId);
	}
}
