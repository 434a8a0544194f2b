/*
 * Writes compiler output lines to a temporary log, has the shell's build output command read it
 * for a freshly created project, and compares the markers the command lists. A second run on the
 * same project shows that the first run's markers do not survive.
 */
package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.pb.ui.errorparser.WRErrorParserFactory;
import com.belretec.shell.core.ShellApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/** Build output lines fed as the build console does leave problem markers through CDT's error parsers. */
public class ErrorParserTest {

	/** The markers that the shell's `build output` lists after the lines were built: path:line severity message. */
	private static Set<String> build(String... lines) throws Exception {
		File log = File.createTempFile("build", ".log");
		Files.write(log.toPath(), Arrays.asList(lines));
		StringBuilder out = new StringBuilder();
		// Failed results are prefixed with "Error: ", so a failing command shows up as an
		// unexpected element rather than being lost.
		ShellApplication.runLine("build output -file " + log + " -project errors", (ok, text) -> out.append(ok ? "" : "Error: ").append(text));
		// Set.of throws on duplicate elements, so two identical output lines would fail here
		// instead of comparing. Splitting on newlines also drops the order of the markers.
		return Set.of(out.toString().split("\n"));
	}

	@Test
	public void gccLinesMarkFilesAndANewBuildStartsClean() throws Exception {
		ShellApplication.runLine("project create -name errors -type UserProject -buildspecs Debug -active Debug", (ok, text) -> {
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("errors");
		project.getFile("a.c").create(new ByteArrayInputStream("int main(void)\n{\n  return x;\n}\n".getBytes()), true, null);

		// The line number and severity are taken from each compiler line and the column is
		// dropped. For example, a.c:3:10 with an error becomes "a.c:3 2", and a warning gets
		// severity 1.
		assertEquals(Set.of("a.c:3 2 'x' undeclared", "a.c:1 1 unused"), build("a.c:3:10: error: 'x' undeclared", "a.c:1:5: warning: unused"));
		assertTrue(WRErrorParserFactory.getInstance().createErrorParserManager().getErrorParserNameMap()
				.containsKey("org.eclipse.cdt.core.GCCErrorParser"));

		assertEquals(Set.of("a.c:4 2 expected ';'"), build("a.c:4:1: error: expected ';'"), "the markers of the earlier build were not removed");
	}
}
