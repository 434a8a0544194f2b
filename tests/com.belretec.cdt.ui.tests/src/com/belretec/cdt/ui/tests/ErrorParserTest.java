package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belretec.pb.ui.errorparser.IWBErrorParserManager;
import com.belretec.pb.ui.errorparser.WRErrorParserFactory;
import com.belretec.shell.core.ShellApplication;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/** Job 33: build output lines fed as the build console does leave problem markers through CDT's error parsers. */
public class ErrorParserTest {

	private static IMarker[] build(IProject project, String... lines) throws Exception {
		IWBErrorParserManager manager = WRErrorParserFactory.getInstance().createErrorParserManager();
		manager.setCurrentProject(project, null);
		for (String line : lines) {
			manager.processLine(line, 0);
		}
		manager.buildFinished(false);
		return project.findMarkers("com.belretec.pb.ui.problem", true, IResource.DEPTH_INFINITE);
	}

	@Test
	public void gccLinesMarkFilesAndANewBuildStartsClean() throws Exception {
		ShellApplication.runLine("project create -name errors -type UserProject -buildspecs Debug -active Debug", (ok, text) -> {
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("errors");
		IFile file = project.getFile("a.c");
		file.create(new ByteArrayInputStream("int main(void)\n{\n  return x;\n}\n".getBytes()), true, null);

		IMarker[] markers = build(project, "a.c:3:10: error: 'x' undeclared", "a.c:1:5: warning: unused");
		assertEquals(2, markers.length);
		for (IMarker marker : markers) {
			assertEquals(file, marker.getResource());
			boolean error = marker.getAttribute(IMarker.LINE_NUMBER, 0) == 3;
			assertEquals(error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING, marker.getAttribute(IMarker.SEVERITY, -1));
		}
		assertTrue(WRErrorParserFactory.getInstance().createErrorParserManager().getErrorParserNameMap()
				.containsKey("org.eclipse.cdt.core.GCCErrorParser"));

		markers = build(project, "a.c:4:1: error: expected ';'");
		assertEquals(1, markers.length, "the markers of the earlier build were not removed");
		assertEquals(4, markers[0].getAttribute(IMarker.LINE_NUMBER, 0));
	}
}
