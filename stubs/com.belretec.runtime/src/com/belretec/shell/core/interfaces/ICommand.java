// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core.interfaces;

import java.util.List;

/** A shell command: the shell hands it the words that follow its name. */
public interface ICommand {

	/** Receives each report of a running command. */
	interface DoneExecute {
		void done(boolean success, String result);
	}

	void run(List<String> arguments, DoneExecute done);
}
