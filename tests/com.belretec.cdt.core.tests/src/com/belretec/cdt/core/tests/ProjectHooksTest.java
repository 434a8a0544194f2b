package com.belretec.cdt.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/** Job 17: the host's project update calls the update contributor, which keeps the user's entries. */
public class ProjectHooksTest {

	@Test
	public void updateAddsConfigurationsKeepsUserEntriesAndFollowsActive() throws Exception {
		Shell.ok("project create -name updated -type UserProject -buildspecs Debug,Release -active Debug");
		Shell.ok("indexer macro add -name KEEP -value 1 -project updated");
		Shell.ok("project update -buildspecs Debug,Release,Profile -active Profile -project updated");

		assertEquals("Debug\nRelease\nProfile", Shell.ok("indexer config list -project updated").trim());
		assertTrue(Shell.ok("indexer list -config Debug -project updated").contains("macro KEEP=1"));
		assertEquals("Profile", CCorePlugin.getDefault()
				.getProjectDescription(ResourcesPlugin.getWorkspace().getRoot().getProject("updated"), false)
				.getActiveConfiguration().getName());
	}
}
