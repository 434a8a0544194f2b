/*
 * Turns compiler options (-I, -D and related) into CDT language setting entries for a project and
 * saves them. The options come either from a build log file or from the arguments after "--".
 * execute collects the input into fBuildLogData, resolves the project and hands the work to the
 * inherited apply. doApply reads fBuildLogData, and only execute fills that field, so execute must
 * run first. doApply loads the current entries, gives them to a WRBuildLogParser unless replacing,
 * feeds the parser every collected line, and saves whatever entries the parser holds at the end.
 */
package com.belretec.cdt.core.commands;

import com.belretec.shell.core.commands.CmdFlag;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.commands.CmdVarargParameter;
import com.belretec.shell.core.interfaces.ICommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuildCommandParser;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class BuildLogIndexerCommand extends AbstractIndexerCommand {

	// parameters
	protected CmdParameter fBuildLogFile;
	protected CmdFlag fReplace;

	/**
	 * Holds the tokens after "--". When any are given they are joined into a single log line, and
	 * the -file option is then ignored.
	 */
	private CmdVarargParameter fTrailingPar;

	// data
	private List<String> fBuildLogData;

	// ----- parameters
	protected CmdFlag declareReplace(CmdParameterFactory factory) {
		// The flag is false by default, so new options are appended to the existing entries.
		return factory.flag("-replace",
				"replace settings with new options (default: append)");
	}

	protected CmdParameter declareBuildLogFile(CmdParameterFactory factory,
			boolean required) {
		return factory
				.option("-file", "< file>", required,
						"read build log from the specified file");
	}

	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		// Every parameter is optional here. The rule that either -file or trailing arguments must
		// be given is checked later in execute.
		fBuildSpec = declareBuildspec(factory, false);
		fLang = declareLangId(factory, false);
		fReplace = declareReplace(factory);
		fBuildLogFile = declareBuildLogFile(factory, false);
		fProject = declareProject(factory, false);

		fTrailingPar = factory
				.trailingArguments("--", "<arguments>",
						"compiler options to parse (-I, -D and related)");

	}

	@Override
	protected void execute(ICommand.DoneExecute callback) {
		String buildSpec = fBuildSpec.getValue();

		// Optional
		boolean allSpecs = false;
		// A missing build spec or language id selects all configurations or all languages; both
		// flags are passed on to apply.
		if (buildSpec == null) {
			allSpecs = true;
		}

		String languageId = fLang.getValue();

		// Optional
		boolean allLangs = false;
		if (languageId == null) {
			allLangs = true;
		}

		// One of two must be given: file or data
		String buildLogFile = fBuildLogFile.getValue();
		// The data is rebuilt on every execution, so lines from an earlier run never reach
		// doApply.
		fBuildLogData = new ArrayList<String>();

		List<String> buildLogDataList = fTrailingPar.getValues();
		// Trailing arguments take precedence. The file is only read when the argument list is null
		// or empty, and with neither source the command stops with an error.
		if ((buildLogDataList == null) || (buildLogDataList.size() == 0)) {
			if (buildLogFile == null) {
				reportError(callback, "No data to parse.");
				return;
			}

			// try to read file first
			IPath buildLogFilePath = getPath(buildLogFile, true);
			// A path that cannot be resolved or cannot be read ends the command before any project
			// lookup is done.
			if ((buildLogFilePath == null)
					|| !buildLogFilePath.toFile().canRead()) {
				reportError(callback, "Build log file not found.");
				return;
			}
			// From here on the resolved path is used instead of the text the user typed.
			buildLogFile = buildLogFilePath.toString();
			List<String> lines = readLogFile(callback, buildLogFile);
			// readLogFile has already reported the error, so a null result only needs to end
			// execution.
			if (lines == null) {
				return;
			}
			fBuildLogData.addAll(lines);

		} else {
			// Example: the arguments "-I", "inc" and "-DFOO" become the single line "-I inc -DFOO
			// " with a trailing space. This keeps a separated option and its value on one line for
			// the parser.
			StringBuffer sb = new StringBuffer();
			for (String s : buildLogDataList) {
				sb.append(s + " ");
			}
			fBuildLogData.add(sb.toString());
		}

		boolean replace = fReplace.getValue();

		IProject project = getProject();
		String projectPath = fProject.getValue();
		// An explicit -project path overrides the current project. If the path resolves to no
		// project, a project is looked up by that name, which may not exist.
		if (projectPath != null) {
			setPath(projectPath, true, true);
			project = getProject();
			if (project == null) {
				// try to get non-existent project
				project = getProject(projectPath);
			}
		}

		// "No project specified" appears only when there is neither a current project nor a path.
		// A path that gives no project falls through to "Project does not exist."
		if ((project == null) && (projectPath == null)) {
			reportError(callback, "No project specified.");
			return;
		}

		if ((project != null) && (project.exists())) {
			if (project.isOpen()) {
				try {
					if (apply(callback, allSpecs, allLangs, project, buildSpec,
							languageId, false, replace, false, null, null, null)) {
						// Success carries an empty message; problems inside apply are reported
						// through the callback before apply returns false.
						reportSuccess(callback, "");
					}
				} catch (CoreException e) {
					reportError(callback, e);
				}
			} else {
				reportError(callback, "Project is not open.");
			}
		} else {
			reportError(callback, "Project does not exist.");
		}
	}

	/**
	 * Builds a parser bound to the project and starts it with the given configuration description
	 * before any line is processed.
	 */
	private WRBuildLogParser initBuildLogParser(
			ICConfigurationDescription activeDes, IProject project)
			throws CoreException {
		// reload all paths and symbols from the config
		WRBuildLogParser parser = new WRBuildLogParser(project);
		parser.startup(activeDes);
		return parser;
	}

	@Override
	public boolean doApply(ICommand.DoneExecute callback, IProject project,
			String buildSpec, String languageId, boolean isWsPath,
			boolean prepend, boolean system, String extra1, String extra2,
			StringBuffer output, boolean allConfigs, boolean allLangs)
			throws CoreException {
		// Make sure configuration is valid
		List<ICLanguageSettingEntry> entries = new ArrayList<ICLanguageSettingEntry>();
		// Fills entries with the stored settings for the selected spec and language. A false
		// result means the error was already reported.
		if (!getLanguageSettings(callback, project, buildSpec, null,
				languageId, entries))
			return false;

		if (!checkEdit(callback))
			return false;

		// The prepend argument carries the replace meaning here: execute passes the -replace flag
		// in that position of apply.
		boolean replace = prepend;

		WRBuildLogParser parser;
		parser = initBuildLogParser(fActiveDes, project);

		// prepare parser
		parser.setLanguageId(languageId);
		parser.setResource(project);
		parser.setResourceScope(AbstractBuildCommandParser.ResourceScope.PROJECT);

		// When appending, the parser starts from the existing entries so the parsed options are
		// added to them. When replacing, the existing entries are not handed over.
		if (!replace)
			parser.setEntries(entries);

		// run parser
		if ((fBuildLogData == null) || (fBuildLogData.size() == 0))
			return true;

		for (String line : fBuildLogData) {
			parser.processLine(line);
		}

		// write out settings
		List<ICLanguageSettingEntry> newEntries = parser.getEntries();

		// Whatever the parser holds after the last line is written back for the language id.
		if (!saveSettings(callback, project, languageId, newEntries))
			return false;

		return true;
	}

	// ----- helpers
	private List<String> readLogFile(ICommand.DoneExecute callback, String buildLogFile) {
		// Returns the filtered lines, or null after reporting an error when the file is unreadable
		// or yields nothing to parse.
		File f = new File(buildLogFile);
		if (!f.canRead()) {
			reportError(callback, "Failed to read file " + buildLogFile);
			return null;
		}
		List<String> lines = load(new Path(f.getAbsolutePath()));
		// A file that holds only blank lines or comment lines counts as empty.
		if (lines.size() == 0) {
			reportError(callback, "No data to parse in file " + buildLogFile);
			return null;
		}
		return lines;
	}

	/**
	 * Reads the file line by line and keeps every line that is not blank and does not start with
	 * "#". A null path gives an empty list. On an IOException reading stops, but the lines already
	 * kept are returned.
	 */
	private List<String> load(IPath file) {
		List<String> lines = new ArrayList<String>();
		if (file != null) {
			BufferedReader reader = null;
			try {
				FileReader streamReader = new FileReader(file.toFile());
				reader = new BufferedReader(streamReader);
				String line;
				while ((line = reader.readLine()) != null) {
					// The "#" test uses the untrimmed line, so "# note" is skipped but "  # note"
					// is kept.
					if (line.trim().length() == 0 || line.startsWith("#")) { //$NON-NLS-1$
						continue;
					}
					lines.add(line);
				}
			} catch (IOException x) {
				// keep the lines read so far
			} finally {
				// reader stays null when opening the file failed, so there is nothing to close.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// OK, just ignore
					}
				}
			}
		}
		return lines;
	}

}
