// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.pb.core.project.commands;

import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.parser.IExtendedScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * {@code project scannerinfo -file <path> -project <project>}: what CDT's indexer gets for a file,
 * asked as CDT asks: the project's scanner info provider, one line per entry (include, quote include,
 * macro NAME=value, include file, macro file).
 */
public class ProjectScannerInfoCommand extends AbstractProjectCommand {
	private CmdParameter fProject;
	private CmdParameter fFile;

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fFile = factory.option("-file", "<path>", true, "the file, relative to the project"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fProject = declareProject(factory, true);
	}

	@Override
	protected void execute(ICommand.DoneExecute done) {
		IProject project = findProject(fProject, done);
		if (project == null) {
			return;
		}
		IResource file = project.findMember(fFile.getValue());
		if (file == null) {
			reportError(done, "No file " + fFile.getValue()); //$NON-NLS-1$
			return;
		}
		IScannerInfoProvider provider = CCorePlugin.getDefault().getScannerInfoProvider(project);
		IScannerInfo info = provider.getScannerInformation(file);
		StringBuilder out = new StringBuilder("provider " + provider.getClass().getName() + '\n'); //$NON-NLS-1$
		for (String path : info.getIncludePaths()) {
			out.append("include ").append(path).append('\n'); //$NON-NLS-1$
		}
		if (info instanceof IExtendedScannerInfo extended) {
			for (String path : extended.getLocalIncludePath()) {
				out.append("quote include ").append(path).append('\n'); //$NON-NLS-1$
			}
		}
		for (Map.Entry<String, String> macro : new TreeMap<>(info.getDefinedSymbols()).entrySet()) {
			out.append("macro ").append(macro.getKey()).append('=').append(macro.getValue()).append('\n'); //$NON-NLS-1$
		}
		if (info instanceof IExtendedScannerInfo extended) {
			for (String path : extended.getIncludeFiles()) {
				out.append("include file ").append(path).append('\n'); //$NON-NLS-1$
			}
			for (String path : extended.getMacroFiles()) {
				out.append("macro file ").append(path).append('\n'); //$NON-NLS-1$
			}
		}
		reportSuccess(done, out.toString().trim());
	}
}
