/*
 * Builds a tree of option pages for one managed-build tool and keeps each page's option widgets,
 * the tool's option values and the dialog's command line in step. The caller sets the tool id and
 * parent dialog, then calls hasValidOptions, which loads the tool and sets up the shared state,
 * and then createContent, which parses the current command line into option values before building
 * one page per category. Each user edit goes through a handle method. It writes the option value,
 * runs the option's value handler, refreshes which other widgets are enabled, and passes the added
 * and removed flags to the dialog. updateUIFromCommandline runs the reverse path, from command
 * line to model to widgets.
 */
package com.belretec.cdt.ui.build;

import com.belretec.pb.ui.extensions.IWRBuildToolOptionsDialog;
import com.belretec.pb.ui.extensions.IWRBuildToolOptionsUIProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Bundle;

public class OptionsUIProvider implements IWRBuildToolOptionsUIProvider {

    /**
     * Source of the current command line, the shell and page titles, and the receiver of every
     * added/removed flag list; it must be set before createContent or any handler runs.
     */
    private IWRBuildToolOptionsDialog fParentDialog;

    private String fToolId;

    /**
     * Resolved from fToolId in hasValidOptions; it stays null until then, and most other methods
     * dereference it without checking.
     */
    private ITool fTool = null;

    /**
     * Snapshot of the tool's own options taken in hasValidOptions. checkModifiedOptions uses
     * membership in this list to tell original options from options the value handler created
     * afterwards. Options of the tool's parent are not in it, so they are parsed but never shown.
     */
    private ArrayList<IOption> fAllOptions = null;

    /**
     * Configuration passed to every applicability and value-handler call.
     */
    private IConfiguration fConfiguration = null;

    /**
     * One store shared by every custom field editor. Values are keyed by option id, and its change
     * events are routed back into this class.
     */
    private IPreferenceStore fPreferenceStore = null;

    /**
     * Maps the preference name of a custom field editor, which is the option id, back to its
     * option so handleCustomFieldEditor can resolve the event.
     */
    private HashMap<String, IOption> fFeOptionMap = null;

    private HashMap<IOption, FieldEditor> fFeEditorMap = null;

    /**
     * Page composite each custom editor was initialised into; FieldEditor.setEnabled needs it as
     * the parent argument.
     */
    private HashMap<FieldEditor, Composite> fFeControlMap = null;

    /**
     * Custom field editor descriptors by editor id. It is built lazily on the first lookup and
     * stays null until then.
     */
    private HashMap<String, FEDesc> fCustomFieldEditorDescriptorIndex = null;

    /**
     * Holds only options shown with built-in widgets, never options that have a custom editor. The
     * control is a Button for boolean, a Text for string and a Combo for enumerated options, and
     * the check methods cast on that basis.
     */
    private HashMap<IOption, Control> fWidgetMap = new HashMap<IOption, Control>();

    public void setToolID(String id) {
        fToolId = id;
    }

