/*
 * Exercises the shell's indexer commands end to end through Shell.ok and Shell.error, and compares
 * the exact text they print or the error text they report. Most tests create their own UserProject
 * with build specs Debug and Release, where Debug is active, so their changes cannot leak into
 * each other. Listings start each section with a "::config=...:lang=..." header (or "::config=..."
 * for excludes), followed by one entry per line. The project "cmds" is created once before all
 * tests and is only listed or used for commands that must fail.
 */
package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The indexer commands, run through the shell on a project made by the host's project creation. */
public class IndexerCommandsTest {
	/**
	 * These are the CDT language ids for C and C++, passed as the -lang argument.
	 */
	private static final String GCC = "org.eclipse.cdt.core.gcc";
	private static final String GPP = "org.eclipse.cdt.core.g++";

	/**
	 * Creates the project through the shell and fails the test on any reported error. It returns
	 * the project argument with a leading space so it can be appended to a command line, e.g.
	 * project("macros") gives " -project macros".
	 */
	private static String project(String name) throws Exception {
		Shell.ok("project create -name " + name + " -type UserProject -buildspecs Debug,Release -active Debug");
		return " -project " + name;
	}

	@BeforeAll
	static void createProject() throws Exception {
		project("cmds");
	}

	@Test
	public void configAndLanguageList() throws Exception {
		// Configurations are listed in build-spec order, each followed by a newline.
		assertEquals("Debug\nRelease\n", Shell.ok("indexer config list -project cmds"));
		String languages = Shell.ok("indexer language list -config Release -project cmds");
		assertTrue(languages.contains(GCC + "\n") && languages.contains(GPP + "\n"), languages);
	}

	@Test
	public void macroAddGoesToAllOrOneConfigurationAndLanguage() throws Exception {
		String p = project("macros");
		// Without -config or -lang, the macro goes into every configuration and language. B goes
		// into Release with gcc only.
		Shell.ok("indexer macro add -name A -value 1" + p);
		Shell.ok("indexer macro add -name B -value 2 -config Release -lang " + GCC + p);
		// Release with gcc lists both macros under a single header.
		assertEquals("::config=Release:lang=" + GCC + "\nA=1\nB=2\n", Shell.ok("indexer macro list -config Release -lang " + GCC + p));
		String all = Shell.ok("indexer macro list" + p);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences. A=1 must appear six times and B=2 exactly once.
		assertEquals(6, all.split("A=1", -1).length - 1, all);
		assertEquals(1, all.split("B=2", -1).length - 1, all);
	}

	@Test
	public void macroFileAddPrependListRemove() throws Exception {
		String p = project("macrofiles");
		// The relative file "defs.h" is stored as "/${ProjName}/defs.h" with the "-ws" marker. The
		// absolute "/opt/m.h" added with -prepend must be listed before it.
		Shell.ok("indexer macrofile add -file defs.h -config Debug -lang " + GCC + p);
		Shell.ok("indexer macrofile add -file /opt/m.h -prepend -config Debug -lang " + GCC + p);
		assertEquals("::config=Debug:lang=" + GCC + "\n/opt/m.h\n/${ProjName}/defs.h -ws\n",
				Shell.ok("indexer macrofile list -config Debug -lang " + GCC + p));
		// Removing by the absolute path leaves only the workspace entry.
		Shell.ok("indexer macrofile remove -file /opt/m.h -config Debug -lang " + GCC + p);
		assertEquals("::config=Debug:lang=" + GCC + "\n/${ProjName}/defs.h -ws\n", Shell.ok("indexer macrofile list -config Debug -lang " + GCC + p));
	}

	@Test
	public void includePathRemoveTakesOnlyEqualEntriesAndClearEmpties() throws Exception {
		String p = project("includes");
		// Everything after "--" is parsed as compiler arguments, and both "-I inc" and "-Iinc2"
		// are accepted. The include paths come out as "-system" entries.
		Shell.ok("indexer buildlog -config Debug -lang " + GCC + p + " -- -I inc -Iinc2");
		// Only the entry equal to "inc" is removed, and "inc2", which starts with it, stays.
		Shell.ok("indexer includepath remove -path inc -config Debug -lang " + GCC + p);
		assertEquals("::config=Debug:lang=" + GCC + "\nincludePath inc2 -system\n", Shell.ok("indexer list -config Debug -lang " + GCC + p));
		// Without -config or -lang, clear empties every configuration and language, so the listing
		// prints nothing, not even headers.
		Shell.ok("indexer clear" + p);
		assertEquals("", Shell.ok("indexer list" + p));
	}

