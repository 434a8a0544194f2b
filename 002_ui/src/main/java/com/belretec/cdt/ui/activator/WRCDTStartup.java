package com.belretec.cdt.ui.activator;

import org.eclipse.ui.IStartup;

/**
 * Trigger plug-in startup when workbench comes up.
 */
public class WRCDTStartup implements IStartup
{
	/**
	 * Empty on purpose; the workbench calls this only after it has activated the plug-in, and the
	 * activation is all that is wanted.
	 */
	public void earlyStartup()
	{
		// Trivial implementation -
		// Note: being an implementation of IStartup is sufficient
		// to assure that the plug-in gets activated...
	}
}
