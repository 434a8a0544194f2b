// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.ui.commands;

import com.belretec.pb.core.project.commands.AbstractProjectCommand;
import com.belretec.pb.ui.errorparser.IWBErrorParserManager;
import com.belretec.pb.ui.errorparser.WRErrorParserFactory;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.nio.file.Files;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * {@code build output -file <log> -project <project>}: what the IDE's build console does with the
 * output of a build: it hands each line, with its offset in the console, to the error parser manager
 * and ends the build; then the problem markers of the project are listed (path:line severity message).
 */
public class BuildOutputCommand extends AbstractProjectCommand {
	private CmdParameter fProject;
	private CmdParameter fFile;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fFile = factory.option("-file", "<log>", true, "the build output"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fProject = declareProject(factory, true);
	}

	@Override
	protected void execute(ICommand.DoneExecute done) {
		IProject project = findProject(fProject, done);
		if (project == null) {
			return;
		}
		try {
			IWBErrorParserManager manager = WRErrorParserFactory.getInstance().createErrorParserManager();
			manager.setCurrentProject(project, null);
			int offset = 0;
			for (String line : Files.readAllLines(getPath(fFile.getValue(), true).toFile().toPath())) {
				manager.processLine(line, offset);
				offset += line.length() + 1;
			}
			manager.buildFinished(false);
			StringBuilder out = new StringBuilder();
			for (IMarker marker : project.findMarkers("com.belretec.pb.ui.problem", true, IResource.DEPTH_INFINITE)) { //$NON-NLS-1$
				out.append(marker.getResource().getProjectRelativePath()).append(':').append(marker.getAttribute(IMarker.LINE_NUMBER, 0))
						.append(' ').append(marker.getAttribute(IMarker.SEVERITY, -1)).append(' ').append(marker.getAttribute(IMarker.MESSAGE, "")) //$NON-NLS-1$
						.append('\n');
			}
			reportSuccess(done, out.toString().trim());
		} catch (Exception e) {
			reportError(done, e);
		}
	}
}
