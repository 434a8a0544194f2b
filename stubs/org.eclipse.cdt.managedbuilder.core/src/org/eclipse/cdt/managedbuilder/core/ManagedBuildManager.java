// Stand-in for Eclipse CDT managed build (org.eclipse.cdt.managedbuilder.core, not on Maven Central): only the members com.belretec.cdt calls.
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.envvar.IProjectEnvironmentVariableSupplier;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The project types and tools of the build definitions contributed to the extension point
 * org.eclipse.cdt.managedbuilder.core.buildDefinitions:
 * <pre>
 * &lt;tool id name&gt;
 *   &lt;optionCategory id name owner?/&gt;   (owner: a category id; none means the tool's top category)
 *   &lt;option id name category valueType=boolean|string|enumerated command commandFalse defaultValue
 *           browseType=none|file|directory fieldEditor fieldEditorExtraArgument applicabilityCalculator
 *           valueHandler valueHandlerExtraArgument&gt;
 *     &lt;enumeratedOptionValue id name command isDefault/&gt;
 * </pre>
 */
public final class ManagedBuildManager {
	private static final String EXTENSION_POINT = "org.eclipse.cdt.managedbuilder.core.buildDefinitions"; //$NON-NLS-1$
	private static final IManagedOptionValueHandler DEFAULT_VALUE_HANDLER = (cfg, holder, option, extra, event) -> true;
	private static Map<String, Tool> fTools;
	private static final IConfiguration fPreferenceConfiguration = new IConfiguration() {
		public String getId() {
			return "preference"; //$NON-NLS-1$
		}

		public String getName() {
			return "Preference configuration"; //$NON-NLS-1$
		}
	};

	private ManagedBuildManager() {
	}

	public static synchronized ITool getExtensionTool(String id) {
		if (fTools == null) {
			fTools = new HashMap<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				if ("tool".equals(element.getName())) { //$NON-NLS-1$
					fTools.put(element.getAttribute("id"), new Tool(element)); //$NON-NLS-1$
				}
			}
		}
		return fTools.get(id);
	}

	/**
	 * In this stub, isManagedBuild is ignored and the same fixed configuration comes back for both
	 * values, whereas in CDT the argument selects between the managed and the non-managed
	 * preference configuration.
	 */
	public static IConfiguration getPreferenceConfiguration(boolean isManagedBuild) {
		return fPreferenceConfiguration;
	}

	/** The managed build data of a project: here only its owner. */
	public static IManagedProject getManagedProject(IProject project) {
		// In this stub, every project gets a managed project, even one with no managed build data,
		// whereas CDT returns null for a project that has no managed build info.
		return () -> project;
	}

	/**
	 * The build environment: what the {@code projectEnvironmentSupplier} of each
	 * {@code <projectType id name projectEnvironmentSupplier/>} gives (the stand-in knows no project's
	 * own type, so every contributed type is asked).
	 */
	public static IEnvironmentVariableProvider getEnvironmentVariableProvider() {
		return managedProject -> {
			Map<String, IBuildEnvironmentVariable> variables = new TreeMap<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				if ("projectType".equals(element.getName()) && element.getAttribute("projectEnvironmentSupplier") != null) { //$NON-NLS-1$ //$NON-NLS-2$
					try {
						IProjectEnvironmentVariableSupplier supplier = (IProjectEnvironmentVariableSupplier) element
								.createExecutableExtension("projectEnvironmentSupplier"); //$NON-NLS-1$
						for (IBuildEnvironmentVariable variable : supplier.getVariables(managedProject, null)) {
							variables.put(variable.getName(), variable);
						}
					} catch (CoreException e) {
						Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
					}
				}
			}
			return variables.values().toArray(new IBuildEnvironmentVariable[0]);
		};
	}

	private static class Category implements IOptionCategory {
		final String fId;
		final String fName;
		final List<IOptionCategory> fChildren = new ArrayList<>();

		Category(String id, String name) {
			fId = id;
			fName = name;
		}

		public String getId() {
			return fId;
		}

		public String getName() {
			return fName;
		}

		public IOptionCategory[] getChildCategories() {
			return fChildren.toArray(new IOptionCategory[0]);
		}
	}

	private static class Tool extends Category implements ITool {
		final List<IOption> fOptions = new ArrayList<>();

		Tool(IConfigurationElement element) {
			super(element.getAttribute("id"), element.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, Category> categories = new HashMap<>();
			categories.put(fId, this);
			for (IConfigurationElement child : element.getChildren("optionCategory")) { //$NON-NLS-1$
				categories.put(child.getAttribute("id"), new Category(child.getAttribute("id"), child.getAttribute("name"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			for (IConfigurationElement child : element.getChildren("optionCategory")) { //$NON-NLS-1$
				String owner = child.getAttribute("owner"); //$NON-NLS-1$
				categories.getOrDefault(owner, this).fChildren.add(categories.get(child.getAttribute("id"))); //$NON-NLS-1$
			}
			for (IConfigurationElement child : element.getChildren("option")) { //$NON-NLS-1$
				fOptions.add(new Option(child, categories.getOrDefault(child.getAttribute("category"), this))); //$NON-NLS-1$
			}
		}

		public IOption[] getOptions() {
			return fOptions.toArray(new IOption[0]);
		}

		public void removeOption(IOption option) {
			fOptions.remove(option);
		}

		public IBuildObject getParent() {
			return null;
		}

		public IOptionCategory getTopOptionCategory() {
			return this;
		}
	}

	private static class Option implements IOption {
		private final IConfigurationElement fElement;
		private final IOptionCategory fCategory;
		private final int fType;
		private final IConfigurationElement[] fEnumValues;
		private IOptionApplicability fApplicability;
		private IManagedOptionValueHandler fValueHandler = DEFAULT_VALUE_HANDLER;
		private Object fValue;

		Option(IConfigurationElement element, IOptionCategory category) {
			fElement = element;
			fCategory = category;
			String type = element.getAttribute("valueType"); //$NON-NLS-1$
			fType = "boolean".equals(type) ? BOOLEAN : "enumerated".equals(type) ? ENUMERATED : STRING; //$NON-NLS-1$ //$NON-NLS-2$
			fEnumValues = element.getChildren("enumeratedOptionValue"); //$NON-NLS-1$
			try {
				if (element.getAttribute("applicabilityCalculator") != null) { //$NON-NLS-1$
					fApplicability = (IOptionApplicability) element.createExecutableExtension("applicabilityCalculator"); //$NON-NLS-1$
				}
				if (element.getAttribute("valueHandler") != null) { //$NON-NLS-1$
					fValueHandler = (IManagedOptionValueHandler) element.createExecutableExtension("valueHandler"); //$NON-NLS-1$
				}
			} catch (CoreException e) {
				Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			}
		}

		private String attribute(String name) {
			String value = fElement.getAttribute(name);
			return value != null ? value : ""; //$NON-NLS-1$
		}

		public String getId() {
			return fElement.getAttribute("id"); //$NON-NLS-1$
		}

		public String getName() {
			return fElement.getAttribute("name"); //$NON-NLS-1$
		}

		public int getValueType() {
			return fType;
		}

		public Object getValue() {
			Object value = fValue != null ? fValue : getDefaultValue();
			return value == null && fType == STRING ? "" : value; //$NON-NLS-1$
		}

		public Object getDefaultValue() {
			String value = fElement.getAttribute("defaultValue"); //$NON-NLS-1$
			if (fType == BOOLEAN) {
				return Boolean.valueOf(value);
			}
			if (fType == ENUMERATED && value == null) {
				for (IConfigurationElement enumValue : fEnumValues) {
					if (Boolean.parseBoolean(enumValue.getAttribute("isDefault"))) { //$NON-NLS-1$
						return enumValue.getAttribute("id"); //$NON-NLS-1$
					}
				}
			}
			return value;
		}

		public void setValue(boolean value) throws BuildException {
			if (fType != BOOLEAN) {
				throw new BuildException("not a boolean option: " + getId()); //$NON-NLS-1$
			}
			fValue = value;
		}

		public void setValue(String value) throws BuildException {
			if (fType == BOOLEAN) {
				throw new BuildException("not a string option: " + getId()); //$NON-NLS-1$
			}
			fValue = value;
		}

		public void setValue(Object value) {
			fValue = value;
		}

		public String getCommand() {
			return attribute("command"); //$NON-NLS-1$
		}

		public String getCommandFalse() {
			return attribute("commandFalse"); //$NON-NLS-1$
		}

		public int getBrowseType() {
			String type = attribute("browseType"); //$NON-NLS-1$
			return "file".equals(type) ? BROWSE_FILE : "directory".equals(type) ? BROWSE_DIR : BROWSE_NONE; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public IOptionCategory getCategory() {
			return fCategory;
		}

		public String[] getApplicableValues() {
			String[] names = new String[fEnumValues.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = fEnumValues[i].getAttribute("name"); //$NON-NLS-1$
			}
			return names;
		}

		/** The enumeration value with that id, or else with that name. */
		private IConfigurationElement enumValue(String idOrName) throws BuildException {
			for (IConfigurationElement value : fEnumValues) {
				if (value.getAttribute("id").equals(idOrName)) { //$NON-NLS-1$
					return value;
				}
			}
			for (IConfigurationElement value : fEnumValues) {
				if (value.getAttribute("name").equals(idOrName)) { //$NON-NLS-1$
					return value;
				}
			}
			throw new BuildException("no value " + idOrName + " in option " + getId()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getEnumCommand(String id) throws BuildException {
			String command = enumValue(id).getAttribute("command"); //$NON-NLS-1$
			return command != null ? command : ""; //$NON-NLS-1$
		}

		public String getEnumName(String id) throws BuildException {
			return enumValue(id).getAttribute("name"); //$NON-NLS-1$
		}

		public String getEnumeratedId(String name) throws BuildException {
			return enumValue(name).getAttribute("id"); //$NON-NLS-1$
		}

		public String getSelectedEnum() throws BuildException {
			return (String) getValue();
		}

		public IOptionApplicability getApplicabilityCalculator() {
			return fApplicability;
		}

		public IManagedOptionValueHandler getValueHandler() {
			return fValueHandler;
		}

		public String getValueHandlerExtraArgument() {
			return fElement.getAttribute("valueHandlerExtraArgument"); //$NON-NLS-1$
		}

		public String getFieldEditorId() {
			return fElement.getAttribute("fieldEditor"); //$NON-NLS-1$
		}

		public String getFieldEditorExtraArgument() {
			return fElement.getAttribute("fieldEditorExtraArgument"); //$NON-NLS-1$
		}

		public IOption getSuperClass() {
			return null;
		}
	}
}
