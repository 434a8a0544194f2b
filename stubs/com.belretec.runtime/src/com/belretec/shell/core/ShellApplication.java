// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core;

import com.belretec.shell.core.interfaces.ICommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.utils.CommandLineUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The IDE's shell, headless: runs each command line given as one argument (or, without arguments, each
 * line of standard input), prints what the command reports, waits for background jobs, and exits 1 if
 * a command failed. Commands come from the extension point {@value #COMMANDS_POINT}.
 */
public class ShellApplication implements IApplication {
	public static final String COMMANDS_POINT = "com.belretec.runtime.commands"; //$NON-NLS-1$

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		List<String> lines = new ArrayList<>(Arrays.asList(args));
		if (lines.isEmpty()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				lines.add(line);
			}
		}
		// files made outside the IDE are seen, as the IDE's refresh would see them
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
		boolean ok = true;
		for (String line : lines) {
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) { //$NON-NLS-1$
				System.out.println("> " + line); //$NON-NLS-1$
				ok &= runLine(line, (success, result) -> {
					if (!success) {
						System.err.println("Error: " + result); //$NON-NLS-1$
					} else if (result != null && !result.isEmpty()) {
						System.out.print(result.endsWith("\n") ? result : result + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
				waitForJobs();
			}
		}
		ResourcesPlugin.getWorkspace().save(true, null);
		return ok ? EXIT_OK : Integer.valueOf(1);
	}

	/** Runs one command line, handing its reports on; false if the command is unknown or reported an error. */
	public static boolean runLine(String line, ICommand.DoneExecute reports) {
		List<String> words = Arrays.asList(CommandLineUtil.argumentsToArray(line));
		IConfigurationElement command = null;
		int length = 0;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(COMMANDS_POINT)) {
			List<String> name = Arrays.asList(element.getAttribute("name").trim().split("\\s+")); //$NON-NLS-1$ //$NON-NLS-2$
			if (name.size() > length && words.size() >= name.size() && words.subList(0, name.size()).equals(name)) {
				command = element;
				length = name.size();
			}
		}
		if (command == null) {
			reports.done(false, "unknown command: " + line); //$NON-NLS-1$
			return false;
		}
		boolean[] ok = { true };
		try {
			((ICommand) command.createExecutableExtension("class")).run(words.subList(length, words.size()), (success, result) -> { //$NON-NLS-1$
				ok[0] &= success;
				reports.done(success, result);
			});
		} catch (Exception e) {
			reports.done(false, e.toString());
			return false;
		}
		return ok[0];
	}

	/** Waits until no job runs or waits, at most two minutes. */
	public static void waitForJobs() throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		Thread.sleep(200);
		while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@Override
	public void stop() {
		// start() returns on its own
	}
}
