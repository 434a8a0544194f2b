/*
 * Checks the merged preprocessor info of files in projects on the "gcclinux" platform, whose "gnu"
 * build spec compiles with gcc. The info is read both as CDT reads it, through the project's
 * IScannerInfoProvider, and directly from WRPreprocessorInfoManager and WRBuildInfoManager. An
 * install registry and a build properties file are written into the workspace root first. Each
 * project then rewrites the registry with a userDefinedProject value before it is created.
 * Projects created with "false" are expected to get the tool flags of the build properties. The
 * project created with "true" is expected to get the platform's build settings and compiler
 * built-ins instead. The expectations about gcc built-ins and "/usr/" include directories rest on
 * a gcc installed on the host.
 */
package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.cdt.core.project.WRBuildInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The merged preprocessor info of a file on a platform whose build tool compiles with gcc,
 * asked as CDT asks (the project's scanner info provider).
 */
public class PreprocessorInfoTest {
	/**
	 * The registry defines the package "gcclinux" as a platform of subtype "linux". It sets the
	 * UserProject build setting "-DPLATFORM_BUILD=1" and marks the preprocessor, indexer
	 * configurations and build settings of UserProject on linux as managed.
	 */
	private static final String REGISTRY = """
			package.gcclinux.type=platform
			package.gcclinux.subType=linux
			package.gcclinux.env.SDK_INC=/opt/sdk/include
			package.gcclinux.inspection.configs=gnu
			package.gcclinux.inspection.gnu.toolchain=GNU
			package.gcclinux.inspection.gnu.includes=gcc -v -dD -P -E ${INPUTS}
			platformType.linux.preprocessorSetup=UserProject
			platformType.linux.buildSettings.UserProject=-DPLATFORM_BUILD=1
			projectType.linux.UserProject.managedPreprocessor=true
			projectType.linux.UserProject.specificIndexerConfigurations=true
			projectType.linux.UserProject.managedBuildSettings=true
			""";
	/**
	 * The build properties define two tools selected by file signature. The "cc" tool for *.c
	 * passes -Iinc, FROM_BUILD=2, GONE defined and then undefined, and "-isystem sys". The "cxx"
	 * tool for *.cpp passes CXX_ONLY=1 and -Icxxinc.
	 */
	private static final String BUILD = """
			tool.cc.signatures=*.c
			tool.cc.command=gcc %ToolFlags% %DumpFlags% -c %InFile% -o %OutFile%
			tool.cc.toolFlags=-Iinc -DFROM_BUILD=2 -DGONE=1 -UGONE -isystem sys
			tool.cxx.signatures=*.cpp
			tool.cxx.command=gcc %ToolFlags% %DumpFlags% -c %InFile% -o %OutFile%
			tool.cxx.toolFlags=-DCXX_ONLY=1 -Icxxinc
			""";

	/**
	 * Both files are written once before all tests, and file() rewrites the registry for each
	 * project.
	 */
	@BeforeAll
	static void registry() throws Exception {
		Path root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
		Files.writeString(root.resolve("installregistry.properties"), REGISTRY);
		Files.writeString(root.resolve("gcc.properties"), BUILD);
	}

	/**
	 * Appends the userDefinedProject line to the registry, creates the project with the "gnu"
	 * build spec from gcc.properties, and writes a.c on disk. The refresh depth of 2 (infinite)
	 * makes the workspace see the new file before it is returned.
	 */
	private static IFile file(String name, String userDefinedProject) throws Exception {
		Path root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
		Files.writeString(root.resolve("installregistry.properties"), REGISTRY + "platformType.linux.userDefinedProject=" + userDefinedProject + "\n");
		Shell.ok("project create -name " + name + " -type UserProject -platform gcclinux -buildspecs gnu -active gnu -properties "
				+ root.resolve("gcc.properties"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IFile file = project.getFile("a.c");
		Files.writeString(file.getLocation().toFile().toPath(), "int a;\n");
		project.refreshLocal(2, null);
		return file;
	}

	@Test
	public void managedProjectMergesUserBuildAndCompilerInfo() throws Exception {
		IFile file = file("managed", "false");
		IProject project = file.getProject();
		// One macro comes in as private info through the shell, and the shared info is saved
		// directly. FROM_BUILD=9 in the shared info deliberately conflicts with FROM_BUILD=2 from
		// the build flags.
		Shell.ok("indexer macro add -name USER_PRIV -value 7 -project managed");
		WRUserInfoManager.getInstance().saveSharedInfo(new WRPreprocessorInfo(new String[] { "/shared/inc" }, null,
				Map.of("USER_SHARED", "3", "FROM_BUILD", "9"), null, null, null), project);
		// Both caches are cleared so that the provider below reads the info just saved.
		WRUserInfoManager.getInstance().clearCache(project);
		WRPreprocessorInfoManager.getInstance().clearPreprocessorInfoCaches(project);

		IScannerInfo info = CCorePlugin.getDefault().getScannerInfoProvider(project).getScannerInformation(file);
		List<String> includes = Arrays.asList(info.getIncludePaths());
		Map<String, String> macros = info.getDefinedSymbols();
		// The relative "-Iinc" of the build flags must be resolved against the project's location.
		assertTrue(includes.contains(project.getLocation().append("inc").toString()), includes.toString());
		assertTrue(includes.contains("/shared/inc"), includes.toString());
		// The directories reported by gcc are expected under "/usr/", and its built-in macros must
		// be merged too.
		assertTrue(includes.stream().anyMatch(path -> path.startsWith("/usr/")), "no gcc include directory: " + includes);
		assertEquals("7", macros.get("USER_PRIV"));
		assertEquals("3", macros.get("USER_SHARED"));
		assertTrue(macros.containsKey("__GNUC__"), "no gcc built-in macro");

		WRPreprocessorInfo merged = WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(file);
		// GONE is defined and then undefined by "-UGONE" in the same flags, so it must be absent.
		assertFalse(merged.getDefinedSymbols().containsKey("GONE"), "-U keeps an earlier define");
		// FROM_BUILD is 9 from the shared info, not 2 from the build flags.
		assertEquals("9", merged.getDefinedSymbols().get("FROM_BUILD"), "a shared define wins over the build flags");
		assertTrue(Arrays.toString(merged.getIncludePaths()).contains("sys"));
	}

	/** CDT asks for each file: a .cpp file gets its own tool's flags and gcc's C++ built-ins. */
	@Test
	public void managedFileGetsItsToolsFlags() throws Exception {
		IFile c = file("perext", "false");
		IFile cpp = c.getProject().getFile("b.cpp");
		// The file is created with empty content through the workspace, so no refresh is needed.
		cpp.create(new ByteArrayInputStream(new byte[0]), true, null);
		IScannerInfoProvider provider = CCorePlugin.getDefault().getScannerInfoProvider(c.getProject());
		IScannerInfo info = provider.getScannerInformation(cpp);
		assertEquals("1", info.getDefinedSymbols().get("CXX_ONLY"));
		assertTrue(info.getDefinedSymbols().containsKey("__cplusplus"), "no gcc C++ built-in macro");
		assertTrue(Arrays.asList(info.getIncludePaths()).contains(c.getProject().getLocation().append("cxxinc").toString()));
		// The C file in the same project keeps the "cc" tool's FROM_BUILD=2 and must not see
		// CXX_ONLY.
		Map<String, String> cMacros = provider.getScannerInformation(c).getDefinedSymbols();
		assertEquals("2", cMacros.get("FROM_BUILD"));
		assertFalse(cMacros.containsKey("CXX_ONLY"));
	}

	/** As CDT asks, a file that another project builds gets that project's flags. */
	@Test
	public void fileGetsItsBuildContextsFlags() throws Exception {
		// ctxapp's properties are BUILD with FROM_BUILD=2 replaced by FROM_APP=3, plus
		// targetContents naming ctxlib's a.c. The file then takes ctxapp's flags, so FROM_APP is
		// present and FROM_BUILD is absent.
		IFile shared = file("ctxlib", "false");
		Path root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
		Files.writeString(root.resolve("ctxapp.properties"), BUILD.replace("FROM_BUILD=2", "FROM_APP=3") + "targetContents=/ctxlib/a.c\n");
		Shell.ok("project create -name ctxapp -type UserProject -platform gcclinux -buildspecs gnu -active gnu -properties "
				+ root.resolve("ctxapp.properties"));
		Map<String, String> macros = CCorePlugin.getDefault().getScannerInfoProvider(shared.getProject()).getScannerInformation(shared)
				.getDefinedSymbols();
		assertEquals("3", macros.get("FROM_APP"));
		assertFalse(macros.containsKey("FROM_BUILD"));
	}

	/** The gcc detector runs the compiler from the directory vsb.config names, here one with a space. */
	@Test
	public void userProjectGetsPlatformSettingsAndDetectedBuiltins() throws Exception {
		Path root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
		// The compiler directory name contains a space, and gcc there is a symbolic link to
		// /usr/bin/gcc. vsb.config sits in a directory named after the project and quotes that
		// directory's path in _WRS_CONFIG_GNU_CCPATH.
		Path compilerDir = Files.createDirectories(root.resolve("tool chain"));
		Files.createSymbolicLink(compilerDir.resolve("gcc"), Path.of("/usr/bin/gcc"));
		Files.createDirectories(root.resolve("userdefined"));
		Files.writeString(root.resolve("userdefined/vsb.config"), "_WRS_CONFIG_GNU_CCPATH=\"" + compilerDir + "\"\n");
		// With userDefinedProject=true, the file is expected to get PLATFORM_BUILD from the
		// registry and gcc's built-ins, but not the tool flags.
		IFile file = file("userdefined", "true");
		IScannerInfo info = CCorePlugin.getDefault().getScannerInfoProvider(file.getProject()).getScannerInformation(file);
		assertEquals("1", info.getDefinedSymbols().get("PLATFORM_BUILD"));
		assertTrue(info.getDefinedSymbols().containsKey("__GNUC__"), "the GNU detector did not run gcc");
		assertFalse(info.getDefinedSymbols().containsKey("FROM_BUILD"), "build flags are not a user project's");
	}

	/**
	 * A change of the project's build properties reaches the index of an unchanged file, and paths
	 * are expanded with the build macros of the build spec that is active then.
	 */
	@Test
	public void buildPropertyChangesReachPathsAndIndex() throws Exception {
		IFile file = file("changes", "false");
		IProject project = file.getProject();
		// "later" is only declared when LATER is defined, so the count of index bindings shows
		// which flags the indexer used.
		Files.writeString(file.getLocation().toFile().toPath(), "#ifdef LATER\nint later;\n#endif\n");
		file.refreshLocal(0, null);
		// The build macro INC is set for the "gnu" build spec, so the private include path
		// "$(INC)/h" expands to "/first/h".
		WRProjectPropertyManager.setProperty(project, "macro.INC@gnu", "/first");
		WRUserInfoManager.getInstance().savePrivateInfo(new WRPreprocessorInfo(new String[] { "$(INC)/h" }, null, null, null, null, null), project);
		WRUserInfoManager.getInstance().clearCache(project);
		WRPreprocessorInfoManager.getInstance().clearPreprocessorInfoCaches(project);
		ICProject cproject = CoreModel.getDefault().create(project);
		// The reindex is waited for up to 30 seconds, and with LATER undefined no binding may be
		// found.
		CCorePlugin.getIndexManager().reindex(cproject);
		CCorePlugin.getIndexManager().joinIndexer(30000, new NullProgressMonitor());
		assertEquals(0, bindings(cproject, "later"));
		List<String> paths = Arrays.asList(WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(file).getIncludePaths());
		assertTrue(paths.contains("/first/h"), paths.toString());

		// Only project properties change here, with a.c untouched. The indexer is joined without a
		// reindex call, yet "later" must now be found, and INC must now expand to "/second".
		WRProjectPropertyManager.setProperty(project, "tool.cc.toolFlags", "-DLATER=1");
		WRProjectPropertyManager.setProperty(project, "macro.INC@gnu", "/second");
		CCorePlugin.getIndexManager().joinIndexer(30000, new NullProgressMonitor());
		assertEquals(1, bindings(cproject, "later"), "the unchanged file was not indexed again");
		paths = Arrays.asList(WRPreprocessorInfoManager.getInstance().getPreprocessorInformation(file).getIncludePaths());
		assertTrue(paths.contains("/second/h"), paths.toString());
	}

	/**
	 * Counts the index bindings with the given name under the index read lock. The lock is
	 * released in finally so that a throwing lookup cannot leave it held.
	 */
	private static int bindings(ICProject cproject, String name) throws Exception {
		IIndex index = CCorePlugin.getIndexManager().getIndex(cproject);
		index.acquireReadLock();
		try {
			return index.findBindings(name.toCharArray(), IndexFilter.ALL, null).length;
		} finally {
			index.releaseReadLock();
		}
	}

	/** The build command's switches, and a tool per source extension. */
	@Test
	public void buildFlagRulesAndExtensions() throws Exception {
		// These properties cover gcc's include-path switches, -U and variables. The cxx flags hold
		// "$LEAD", "$(PRJ_ROOT_DIR)" and "$TAIL" between defines.
		Path root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
		Files.writeString(root.resolve("rules.properties"), """
				tool.cc.signatures=*.c
				tool.cc.command=gcc %ToolFlags% -c %InFile%
				tool.cc.toolFlags=-I/a -I- -I/b -iquote /q -isystem /s -idirafter /d -YI,+/y -include /inc.h -imacros /mac.h -DX=1 -UX -DY -DZ=1
				tool.cxx.signatures=*.cpp
				tool.cxx.command=g++ %ToolFlags% -c %InFile%
				tool.cxx.toolFlags=$LEAD -DCXX_ONLY=1 $(PRJ_ROOT_DIR) -DF(a)=a $TAIL -DLAST=1
				""");
		Shell.ok("project create -name rules -type Other -buildspecs Debug -active Debug -properties " + root.resolve("rules.properties"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("rules");
		IWRBuild build = WRBuildManager.getInstance().getBuild(project);
		// The info is computed for one extension and one build spec, directly from the build's
		// info, without going through CDT.
		WRPreprocessorInfo c = WRBuildInfoManager.getInstance().getManagedBuildInfo(build, build.getBuildInfo(), ".c", "Debug");

		// "-I-" turns the -I paths before it, here "/a", into quote paths. "-iquote /q" adds a
		// quote path as well.
		assertEquals(List.of("/a", "/q"), Arrays.asList(c.getLocalIncludePath()), "-I- makes the earlier -I paths quote paths");
		// The include paths are, in order, "/b" after "-I-", then the -isystem, -idirafter and
		// "-YI,+" paths.
		assertEquals(List.of("/b", "/s", "/d", "/y"), Arrays.asList(c.getIncludePaths()), "-isystem, -idirafter and -YI come after -I");
		assertEquals(List.of("/inc.h"), Arrays.asList(c.getIncludeFiles()));
		assertEquals(List.of("/mac.h"), Arrays.asList(c.getMacroFiles()));
		// X is defined and then undefined, so it is dropped, while Y without a value gets 1.
		assertEquals(Map.of("Y", "1", "Z", "1"), c.getDefinedSymbols(), "-U drops the earlier define");

		WRPreprocessorInfo cpp = WRBuildInfoManager.getInstance().getManagedBuildInfo(build, build.getBuildInfo(), ".cpp", "Debug");
		// The .cpp file uses only the cxx tool's flags. The function-like macro keeps "F(a)" as
		// its name, and the defines around the variables survive.
		assertEquals(Map.of("CXX_ONLY", "1", "F(a)", "a", "LAST", "1"), cpp.getDefinedSymbols(),
				"each extension has its own tool, text around unresolved variables and parentheses stays");
	}
}
