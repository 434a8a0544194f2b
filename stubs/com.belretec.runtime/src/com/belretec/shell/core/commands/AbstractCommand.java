// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core.commands;

import com.belretec.shell.core.interfaces.ICommand;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** Base of the shell commands: declare the parameters, fill them from the line, execute. */
public abstract class AbstractCommand implements ICommand {

	protected abstract void declareParameters(CmdParameterFactory factory);

	protected abstract void execute(ICommand.DoneExecute done);

	@Override
	public void run(List<String> arguments, ICommand.DoneExecute done) {
		CmdParameterFactory factory = new CmdParameterFactory();
		declareParameters(factory);
		try {
			factory.parse(arguments);
		} catch (IllegalArgumentException e) {
			reportError(done, e.getMessage());
			return;
		}
		execute(done);
	}

	protected void reportError(ICommand.DoneExecute done, String message) {
		done.done(false, message);
	}

	protected void reportError(ICommand.DoneExecute done, Throwable t) {
		String message = t instanceof CoreException ? ((CoreException) t).getStatus().getMessage() : t.getMessage();
		done.done(false, message != null ? message : t.toString());
	}

	protected void reportSuccess(ICommand.DoneExecute done, Object result) {
		done.done(true, String.valueOf(result));
	}

	/** The shell's current directory. */
	protected static IPath getCurrentDirectory() {
		return new Path(System.getProperty("user.dir")); //$NON-NLS-1$
	}

	/**
	 * @param path a file system path, absolute or relative to the shell's current directory
	 * @param absolute whether a relative path is made absolute
	 */
	protected IPath getPath(String path, boolean absolute) {
		IPath result = new Path(path);
		if (absolute && !result.isAbsolute()) {
			result = getCurrentDirectory().append(result);
		}
		return result;
	}
}