    /**
     * Does all of this object's setup, so it must run after setToolID and before createContent; a
     * false result means the id named no extension tool and nothing was initialised.
     */
    public boolean hasValidOptions() {
        fTool = ManagedBuildManager.getExtensionTool(fToolId);
        if (fTool != null) {
            fConfiguration = ManagedBuildManager.getPreferenceConfiguration(false);
            // The store never reports unsaved changes, so its values live only for the dialog's
            // lifetime.
            fPreferenceStore = new PreferenceStore() {

                public boolean needsSaving() {
                    return false;
                }

                public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
                    //Custom field editors in CDT do not pass the actual property change event up to the
                    //preferences store.  Instead they fire the propertyChangeEvent on the field editor and
                    //expect the class containing the preference store (us in this case) to listen for
                    //property change events.  We then fire the event on the preference store.  Since our
                    //anonymous actual preference store overrides the firePropertyChangeEvent method we can
                    //intercept those calls here and act on them
                    handleCustomFieldEditor(name, oldValue, newValue);
                }
            };
            // Copies the tool's array into a growable list so that later membership checks compare
            // against the options as they were at setup time.
            IOption[] toolOpts = fTool.getOptions();
            fAllOptions = new ArrayList<IOption>(toolOpts.length);
            fAllOptions.addAll(Arrays.asList(toolOpts));

            fFeOptionMap = new HashMap<String, IOption>();
            fFeEditorMap = new HashMap<IOption, FieldEditor>();
            fFeControlMap = new HashMap<FieldEditor, Composite>();

            return true;
        } else {
            return false;
        }
    }

    public void setParentDialog(IWRBuildToolOptionsDialog parent) {
        fParentDialog = parent;
    }

    public boolean needTree() {
        // The tree is requested unconditionally; categories without visible options simply produce
        // no items.
        return true;//Even if it may end up being an empty set
    }

    private void parseOptionsFromCommandline() {
        // Sets every known option's value from the dialog's current command line. Each value goes
        // through a set method, so value handlers run for each option as a side effect.
        String cmdLine = fParentDialog.getCurrentCommandLine();
        ArrayList<IOption> allOpts = new ArrayList<IOption>();
        allOpts.addAll(fAllOptions);

        //Also add the options on the parent of the tool
        IBuildObject parent = fTool.getParent();
        // Parent-level options are parsed so their values match the command line, but they get no
        // widgets.
        if (parent instanceof IHoldsOptions) {
            allOpts.addAll(Arrays.asList(((IHoldsOptions) parent).getOptions()));
        }

        for (IOption opt : allOpts) {
            try {
                switch (opt.getValueType()) {
                case IOption.BOOLEAN:
                    parseBooleanOption(opt, cmdLine);
                    break;
                case IOption.ENUMERATED:
                    parseEnumerationOption(opt, cmdLine);
                    break;
                case IOption.STRING:
                    parseStringOption(opt, cmdLine);
                    break;
                default:
                    //todo support non-custom editor versions of these
                    break;
                }
            } catch (BuildException be) {
            }

        }
    }

    public void updateUIFromCommandline() {
        // The model is re-parsed first, so the loop below copies fresh values out to the UI.
        parseOptionsFromCommandline();

        ArrayList<IOption> allOpts = new ArrayList<IOption>();
        allOpts.addAll(fWidgetMap.keySet());
        // The two key sets do not overlap, because an option with a custom editor never gets a
        // built-in widget.
        allOpts.addAll(fFeEditorMap.keySet());
        Iterator<IOption> itOpt = allOpts.iterator();
        while (itOpt.hasNext()) {
            IOption opt = itOpt.next();
            FieldEditor fe = fFeEditorMap.get(opt);
            try {
                switch (opt.getValueType()) {
                case IOption.BOOLEAN:
                    if (fe != null) {
                        // A custom editor reads its value from the shared store, so the model
                        // value is written there under the option id and load() makes the editor
                        // redisplay it.
                        fPreferenceStore.setValue(opt.getId(), ((Boolean) opt.getValue()).booleanValue());
                        fe.load();
                    }
                    // The check methods return at once on a null widget, so options that have only
                    // a custom editor are safe here.
                    checkBooleanWidget(opt, fWidgetMap.get(opt));
                    break;
                case IOption.ENUMERATED:
                    if (fe != null) {
                        fPreferenceStore.setValue(opt.getId(), (String) opt.getValue());
                        fe.load();
                    }
                    checkEnumerationWidget(opt, fWidgetMap.get(opt));
                    break;
                case IOption.STRING:
                    if (fe != null) {
                        fPreferenceStore.setValue(opt.getId(), (String) opt.getValue());
                        fe.load();
                    }
                    checkStringWidget(opt, fWidgetMap.get(opt));
                    break;
                default:
                    //todo support non-custom editor versions of these
                    break;
                }
            } catch (BuildException e) {
            }
        }
        // A null argument excludes no option, so the enabled state of every widget is recomputed.
        updateOptionWidgets(null);
    }

    public boolean createContent(Composite contentPages, Tree tree) {
        // Values must come from the command line before the widgets are built, because the combos
        // pick their initial selection from the model.
        parseOptionsFromCommandline();

        IOptionCategory rootCat = fTool.getTopOptionCategory();
        createCategories(tree, rootCat, contentPages);
        // The root category only names the window; it gets no page of its own, only its
        // descendants do.
        fParentDialog.getShell().setText(rootCat.getName());

        return true;
    }

    /**
     * The item argument is the Tree at the top level and a TreeItem below it, and createTreeItem
     * dispatches on that.
     */
    private void createCategories(Object item, IOptionCategory rootCat, Composite contentPages) {
        IOptionCategory[] subItems = rootCat.getChildCategories();
        for (IOptionCategory child : subItems) {
            Object childItem = createCategoryItem(item, child, contentPages);
            // A category that ends up with no visible options gets no tree item, and then its
            // child categories are not visited either.
            if (childItem != null) {
                createCategories(childItem, child, contentPages);
            }
        }
    }

    private TreeItem createCategoryItem(Object item, IOptionCategory cat, Composite contentPages) {
        //Create the contents of the category
        Composite contents = new Composite(contentPages, SWT.NONE);
        contents.setFont(contentPages.getFont());
        contents.setLayout(new GridLayout(2, false));

        fParentDialog.createPageTitle(contents, cat.getName(), 2);

        boolean bFoundOptions = false;
        for (IOption catOption : fAllOptions) {
            // Only the tool's own options are placed, each on the page of the category it belongs
            // to.
            if (catOption.getCategory().equals(cat)) {
                IOptionApplicability oa = catOption.getApplicabilityCalculator();
                if (oa != null) {
                    // An option that the applicability calculator reports as invisible is left out
                    // entirely and does not count toward bFoundOptions.
                    boolean bVisible = oa.isOptionVisible(fConfiguration, fTool, catOption);
                    if (!bVisible) {
                        continue;
                    }
                }

                try {

                    String customFieldEditorId = catOption.getFieldEditorId();
                    // An option whose editor cannot be created gets the widget of its value type.
                    FieldEditor fe = customFieldEditorId == null ? null : getFieldEditor(customFieldEditorId);

                    if (fe != null) {
                        ((ICustomBuildOptionEditor) fe).init(catOption, catOption.getFieldEditorExtraArgument(), catOption
                                .getId(), contents);
                        fe.setPreferenceStore(fPreferenceStore);
                        fFeOptionMap.put(catOption.getId(), catOption);
                        fFeEditorMap.put(catOption, fe);
                        fFeControlMap.put(fe, contents);
                        bFoundOptions = true;
                        // continue keeps a value-type widget from also being created for an option
                        // that already has a custom editor.
                        continue;
                    }

                    switch (catOption.getValueType()) {
                    case IOption.BOOLEAN:
                        bFoundOptions = true;
                        createBooleanOption(catOption, contents);
                        break;
                    case IOption.ENUMERATED:
                        bFoundOptions = true;
                        createEnumerationOption(catOption, contents);
                        break;
                    case IOption.STRING:
                        bFoundOptions = true;
                        createStringOption(catOption, contents);
                        break;
                    // Other value types get no widget and do not make the page count as non-empty.
                    default:
                        break;
                    }
                } catch (BuildException e) {
                }
            }
        }
        ((GridLayout) contents.getLayout()).numColumns = 2;
        // When no option was placed, null is returned and the page composite is left without a
        // tree item.
        if (bFoundOptions) {
            TreeItem treeItem = createTreeItem(item, cat.getName());
            // The page composite is stored as item data, which ties the tree entry to its page.
            treeItem.setData(contents);
            return treeItem;
        }
        return null;
    }

    private TreeItem createTreeItem(Object parent, String label) {
        // Items are added under the Tree itself at the top level and under the parent TreeItem for
        // nested categories.
        TreeItem item = null;
        if (parent instanceof Tree) {
            item = new TreeItem((Tree) parent, -1);
        } else {
            item = new TreeItem((TreeItem) parent, -1);
        }
        item.setText(label);
        return item;
    }

    //Custom UI creation method for boolean options
    private void createBooleanOption(final IOption opt, Composite parent) {
        // The checkbox carries its own text, so it spans both grid columns instead of having a
        // separate label.
        Button checkBox = new Button(parent, SWT.CHECK);
        checkBox.setText(opt.getName());
        checkBox.setFont(parent.getFont());

        GridData gdCheckBox = new GridData(GridData.FILL_HORIZONTAL);
        gdCheckBox.horizontalSpan = 2;
        checkBox.setLayoutData(gdCheckBox);

        checkBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The isVisible guard means only a control on the page being shown can push a
                // change into the model.
                if ((event.getSource() instanceof Button) && ((Button) event.getSource()).isVisible()) {
                    handleBooleanOption(opt, ((Button) event.getSource()).getSelection(), false);
                }
            }
        });

        fWidgetMap.put(opt, checkBox);
    }

    //Custom UI creation method for string options
    private void createStringOption(final IOption opt, Composite sectionClient) {
        //The label component
        boolean bNeedBrowseButton = opt.getBrowseType() != IOption.BROWSE_NONE;//todo support different browse types
        Label desc = new Label(sectionClient, SWT.NONE);
        desc.setText(opt.getName());
        desc.setFont(sectionClient.getFont());
        Text field = null;
        if (bNeedBrowseButton) {
            // With a browse type, the text and the button share a nested borderless two-column
            // composite, so together they fill the single right-hand cell beside the label.
            Composite textGroup = new Composite(sectionClient, SWT.NONE);
            textGroup.setFont(sectionClient.getFont());
            GridLayout groupLayout = new GridLayout(2, false);
            groupLayout.marginHeight = 0;
            groupLayout.marginWidth = 0;
            textGroup.setLayout(groupLayout);
            textGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            field = new Text(textGroup, SWT.LEFT | SWT.BORDER | SWT.SINGLE);
            field.setFont(textGroup.getFont());
            field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            Button browse = new Button(textGroup, SWT.PUSH);
            browse.setText("Browse...");//todo nls
            browse.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));//todo add functionality
        } else {
            field = new Text(sectionClient, SWT.LEFT | SWT.BORDER | SWT.SINGLE);
            field.setFont(sectionClient.getFont());
            field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        // Text fires a modify event on every edit, including setText from checkStringWidget, so
        // the visibility check below decides which of these reach handleStringOption.
        field.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent event) {
                if ((event.getSource() instanceof Text) && ((Text) event.getSource()).isVisible()) {
                    handleStringOption(opt, ((Text) event.getSource()).getText(), false);
                }
            }
        });

        fWidgetMap.put(opt, field);
    }

    //Custom UI creation method for enumeration options
    private void createEnumerationOption(final IOption opt, Composite sectionClient) {
        //The label component
        Label desc = new Label(sectionClient, SWT.NONE);
        desc.setText(opt.getName());
        desc.setFont(sectionClient.getFont());
        Combo enumValues = new Combo(sectionClient, SWT.READ_ONLY);
        // The combo items follow getApplicableValues order, and checkEnumerationWidget relies on
        // that order when it selects by index.
        enumValues.setItems(opt.getApplicableValues());
        int iDefaultSelection = -1;
        try {
            iDefaultSelection = enumValues.indexOf(opt.getEnumName(opt.getSelectedEnum()));
        } catch (BuildException be) {
        }
        // When the selected enum's name is not among the items, or the lookup threw, the first
        // item is shown.
        if (iDefaultSelection == -1) {
            iDefaultSelection = 0;
        }
        enumValues.select(iDefaultSelection);
        enumValues.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        enumValues.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if ((event.getSource() instanceof Combo) && ((Combo) event.getSource()).isVisible()) {
                    int iSel = ((Combo) event.getSource()).getSelectionIndex();
                    // The display name is passed on; setEnumerationValue later turns it into the
                    // enumerated id stored in the model.
                    handleEnumerationOption(opt, ((Combo) event.getSource()).getItem(iSel), false);
                }
            }
        });

        fWidgetMap.put(opt, enumValues);
    }

    //Handler code for boolean options
    @SuppressWarnings("unchecked")
    protected void handleBooleanOption(IOption opt, boolean selection, boolean bInternal) {
        // Each flag goes into at most one list, and an empty command is never reported. Example:
        // with command "-g" and no false command, checking yields added ["-g"] and removed [], and
        // unchecking yields added [] and removed ["-g"].
        ArrayList<String> added = new ArrayList<String>();
        ArrayList<String> removed = new ArrayList<String>();

        String cmd = opt.getCommand();
        String cmdFalse = opt.getCommandFalse();
        if (selection) {
            if (cmd.length() > 0) {
                added.add(cmd);
            }
            if (cmdFalse.length() > 0) {
                removed.add(cmdFalse);
            }
        } else {
            if (cmd.length() > 0) {
                removed.add(cmd);
            }
            if (cmdFalse.length() > 0) {
                added.add(cmdFalse);
            }
        }

        //Update the model if not an internal call
        if (!bInternal) {
            // A user change writes the model, which runs the value handler, and then recomputes
            // the enabled state of every other widget. An internal call already has the value in
            // the model and only redraws this option's widget.
            setBooleanValue(opt, selection);
            updateOptionWidgets(opt);
        } else {
            //todo reduce search cycles here (below)
            //This is an internal change so update the UI
            checkBooleanWidget(opt, fWidgetMap.get(opt));
        }

        //Notify the options changes
        fParentDialog.updateOptions(added, removed);
    }

    //Handler code for string options
    @SuppressWarnings("unchecked")
    protected void handleStringOption(IOption opt, String value, boolean bInternal) {
        ArrayList<String> added = new ArrayList<String>();
        ArrayList<String> removed = new ArrayList<String>();

        // The old command is built from the model value before setStringValue overwrites it, so
        // the order of these steps decides what is removed. Example: command "-I${VALUE}", old
        // value "a" and new value "b" give added ["-Ib"] and removed ["-Ia"].
        String cmd = constructStringCommand(opt.getCommand(), value);
        if (cmd != null) {
            added.add(cmd);
        }
        // An empty or non-string value yields null, so clearing a field only removes the old flag
        // and adds nothing.
        String oldCmd = constructStringCommand(opt.getCommand(), opt.getValue());
        if (oldCmd != null) {
            removed.add(oldCmd);
        }

        //Update the model if not an internal call
        if (!bInternal) {
            setStringValue(opt, value);
            updateOptionWidgets(opt);
        } else {
            //todo reduce search cycles here (below)
            //This is an internal change so update the UI
            checkStringWidget(opt, fWidgetMap.get(opt));
        }

        //Notify the options changes
        fParentDialog.updateOptions(added, removed);
    }

    //Handler code for enumeration options
    @SuppressWarnings("unchecked")
    protected void handleEnumerationOption(IOption opt, String item, boolean bInternal) {
        ArrayList<String> added = new ArrayList<String>();
        ArrayList<String> removed = new ArrayList<String>();

        try {
            // The chosen value's command is added and the commands of all other applicable values
            // are removed, whatever was on the line before. If getEnumCommand throws partway, the
            // lists stay partial and are still sent.
            added.add(opt.getEnumCommand(item));

            String[] vals = opt.getApplicableValues();
            for (int i = 0; i < vals.length; i++) {
                String val = vals[i];
                if (!val.equals(item)) {
                    removed.add(opt.getEnumCommand(val));
                }
            }
        } catch (BuildException be) {
        }

        //Update the model if not an internal call
        if (!bInternal) {
            setEnumerationValue(opt, item);
            updateOptionWidgets(opt);
        } else {
            //todo reduce search cycles here (below)
            //This is an internal change so update the UI
            checkEnumerationWidget(opt, fWidgetMap.get(opt));
        }

        //Notify the options changes
        fParentDialog.updateOptions(added, removed);
    }

    //Handler for dealing with changes to interrelated internal options
    private void handleInternalOption(IOption opt) {
        // Re-emits flags for an option whose value a value handler has already changed in the
        // model. bInternal is true, so no set method runs and checkModifiedOptions is not
        // re-entered.
        try {
            switch (opt.getValueType()) {
            case IOption.BOOLEAN:
                handleBooleanOption(opt, (Boolean) opt.getValue(), true);
                break;
            case IOption.ENUMERATED:
                // The model stores the enumerated id, but the handler works with display names, so
                // the id is converted back first.
                handleEnumerationOption(opt, opt.getEnumName((String) opt.getValue()), true);
                break;
            case IOption.STRING:
                handleStringOption(opt, (String) opt.getValue(), true);
                break;
            default:
                break;
            }
        } catch (BuildException e) {
        }
    }

    /**
     * Only options with an applicability calculator are touched, and the option that triggered the
     * update is skipped.
     */
    private void updateOptionWidgets(IOption optToExclude) {
        for (IOption option : fAllOptions) {
            if (option == optToExclude) {
                continue;
            }
            IOptionApplicability optionApplicability = option.getApplicabilityCalculator();
            if (optionApplicability != null) {
                boolean bEnable = optionApplicability.isOptionEnabled(fConfiguration, fTool, option);

                Control wdg = fWidgetMap.get(option);
                if (wdg != null) {
                    wdg.setEnabled(bEnable);
                } else {
                    // Options with a custom editor have no built-in widget, so the editor is
                    // enabled through the page composite recorded when it was created.
                    FieldEditor fe = fFeEditorMap.get(option);
                    if (fe != null) {
                        Composite parent = fFeControlMap.get(fe);
                        if (parent != null) {
                            fe.setEnabled(bEnable, parent);
                        }
                    }
                }
            }
        }
    }

    //Parse code for all boolean options
    private void parseBooleanOption(IOption opt, String cmdLine) {
        // The true command wins over the false command, and the option's Boolean default is used
        // only when neither is found; with no usable default the value is false.
        String cmd = opt.getCommand();
        String cmdFalse = opt.getCommandFalse();

        boolean bChecked = false;
        if (cmd.length() > 0 && checkCmdLineForValue(cmdLine, cmd)) {
            bChecked = true;
        } else if (cmdFalse.length() > 0 && checkCmdLineForValue(cmdLine, cmdFalse)) {
            bChecked = false;
        } else {
            //The command was not found on the command line so use the default value
            Object def = opt.getDefaultValue();
            if (def instanceof Boolean) {
                bChecked = ((Boolean) def).booleanValue();
            }
        }
        setBooleanValue(opt, bChecked);
    }

    //Parse code for all string options
    private void parseStringOption(IOption opt, String cmdLine) {
        String cmd = opt.getCommand();
        if (cmd.length() == 0) {
            return;
        }

        // The command text goes into the pattern unquoted. A "${VALUE}" placeholder becomes the
        // capture group; without one, the text after the command is captured. The leading greedy
        // ".*" makes the last occurrence win. Example: command "-I" on "gcc -Ia -Ib -O2" gives the
        // pattern ".*-I([^-]*).*" and captures "b ".
        String regex = ".*" + cmd;
        int iPH = cmd.indexOf("${VALUE}");
        if (iPH != -1) {
            regex = ".*" + cmd.replace("${VALUE}", "([^-]*)") + ".*";
        } else {
            //No placeholder found so just grab the value following the command
            regex += "([^-]*).*";//todo nls?
        }

        Pattern pat = Pattern.compile(regex);
        Matcher m = pat.matcher(cmdLine);

        if (m.matches()) {
            // The capture runs up to the next '-', so it usually includes the separating space,
            // and trailing whitespace is trimmed off; "b " becomes "b".
            String value = m.group(1).replaceAll("\\s+$", "");
            setStringValue(opt, value);
        } else {
            // When the command is not found, the option's default value is written back as the
            // current value.
            setStringValue(opt, (String) opt.getDefaultValue());
        }
    }

    //Parse code for all enumeration options
    private void parseEnumerationOption(IOption opt, String cmdLine) {
        // Search order: the first applicable value whose command appears on the line, then the
        // display name of the default id, then the first item.
        String selItem = null;
        String items[] = opt.getApplicableValues();
        try {
            for (int i = 0; i < items.length && selItem == null; i++) {
                String dispItem = items[i];
                String optVal = opt.getEnumCommand(dispItem);
                if (optVal.length() > 0 && checkCmdLineForValue(cmdLine, optVal)) {
                    selItem = dispItem;
                }
            }
            if (selItem == null) {
                Object def = opt.getDefaultValue();
                // The default holds an enumerated id, so it is mapped to its display name before
                // being compared with the items.
                if ((def instanceof String) && ((String) def).length() > 0) {
                    String defOpt = opt.getEnumName((String) def);
                    for (int i = 0; i < items.length && selItem == null; i++) {
                        String dispItem = items[i];
                        if (dispItem.equals(defOpt)) {
                            selItem = dispItem;
                        }
                    }
                }
            }
        } catch (BuildException e) {
        }

        if (selItem == null) {
            //Just go with the first enum choice
            selItem = items[0];
        }
        setEnumerationValue(opt, selItem);
    }

    //Helper method for parsing the value of options off of the command line
    private boolean checkCmdLineForValue(String cmdLine, String option) {
        // A flag counts as present when it is the whole line, appears followed by a space, or ends
        // the line. Example: "-O" is not found in "gcc -O2 -c", because it is neither followed by
        // a space there nor at the end.
        if (cmdLine.equals(option)) {
            return true;//Only the option was on the command line
        } else if (cmdLine.contains(option + " ")) {//$NON-NLS-1$
            return true;//There is more likely than not an argument for the option
        } else {
            // Only the last occurrence is tested against the end of the line.
            int iLastPos = cmdLine.lastIndexOf(option);
            if (iLastPos != -1 && ((iLastPos + option.length()) == cmdLine.length())) {
                return true;//Must be at the end for end of the command line
            }
        }
        return false;
    }

    //Methods for checking/refreshing the UI of the different option types

    private void checkBooleanWidget(IOption opt, Control widget) {
        // A null widget means the option has no built-in control, for example one with a custom
        // editor or one not created yet, so nothing is redrawn.
        if (widget == null) {
            return;
        }
        Object value = opt.getValue();
        if ((value != null) && (value instanceof Boolean)) {
            ((Button) widget).setSelection(((Boolean) value).booleanValue());
        }
    }

    private void checkStringWidget(IOption opt, Control widget) {
        if (widget == null) {
            return;
        }
        Object value = opt.getValue();
        if ((value != null) && (value instanceof String)) {
            ((Text) widget).setText((String) value);
        }
    }

    private void checkEnumerationWidget(IOption opt, Control widget) {
        if (widget == null) {
            return;
        }
        Object value = opt.getValue();
        if ((value != null) && (value instanceof String)) {
            String items[] = opt.getApplicableValues();
            for (int i = 0; i < items.length; i++) {
                try {
                    // The model stores an enumerated id, so each display name is mapped to its id
                    // until one matches; the match's index selects the combo item.
                    if (opt.getEnumeratedId(items[i]).equals(value)) {
                        ((Combo) widget).select(i);
                        break;
                    }
                } catch (BuildException be) {
                }
            }
        }
    }

    //Helper methods for updating various string option values
    private String constructStringCommand(String cmd, Object value) {
        // Returns null for a null, non-string or empty value, which the handlers treat as no flag.
        if ((value != null) && (value instanceof String)) {
            if (((String) value).length() > 0) {
                String result = cmd;
                int iPH = cmd.indexOf("${VALUE}");
                if (iPH != -1) {
                    // Only the first "${VALUE}" is replaced. Example: "-D${VALUE}=1" with value
                    // "X" gives "-DX=1"; without a placeholder the value is appended, so "-I" with
                    // "inc" gives "-Iinc".
                    String temp = result.substring(0, iPH);
                    temp += value;

                    //Now check for anything after the value
                    iPH = iPH + 8;//todo extract value to a constant
                    // 8 is the length of "${VALUE}", so iPH now points just past the placeholder,
                    // and any remaining text is kept.
                    if (iPH < result.length()) {
                        temp += result.substring(iPH);
                    }

                    //Copy the temp string into the main used string
                    result = temp;
                } else {
                    result += value;
                }
                return result;
            }
        }
        return null;
    }

    //Helper methods for interacting with the model
    private void setBooleanValue(IOption opt, boolean bValue) {
        try {
            // A failed set is ignored, but checkModifiedOptions still runs, so the value handler
            // sees whatever value the option holds.
            opt.setValue(bValue);
        } catch (BuildException be) {
        }
        checkModifiedOptions(opt);
    }

    private void setStringValue(IOption opt, String value) {
        try {
            opt.setValue(value);
        } catch (BuildException be) {
        }
        checkModifiedOptions(opt);
    }

    private void setEnumerationValue(IOption opt, String item) {
        try {
            opt.setValue(opt.getEnumeratedId(item));
        } catch (BuildException be) {
        }
        checkModifiedOptions(opt);
    }

    //If an option changed some interrelated options might have been modified or created
    private void checkModifiedOptions(IOption opt) {
        //Now run the value handler
        opt.getValueHandler()
                .handleValue(fConfiguration, fTool, opt, opt.getValueHandlerExtraArgument(), IManagedOptionValueHandler.EVENT_APPLY);

        //So now check for any new options which the previous option has settings affecting
        IOption newOpts[] = fTool.getOptions();
        // The value handler may have added new options to the tool. Each new option whose
        // superclass is an original option has its value copied back to that original and is
        // removed from the tool, and the original's widget and flags are then refreshed. During
        // the initial parse no widgets exist yet, so only the dialog is notified.
        for (IOption newOpt : newOpts) {
            // Options already in the snapshot are skipped; the original list is never extended.
            if (!fAllOptions.contains(newOpt)) {
                //This could be a modified option which should be replaced as opposed to an entirely new option
                IOption parent = newOpt.getSuperClass();
                if (fAllOptions.contains(parent)) {
                    parent.setValue(newOpt.getValue());
                    fTool.removeOption(newOpt);
                    handleInternalOption(parent);
                }
            }
        }
    }

    /**
     * Names the editor class and the bundle that contributed it, which is all that is needed to
     * load and instantiate the editor later.
     */
    private class FEDesc {
        protected final String fEditorClassName;

        protected final String fBundleName;

        FEDesc(String editorClassName, String bundleName) {
            fEditorClassName = editorClassName;
            fBundleName = bundleName;
        }
    }

    /**
     * Creates a new editor instance on each call, loaded from the contributing bundle through its
     * no-argument constructor. It returns null when the id is unknown, the bundle or class is
     * missing, construction throws, or the object is not both a FieldEditor and an
     * ICustomBuildOptionEditor; the caller then falls back to the widget for the option's value
     * type.
     */
    private FieldEditor getFieldEditor(String id) {
        loadCustomFieldEditorDescriptors();
        FEDesc desc = fCustomFieldEditorDescriptorIndex.get(id);
        if (desc != null) {
            try {
                Bundle bundle = Platform.getBundle(desc.fBundleName);
                if (bundle == null) {
                    return null;
                }
                Class<?> editorClass = bundle.loadClass(desc.fEditorClassName);
                if (editorClass == null) {
                    return null;
                }

                Object editor = editorClass.newInstance();
                if ((editor instanceof FieldEditor) && (editor instanceof ICustomBuildOptionEditor)) {
                    return (FieldEditor) editor;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    private void loadCustomFieldEditorDescriptors() {
        // The registry is read only once; later calls reuse the index built here.
        if (fCustomFieldEditorDescriptorIndex != null) {
            return;
        }

        fCustomFieldEditorDescriptorIndex = new HashMap<String, FEDesc>();

        IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(
                "org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI"); //$NON-NLS-1$

        // Every configuration element of every extension is indexed by its "id" attribute, so a
        // later element with the same id replaces an earlier one.
        for (IExtension e : ep.getExtensions()) {
            for (IConfigurationElement providerElement : e.getConfigurationElements()) {
                String editorId = providerElement.getAttribute("id"); //$NON-NLS-1$
                String editorClassName = providerElement.getAttribute("class"); //$NON-NLS-1$
                // The contributor name is used as the bundle name that getFieldEditor later passes
                // to Platform.getBundle.
                String bundleName = providerElement.getContributor().getName();
                fCustomFieldEditorDescriptorIndex.put(editorId, new FEDesc(editorClassName, bundleName));
            }
        }
    }

    protected void handleCustomFieldEditor(String name, Object oldValue, Object newValue) {
        // Events whose name is not the id of an option with a custom editor are ignored. A
        // matching event is handled like a user edit, so bInternal is false and the model is
        // written.
        IOption opt = fFeOptionMap.get(name);
        if (opt == null) {
            return;
        }

        try {
            switch (opt.getValueType()) {
            case IOption.BOOLEAN:
                handleBooleanOption(opt, ((Boolean) newValue).booleanValue(), false);
                break;
            case IOption.ENUMERATED:
                handleEnumerationOption(opt, (String) newValue, false);
                break;
            case IOption.STRING:
                handleStringOption(opt, (String) newValue, false);
                break;
            default:
                break;

            }
        } catch (BuildException e) {
        }
    }

}
