/*
 * Tests AbstractCDTCommand's project checks through a small command that declares a -name option,
 * asks getOpenCDTProject for the named project and, when it gets one, waits for that project's
 * indexer. The run helper collects every result text the command hands to its callback. A CDT
 * project made through a shell command must give no texts, while a plain, missing, closed or badly
 * named project must each give exactly one error text.
 */
package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belretec.cdt.core.commands.AbstractCDTCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** A command of another plug-in built on AbstractCDTCommand. */
public class AbstractCDTCommandTest {

	/** Plays the caller: opens the named CDT project and waits for its indexer. */
	static class OpenProjectCommand extends AbstractCDTCommand {
		CmdParameter fName;
		ICProject fOpened;

		@Override
		protected void declareParameters(CmdParameterFactory factory) {
			fName = factory.option("-name", "<name>", false, "project");
		}

		@Override
		protected void execute(ICommand.DoneExecute done) {
			// When the project can't be used, the test expects null here and the error text
			// through done, so the indexer wait runs only for a project that was opened.
			fOpened = getOpenCDTProject(fName.getValue(), done);
			if (fOpened != null) {
				try {
					waitForIndexer(fOpened, new NullProgressMonitor());
				} catch (InterruptedException e) {
					reportError(done, e);
				}
			}
		}
	}

	private static List<String> run(OpenProjectCommand command, String... args) {
		List<String> errors = new ArrayList<>();
		// Every result text is kept whatever the success flag says, so an empty list means the
		// command reported nothing at all.
		command.run(Arrays.asList(args), (success, result) -> errors.add(result));
		return errors;
	}

	@Test
	public void openCDTProjectChecksAndWaits() throws Exception {
		Shell.ok("project create -name cdtcmd -type UserProject -buildspecs Debug -active Debug");
		// Made with no project description, so it has no C/C++ nature and serves as the not-C/C++
		// case.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plaincmd");
		plain.create(null);
		plain.open(null);

		OpenProjectCommand command = new OpenProjectCommand();
		assertEquals(List.of(), run(command, "-name", "cdtcmd"));
		assertNotNull(command.fOpened);
		assertEquals("cdtcmd", command.fOpened.getElementName());

		assertEquals(List.of("Project plaincmd is not a C/C++ project."), run(new OpenProjectCommand(), "-name", "plaincmd"));
		assertEquals(List.of("Project nothere does not exist."), run(new OpenProjectCommand(), "-name", "nothere"));
		// Once the same project is closed, the expected text changes from the nature error to the
		// not-open error.
		plain.close(null);
		assertEquals(List.of("Project plaincmd is not open."), run(new OpenProjectCommand(), "-name", "plaincmd"));
		OpenProjectCommand invalid = new OpenProjectCommand();
		// The empty segment in a//b makes the name invalid, and fOpened must stay null.
		assertEquals(List.of("Invalid project name: a//b"), run(invalid, "-name", "a//b"));
		assertNull(invalid.fOpened);
	}
}