	@Test
	public void excludesAreKeptPerConfiguration() throws Exception {
		String p = project("excludes");
		// The source is written on disk, so refreshLocal with depth one is needed before the
		// excludes command can find a.c as a project resource.
		File source = ResourcesPlugin.getWorkspace().getRoot().getProject("excludes").getLocation().append("a.c").toFile();
		Files.writeString(source.toPath(), "int a;\n");
		ResourcesPlugin.getWorkspace().getRoot().getProject("excludes").refreshLocal(1, null);
		// Added without -config, the exclusion applies to both configurations. Removed for Debug
		// only, it lists as false for Debug and true for Release.
		Shell.ok("indexer excludes add -path a.c" + p);
		Shell.ok("indexer excludes remove -path a.c -config Debug" + p);
		assertEquals("::config=Debug\na.c false\n::config=Release\na.c true\n", Shell.ok("indexer excludes list -path a.c" + p));
		String cproject = Files.readString(source.toPath().resolveSibling(".cproject"));
		// The .cproject must contain two "<sourceEntries>" elements after the change.
		assertEquals(2, cproject.split("<sourceEntries>", -1).length - 1, "a save adds to the configurations' data");
		assertTrue(Shell.error("indexer excludes list -path none.c" + p).contains("Resource none.c not found in project."));
	}

	@Test
	public void buildLogFromArgumentsAndFile() throws Exception {
		String p = project("buildlog");
		String one = " -config Debug -lang " + GCC + p;
		// The quoted argument keeps "a b" as one value. A -D with no value gets 1, "-U OFF" lists
		// as "OFF=" with an empty value, -include becomes an includeFile and -imacros becomes a
		// macroFile.
		Shell.ok("indexer buildlog" + one + " -- -I inc -Iinc2 '-DQ=\"a b\"' -DNOVAL -U OFF -include pre.h -imacros m.h");
		assertEquals("::config=Debug:lang=" + GCC + "\nincludePath inc -system\nincludePath inc2 -system\nincludeFile pre.h\nmacro NOVAL=1\nmacro OFF=\nmacro Q=a b\nmacroFile m.h\n",
				Shell.ok("indexer list" + one));
		File log = File.createTempFile("build", ".log");
		Files.writeString(log.toPath(), "# a comment\n\ngcc -Ione -c a.c\ngcc -DTWO=2 -c b.c\n");
		// With -replace, the earlier entries are dropped. The comment line and the blank line are
		// skipped, and each gcc line adds its own flags.
		Shell.ok("indexer buildlog -replace -file " + log + one);
		assertEquals("::config=Debug:lang=" + GCC + "\nincludePath one -system\nmacro TWO=2\n", Shell.ok("indexer list" + one));
		// A log holding only a comment is an error, just like a missing file or a buildlog with
		// neither arguments nor -file.
		Files.writeString(log.toPath(), "# only a comment\n");
		assertTrue(Shell.error("indexer buildlog -file " + log + one).contains("No data to parse in file"));
		assertTrue(Shell.error("indexer buildlog -file /no/such.log" + one).contains("Build log file not found."));
		assertTrue(Shell.error("indexer buildlog" + one).contains("No data to parse."));
	}

	@Test
	public void errorsAsTheCommandsWordThem() throws Exception {
		// Each case checks the wording of a failure: no -project, an unknown project, an unknown
		// configuration and an unknown language id.
		assertTrue(Shell.error("indexer list").contains("No project specified."));
		assertTrue(Shell.error("indexer list -project nothere").contains("Project does not exist."));
		assertTrue(Shell.error("indexer list -config Nope -project cmds").contains("Failed to access CDT project description for Nope"));
		assertTrue(Shell.error("indexer macro add -name Z -value 1 -config Debug -lang nolang -project cmds").contains("Failed to access CDT language nolang"));
	}
}
