// Stand-in for the IDE maker's framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.shell.core.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the parameters a command declares and fills them from the words of a command line. An
 * option may be abbreviated to any prefix that names it alone.
 */
public class CmdParameterFactory {
	private final List<CmdParameter> fOptions = new ArrayList<>();
	private final List<CmdFlag> fFlags = new ArrayList<>();
	private CmdVarargParameter fTrailing;

	public CmdParameter option(String name, String argName, boolean required, String description) {
		CmdParameter option = new CmdParameter(name, argName, required, description);
		fOptions.add(option);
		return option;
	}

	public CmdFlag flag(String name, String description) {
		CmdFlag flag = new CmdFlag(name, description);
		fFlags.add(flag);
		return flag;
	}

	public CmdVarargParameter trailingArguments(String separator, String argName, String description) {
		fTrailing = new CmdVarargParameter(separator, argName, description);
		return fTrailing;
	}

	/**
	 * Fills the declared parameters.
	 *
	 * @throws IllegalArgumentException with the message for the user when the words do not fit
	 */
	public void parse(List<String> words) {
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			if (fTrailing != null && word.equals(fTrailing.fSeparator)) {
				fTrailing.fValues.addAll(words.subList(i + 1, words.size()));
				break;
			}
			Object match = find(word);
			if (match instanceof CmdFlag) {
				((CmdFlag) match).fValue = true;
			} else if (match instanceof CmdParameter) {
				if (++i >= words.size()) {
					throw new IllegalArgumentException("Missing value for " + ((CmdParameter) match).fName + " " + ((CmdParameter) match).fArgName); //$NON-NLS-1$ //$NON-NLS-2$
				}
				((CmdParameter) match).fValue = words.get(i);
			} else {
				throw new IllegalArgumentException("Unknown argument: " + word + "\nUsage:" + usage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		for (CmdParameter option : fOptions) {
			if (option.fRequired && option.fValue == null) {
				throw new IllegalArgumentException("Missing required option " + option.fName + " " + option.fArgName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/** The parameter named by word, exactly or by a prefix that names only one; null if none. */
	private Object find(String word) {
		List<Object> prefixed = new ArrayList<>();
		for (CmdParameter option : fOptions) {
			if (option.fName.equals(word)) {
				return option;
			} else if (option.fName.startsWith(word)) {
				prefixed.add(option);
			}
		}
		for (CmdFlag flag : fFlags) {
			if (flag.fName.equals(word)) {
				return flag;
			} else if (flag.fName.startsWith(word)) {
				prefixed.add(flag);
			}
		}
		if (prefixed.size() > 1 && word.length() > 1) {
			throw new IllegalArgumentException("Ambiguous argument: " + word); //$NON-NLS-1$
		}
		return prefixed.size() == 1 && word.length() > 1 ? prefixed.get(0) : null;
	}

	private String usage() {
		StringBuilder usage = new StringBuilder();
		for (CmdParameter option : fOptions) {
			usage.append("\n  ").append(option.fName).append(' ').append(option.fArgName).append(option.fRequired ? "  " : "  (optional) ").append(option.fDescription); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		for (CmdFlag flag : fFlags) {
			usage.append("\n  ").append(flag.fName).append("  ").append(flag.fDescription); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (fTrailing != null) {
			usage.append("\n  ").append(fTrailing.fSeparator).append(' ').append(fTrailing.fArgName).append("  ").append(fTrailing.fDescription); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return usage.toString();
	}
}
