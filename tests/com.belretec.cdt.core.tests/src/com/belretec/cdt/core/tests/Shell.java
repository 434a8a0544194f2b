package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.shell.core.ShellApplication;

/** Runs command lines through the shell's dispatch, as the shell does, and keeps what they report. */
final class Shell {
	final StringBuilder fOutput = new StringBuilder();
	final StringBuilder fErrors = new StringBuilder();

	/** Runs a line that must succeed; returns its output. */
	static String ok(String line) throws InterruptedException {
		Shell shell = run(line);
		assertTrue(shell.fErrors.length() == 0, line + ": " + shell.fErrors);
		return shell.fOutput.toString();
	}

	/** Runs a line that must fail; returns its errors. */
	static String error(String line) throws InterruptedException {
		Shell shell = run(line);
		assertTrue(shell.fErrors.length() > 0, line + " did not fail");
		return shell.fErrors.toString();
	}

	private static Shell run(String line) throws InterruptedException {
		Shell shell = new Shell();
		ShellApplication.runLine(line, (success, result) -> (success ? shell.fOutput : shell.fErrors).append(result).append(success ? "" : "\n"));
		ShellApplication.waitForJobs();
		return shell;
	}
}
