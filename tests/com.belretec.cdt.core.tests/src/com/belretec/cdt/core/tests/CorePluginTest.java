/*
 * Checks that the core plug-in is active and that the per-project private info files it keeps in
 * its state location follow workspace changes. A rename moves the file to the new project name,
 * and a delete removes it. The delete also removes a file that was only copied on disk and never
 * read through the manager. The single test drives the workspace directly and checks the files on
 * disk through privateFile, which builds the path the test expects the manager to use.
 */
package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.cdt.core.activator.WRCDTCorePlugin;
import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRUserInfoManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The plug-in runs, and its resource listener follows renamed and deleted projects. */
public class CorePluginTest {

	/**
	 * Builds the expected path from the plug-in's state location, the project name and the
	 * manager's FILE_ENDING, so "job1" gives the state directory plus "job1" followed by that
	 * ending. It only computes the path, and the file need not exist.
	 */
	private static File privateFile(String projectName) {
		return WRCDTCorePlugin.getDefault().getStateLocation().append(projectName + WRUserInfoManager.FILE_ENDING).toFile();
	}

	@Test
	public void renameMovesAndDeleteDropsPrivateInfo() throws Exception {
		assertNotNull(WRCDTCorePlugin.getDefault());
		// An ACTIVE bundle state means the plug-in has been started, not merely resolved.
		assertEquals(Bundle.ACTIVE, Platform.getBundle(WRCDTCorePlugin.PLUGIN_ID).getState());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("job1");
		project.create(null);
		project.open(null);
		// Only the first include path "/opt/inc" is checked later. The macro map is empty and the
		// other parts are null.
		WRUserInfoManager.getInstance().savePrivateInfo(new WRPreprocessorInfo(new String[] { "/opt/inc" }, null,
				new HashMap<String, String>(), null, null, null), project);
		assertTrue(privateFile("job1").isFile());

		// The move uses force=true. Afterwards the old file must be gone, the new one must exist,
		// and the info read through the renamed project must still hold "/opt/inc".
		project.move(new Path("job1renamed"), true, null);
		IProject renamed = ResourcesPlugin.getWorkspace().getRoot().getProject("job1renamed");
		assertFalse(privateFile("job1").exists());
		assertTrue(privateFile("job1renamed").isFile());
		assertEquals("/opt/inc", WRUserInfoManager.getInstance().getPrivateInfo(renamed).getIncludePaths()[0]);

		// a private file left by an earlier session and not read in this one
		Files.copy(privateFile("job1renamed").toPath(), privateFile("job1earlier").toPath());
		// The delete uses deleteContent=true and force=true, and it must remove the private file
		// as well.
		renamed.delete(true, true, null);
		assertFalse(privateFile("job1renamed").exists());
		IProject again = ResourcesPlugin.getWorkspace().getRoot().getProject("job1renamed");
		again.create(null);
		again.open(null);
		// A new project under the deleted name must start with zero include paths, so neither the
		// deleted file nor any cached copy of it may come back.
		assertEquals(0, WRUserInfoManager.getInstance().getPrivateInfo(again).getIncludePaths().length);

		// "job1earlier" has a private file on disk from the copy above, which this session never
		// read. Creating and deleting a project with that name must still remove the file.
		IProject earlier = ResourcesPlugin.getWorkspace().getRoot().getProject("job1earlier");
		earlier.create(null);
		earlier.open(null);
		earlier.delete(true, true, null);
		assertFalse(privateFile("job1earlier").exists());
	}
}
