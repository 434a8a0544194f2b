/*
 * Checks what the host triggers on projects, through shell commands and workspace calls. "project
 * update" adds build specs as CDT configurations, keeps the user's entries and switches the active
 * configuration. It also migrates an old-style CDT project into a "Default" configuration that
 * holds the old shared info. "project environment" prints the variables the install registry
 * exports for the project's platform. The build context manager maps a file to the project whose
 * targetContents lists it, and it re-reads that list after the workspace changes.
 */
package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.cdt.core.project.WRBuildContextManager;
import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/**
 * What the host calls on a project: the update (migrating an old project, keeping
 * the user's entries), the build environment, the .cproject save check and the build context.
 */
public class ProjectHooksTest {

	@Test
	public void updateAddsConfigurationsKeepsUserEntriesAndFollowsActive() throws Exception {
		Shell.ok("project create -name updated -type UserProject -buildspecs Debug,Release -active Debug");
		Shell.ok("indexer macro add -name KEEP -value 1 -project updated");
		// The update adds a third build spec, Profile, and makes it the active one.
		Shell.ok("project update -buildspecs Debug,Release,Profile -active Profile -project updated");

		// The output is trimmed because each configuration line ends with a newline.
		assertEquals("Debug\nRelease\nProfile", Shell.ok("indexer config list -project updated").trim());
		// The macro added to Debug before the update must still be there afterwards.
		assertTrue(Shell.ok("indexer list -config Debug -project updated").contains("macro KEEP=1"));
		assertEquals("Profile", CCorePlugin.getDefault()
				.getProjectDescription(ResourcesPlugin.getWorkspace().getRoot().getProject("updated"), false)
				.getActiveConfiguration().getName());
	}

	@Test
	public void oldProjectIsMigratedIntoDefaultConfiguration() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("old");
		project.create(null);
		project.open(null);
		// The .wrproject file is written on disk, so the project is refreshed before the
		// conversion sees it.
		Files.writeString(project.getLocation().append(".wrproject").toFile().toPath(), "userBuildSupport=true\n");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		// an old CDT project: C nature and a description from CDT's default configuration data provider
		CCorePlugin.getDefault().convertProjectToC(project, null, CCorePlugin.PLUGIN_ID + ".make"); //$NON-NLS-1$
		// The shared info is saved before migration, and the migration must carry both the macro
		// and the include path into "Default".
		WRUserInfoManager.getInstance().saveSharedInfo(new WRPreprocessorInfo(new String[] { "/old/inc" }, null, Map.of("OLD", "5"), null, null, null),
				project);
		// The project must not yet be new-style, or there would be nothing to migrate.
		assertFalse(CCorePlugin.getDefault().isNewStyleProject(project));

		// The update's output must report the migration.
		assertTrue(Shell.ok("project update -project old").contains("migrated"));
		assertEquals("Default", Shell.ok("indexer config list -project old").trim());
		String list = Shell.ok("indexer list -config Default -project old");
		assertTrue(list.contains("macro OLD=5") && list.contains("/old/inc"), list);
	}

	/** A build gets the variables the install registry exports for the project's platform. */
	@Test
	public void buildEnvironmentHasPlatformVariables() throws Exception {
		// The registry is overwritten with a single platform package "vx", which exports SDK_ROOT.
		Files.writeString(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("installregistry.properties").toFile().toPath(),
				"package.vx.type=platform\npackage.vx.subType=vxworks\npackage.vx.env.SDK_ROOT=/opt/sdk\n");
		Shell.ok("project create -name env -type UserProject -platform vx -buildspecs Debug -active Debug");
		// After trimming, the environment output is exactly the one exported variable.
		assertEquals("SDK_ROOT=/opt/sdk", Shell.ok("project environment -project env").trim());
	}

	/** A file listed in another project's target contents builds in that project's context. */
	@Test
	public void buildContextFollowsTargetContents() throws Exception {
		Shell.ok("project create -name lib -type UserProject -buildspecs Debug -active Debug");
		Shell.ok("project create -name app -type UserProject -buildspecs Debug -active Debug");
		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("lib");
		IProject app = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		// targetContents names the file by its workspace path, so lib's shared.c builds in app's
		// context.
		WRProjectPropertyManager.setProperty(app, "targetContents", "/lib/shared.c");
		IFile shared = lib.getFile("shared.c");
		assertEquals(app, WRBuildContextManager.getInstance().getProjectContext(shared));

		// an added file makes the manager read the target contents again
		WRProjectPropertyManager.setProperty(app, "targetContents", null);
		lib.getFile("other.c").create(new ByteArrayInputStream(new byte[0]), true, null);
		// With no target contents left, the file's context falls back to its own project, lib.
		assertEquals(lib, WRBuildContextManager.getInstance().getProjectContext(shared));
	}
}
