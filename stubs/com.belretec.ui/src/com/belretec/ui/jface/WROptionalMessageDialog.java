// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.ui.jface;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Yes/No question with a "remember my decision" toggle. A remembered answer is kept in this
 * bundle's instance preferences under the key (the title when the key is null) and returned
 * without asking again.
 */
public final class WROptionalMessageDialog {
	private static final String BUNDLE_ID = "com.belretec.ui"; //$NON-NLS-1$
	private static IPreferenceStore fStore;

	private WROptionalMessageDialog() {
	}

	public static synchronized IPreferenceStore getPreferenceStore() {
		if (fStore == null) {
			fStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, BUNDLE_ID);
		}
		return fStore;
	}

	/** Returns IDialogConstants.YES_ID or NO_ID. */
	public static int openYesNoDialog(Shell shell, String title, String message, String toggleMessage, String key) {
		String prefKey = key != null ? key : title;
		String remembered = getPreferenceStore().getString(prefKey);
		if (MessageDialogWithToggle.ALWAYS.equals(remembered)) {
			return IDialogConstants.YES_ID;
		}
		if (MessageDialogWithToggle.NEVER.equals(remembered)) {
			return IDialogConstants.NO_ID;
		}
		MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(shell, title, message, toggleMessage, false,
				getPreferenceStore(), prefKey);
		return dialog.getReturnCode();
	}
}
