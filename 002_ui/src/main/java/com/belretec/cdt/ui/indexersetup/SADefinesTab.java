package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.core.project.WRBuildInfoManager;
import com.belretec.cdt.core.project.WRBuildUtils;
import com.belretec.cdt.core.project.WRCompilerInspectionInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorInfo;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.core.project.WRPreprocessorUtils;
import com.belretec.cdt.core.project.WRUserInfoManager;
import com.belretec.cdt.ui.activator.WRCDTUIImageRegistry;
import com.belretec.cdt.ui.activator.WRCDTUIPlugin;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.IWRBuildInterfaces;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.resources.core.util.Utils;
import com.belretec.resources.ui.substitution.SubstitutionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Tool tab for preprocessor macro definitions, macro include files, and include
 * files.
 * 
 */
public class SADefinesTab extends SAAbstractPropertyTabWithTable
{
    /**
     * Shared empty result for elements with no children and for unexpected viewer input.
     */
    static final Object[] NOELEM = new Object[0];

    private Button fAddDefineButton;
    private Button fAddUndefineButton;
    private Button fAddFileButton;

	protected SADefinesTab(
		SAPreprocessorOptionsPropertyPage container)
	{
	    // Pass in the parent container
		super(container);
    }

    @Override
    protected String getTabLabel()
    {
    	// The label that will appear on the tab
        return Messages.SADefinesTab_Tab_label;
    }

    @Override
    protected String getHelpId()
    {
        // The ID of the help context to use
        return "com.belretec.cdt.ui.ctx_props_defines"; //$NON-NLS-1$
    }

    @Override
    protected String getColumnLabel(int columnIndex) 
    {
		// Return the labels for the columns in the tree table
    	if (columnIndex == 0)
    		return Messages.SADefinesTab_Table_column_1_label;
    	else if (columnIndex == 1)
    		return Messages.SADefinesTab_Table_column_2_label;
        // Only two columns are defined, so any other index has no label.
        return null;
    }
    
    @Override
    protected ITreeContentProvider createContentProvider() 
    {
        return new DefinesContentProvider();
    }
    
    @Override
    protected CellLabelProvider createLabelProvider(int columnIndex) 
    {
        return new DefinesLabelProvider(columnIndex);
    }
    
    /**
     * Convenience method for creating define entries
     * @param parentNode the root node where entries will appear
     * @param macros the map of defined macros and their optional values
     * @return a list of define entries
     */
    private ArrayList<DefineNode> createDefineNodes(
    		RootNode parentNode, 
    		Map<String,String> macros)
    {
    	ArrayList<DefineNode> defines = new ArrayList<DefineNode>();
    	for (Map.Entry<String, String> macro : macros.entrySet())
    	{
    		// Entries follow the map's iteration order; the viewer re-sorts them by name for
    		// display.
    		defines.add(new DefineNode(parentNode, macro.getKey(), macro.getValue(), getProject()));
    	}
    	return defines;
    }
    
    /**
     * Convenience method for creating undefine entries
     * @param parentNode the root node where entries will appear
     * @param strings the list of undefined macros
     * @return a list of undefine entries
     */
    private ArrayList<UndefineNode> createUndefineNodes(
    		RootNode parentNode, 
    		String[] strings)
    {
    	ArrayList<UndefineNode> undefines = new ArrayList<UndefineNode>();
    	for (String macro : strings)
    	{
    		undefines.add(new UndefineNode(parentNode, macro, getProject()));
    	}
    	return undefines;
    }
    
    /**
     * Convenience method for creating macro file entries
     * @param parentNode the root node where entries will appear
     * @param strings the list of macro files
     * @return a list of macro file entries
     */
    private ArrayList<MacroFileNode> createMacroFileNodes(
    		RootNode parentNode, 
    		String[] strings)
    {
    	ArrayList<MacroFileNode> macroFiles = new ArrayList<MacroFileNode>();
    	for (String string : strings)
    	{
    		macroFiles.add(new MacroFileNode(parentNode, string, getProject()));
    	}
    	return macroFiles;
    }
    
    /**
     * Convenience method for creating include file entries
     * @param parentNode the root node where entries will appear
     * @param strings the list of include files
     * @return a list of include file entries
     */
    private ArrayList<IncludeFileNode> createIncludeFileNodes(
    		RootNode parentNode, 
    		String[] strings)
    {
    	ArrayList<IncludeFileNode> includeFiles = new ArrayList<IncludeFileNode>();
    	for (String string : strings)
    	{
    		includeFiles.add(new IncludeFileNode(parentNode, string, getProject()));
    	}
    	return includeFiles;
    }
    
    @Override
    protected void createAddButtons(Composite composite) 
    {
		// Add the Add Define button
		fAddDefineButton = createPushButton(composite, Messages.SADefinesTab_addDefine_button_label);
		fAddDefineButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent evt) {
				onAddDefine();
			}
		});
		
		// Add the Add Undefine button
		fAddUndefineButton = createPushButton(composite, Messages.SADefinesTab_addUndefine_button_label);
		fAddUndefineButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent evt) {
				onAddUndefine();
			}
		});
		
		// Add Add File button
		fAddFileButton = createPushButton(composite, Messages.SADefinesTab_addFile_button_label);
		fAddFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent evt) {
				onAddFile();
			}
		});
    }
    
    /**
     * This tab adds no buttons beyond the add buttons and those of the base class.
     */
    @Override
    protected void createAdditionalButtons(Composite composite) 
    {
    }
    
    @Override
    protected void updateButtons()
    {
		// Make sure we disable the buttons first since they may become
		// enabled by the code below. The add buttons are not touched here.
    	fRemoveButton.setEnabled(false);
    	fEditButton.setEnabled(false);
    	fShareButton.setEnabled(false);
    	fUnshareButton.setEnabled(false);
    	fSubstituteButton.setEnabled(false);

    	// Get the current selections
    	ArrayList<Node> selectedNodes = getSelectedNodes();
    	
    	// If there are no selected nodes then no buttons are enabled
    	if (selectedNodes.size() > 0)
    	{
    		// Get the parent of the selected node(s)
    		RootNode parent = getParentOfSelectedNodes(selectedNodes);
    		
    		// Only the private and team shared roots can enable anything. A null parent, or a
    		// selection under the managed build or compiler root, leaves every button disabled.
    		// Team shared entries also need checkPropertiesWritable to return true.
    		if (parent != null)
    		{
    			// Remove button is enabled if fPrivateNode is the parent, or
    			// fTeamSharedNode is the parent and the properties are writable
    			fRemoveButton.setEnabled(
    					(parent == fPrivateNode) || 
    					(parent == fTeamSharedNode && getContainer().checkPropertiesWritable()));
    			
    			// Edit and Substitute act on one node, so a multiple selection leaves them
    			// disabled. Remove, Share and Unshare still apply to a multiple selection.
    			if(selectedNodes.size() == 1)
    			{
    				// Edit button is enabled as long as the selected node has fPrivateNode 
    				// or fTeamSharedNode as the parent, and it is only enabled if a single 
    				// entry is selected
    				fEditButton.setEnabled(
    						(parent == fPrivateNode) || 
    						(parent == fTeamSharedNode && getContainer().checkPropertiesWritable()));
    				
    				fSubstituteButton.setEnabled(
    						(parent == fPrivateNode) || 
    						(parent == fTeamSharedNode && getContainer().checkPropertiesWritable()));
    			}

    			// Share button enabled if fPrivateNode is parent and properties are writable
    			fShareButton.setEnabled(parent == fPrivateNode && getContainer().checkPropertiesWritable());
    			
    			// Unshare button enabled if fTeamSharedNode is parent and properties are writable
    			fUnshareButton.setEnabled(parent == fTeamSharedNode && getContainer().checkPropertiesWritable());
    		}
    	}
    }

    /**
     * Called when the Add Define button is pressed
     */
    protected void onAddDefine()
    {
    	// Get a new dialog to prompt the user for the new define
    	SAAddOrEditDefineDialog addDefineDialog = 
    		new SAAddOrEditDefineDialog(getShell(), Messages.SAAddDefineDialog_title);
    	
    	if (addDefineDialog.open() == Dialog.OK)
    	{
    		// Retrieve the user's input define 
    		Node newNode = new DefineNode(fPrivateNode, 
    									  addDefineDialog.getDefineName(), 
    									  addDefineDialog.getDefineValue(), 
    									  getProject());
    		
    		// Update the private node with the new define
    		pushNewNodeToPrivateList(newNode);
    	}
    }
    
    /**
     * Called when the Add Undefine button is pressed
     */
    protected void onAddUndefine()
    {
    	// Get a new dialog to prompt the user for the new undefine
    	SAAddOrEditUndefineDialog addUndefineDialog = new SAAddOrEditUndefineDialog(getShell(), Messages.SAAddUndefineDialog_title);
    	
    	if (addUndefineDialog.open() == Dialog.OK)
    	{
    		// Retrieve the user's input undefine 
    		Node newNode = new UndefineNode(fPrivateNode, addUndefineDialog.getDefineName(), getProject());
    		
    		// Update the private node with the new undefine
    		pushNewNodeToPrivateList(newNode);
    	}
    }
    
    /**
     * Called when the Add File button is pressed
     */
    protected void onAddFile()
    {
    	// Get a new dialog to prompt the user for the file (either macro or include)
    	SAAddOrEditFileDialog addFileDialog = 
    		new SAAddOrEditFileDialog(
    			getShell(), 
    			Messages.SAAddFileDialog_title,
    			Messages.SAAddFileDialog_message);
    	
    	if(addFileDialog.open() == Dialog.OK)
    	{
    		Node newNode = null;
    		
    		// Retrieve the user's input file
    		String path = addFileDialog.getIncludeFile();
    		
    		// Is the path in the workspace? If so, we will remove the project
    		// information to make the path more "portable"
    		IResource res = Utils.getResource(new Path(path));
    		
    		// Only paths inside this same project become project-relative. Paths in other projects
    		// or outside the workspace are kept as entered.
    		if (res != null && res.getProject() != null && res.getProject().equals(getProject()))
    		{
    			// If so, we will just use the project-relative path
    			path = res.getProjectRelativePath().toOSString();
    		}
    		
    		// Do we have a macro file or an include file?
    		if (addFileDialog.useMacroDefinitionsOnly())
    			newNode = new MacroFileNode(fPrivateNode, Utils.slashify(path), getProject());
    		else
    			newNode = new IncludeFileNode(fPrivateNode, Utils.slashify(path), getProject());
    		
    		// Update the private node with the new file entry
    		pushNewNodeToPrivateList(newNode);
    	}
    }
    
    /**
     * Adds the given node to the private list and selects the new node
     * @param newNode the new node to add to the private list
     */
    private void pushNewNodeToPrivateList(Node newNode)
    {
		// Grab the private node's list
		ArrayList<Node> privateNodes = fData.get(fPrivateNode);
		
		// The private root may have no list yet. The put below is what stores a newly created
		// list.
		if (privateNodes == null)
			privateNodes = new ArrayList<Node>();

		// Add the new gathered item to it
		privateNodes.add(newNode);
		
		// Update the private list
		fData.put(fPrivateNode, privateNodes);
		
		// Refresh the viewer
		fTreeViewer.refresh();
		
		// Force the new node to be selected
		fTreeViewer.setSelection(new StructuredSelection(newNode));
    }

    @Override
    protected void onAddFromCommand() 
    {
		// Create a dialog that handles command text input
		SAAddFromCommandDialog addFromCommandDialog =
			new SAAddFromCommandDialog(
				getShell(), 
				Messages.SAAddFromCommandDialog_title, 
				Messages.SAAddFromCommandDialog_defines_message,
				this);
		
		// Only update the view if the user pressed "OK"
		if (addFromCommandDialog.open() != Dialog.OK)
		{
			return;
		}

		// Retrieve the new entries
		ArrayList<IncludeFileNode> extractedIncludeFiles = 
			addFromCommandDialog.getIncludeFiles();

		ArrayList<MacroFileNode> extractedMacroFiles = 
			addFromCommandDialog.getMacroFiles();
		
		ArrayList<DefineNode> extractedDefines = 
				addFromCommandDialog.getDefines();
		
		ArrayList<UndefineNode> extractedUndefines = 
				addFromCommandDialog.getUndefines();
		
		// Get the private list of paths
		ArrayList<Node> privatePaths = fData.get(fPrivateNode);
		
		if (privatePaths == null)
		{
			privatePaths = new ArrayList<Node>();
		}

		// Add the new gathered items to it
		for (IncludeFileNode extractedIncludeFile : extractedIncludeFiles)
		{
			privatePaths.add(extractedIncludeFile);
		}
		
		for (MacroFileNode extractedMacroFile : extractedMacroFiles)
		{
			privatePaths.add(extractedMacroFile);
		}
		
		for (DefineNode extractedDefine : extractedDefines)
		{
			privatePaths.add(extractedDefine);
		}
		
		for (UndefineNode extractedUndefine : extractedUndefines)
		{
			privatePaths.add(extractedUndefine);
		}
		
		// Update the private list
		fData.put(fPrivateNode, privatePaths);
		
		// Refresh the viewer
		fTreeViewer.refresh();
    }

    @Override
    protected void onRemove()
    {
    	removeSelectedNodes();
    }

	@Override
    protected void onEdit() 
	{
    	// Retrieve the current selection(s)
    	ArrayList<Node> selectedNodes = getSelectedNodes();
    	
    	// Edit is only valid if there is a single node selected
    	if(selectedNodes.size() == 1)
    	{
    		// Retrieve the parent of the selected node
        	RootNode parent = getParentOfSelectedNodes(selectedNodes);    
        	
        	// Get the children of the given parent node
        	ArrayList<Node> children = fData.get(parent);
        	
        	// Variable to hold a modified node 
        	Node newNode = null;
        	
        	// Get the selected node and its index in the list
        	Node selectedNode = selectedNodes.get(0);
        	// An index of -1 means the entry was not found, and the edit is then dropped.
        	int index = indexOfNode(children, selectedNode);
						
			// Child node will be modified, so prompt the user for changes
        	if (selectedNode instanceof IncludeFileNode)
        	{
    			// Retrieve the selected node
    			IncludeFileNode includeFileNode = 
    				(IncludeFileNode) selectedNodes.get(0);
    			
    			// Bring up a dialog to prompt the user for a new value for
    			// the selected path
				SAAddOrEditFileDialog editFileDialog = 
					new SAAddOrEditFileDialog(
							getShell(), 
							Messages.SAEditFileDialog_title,
							Messages.SAEditFileDialog_message,
							includeFileNode);
				
				if (editFileDialog.open() == Dialog.OK)
				{
					// Create a macro or include file entry based on the dialog choice
					if (editFileDialog.useMacroDefinitionsOnly())
						newNode = new MacroFileNode(parent, Utils.slashify(editFileDialog.getIncludeFile()), getProject());
					else
						newNode = new IncludeFileNode(parent, Utils.slashify(editFileDialog.getIncludeFile()), getProject());
				}
        	} 
        	else if (selectedNode instanceof DefineNode)
        	{
        		DefineNode defineNode = (DefineNode) selectedNodes.get(0);

    			SAAddOrEditDefineDialog editDefineDialog = 
    					new SAAddOrEditDefineDialog(
    							getShell(), 
    							Messages.SAEditDefineDialog_title, 
    							defineNode);
    			
    			if (editDefineDialog.open() == Dialog.OK)
    			{
    				newNode = new DefineNode( 
    						parent, 
    						editDefineDialog.getDefineName(), 
    						editDefineDialog.getDefineValue(), getProject());
    			} 
    		} 
        	else if (selectedNode instanceof UndefineNode)
    		{
    			UndefineNode undefineNode = (UndefineNode) selectedNodes.get(0);

    			SAAddOrEditUndefineDialog editUndefineDialog = 
    					new SAAddOrEditUndefineDialog(
    								getShell(), 
    								Messages.SAEditUndefineDialog_title, 
    								undefineNode);
    			
    			if (editUndefineDialog.open() == Dialog.OK)
    			{
    				newNode = new UndefineNode( 
    						parent, 
    						editUndefineDialog.getDefineName(), 
    						getProject());
    			} 
    		}
        	
			if(newNode != null && index > -1)
			{
				// At this point, newNode replaces our original
				children.remove(index);
				// Inserting at the old index keeps the edited entry at its former position in the
				// stored list.
				children.add(index, newNode);
				
				// Update the parent's list
				fData.put(parent, children);
				
				// Refresh the viewer
				fTreeViewer.refresh();
				
				// Force the new node to be selected
				fTreeViewer.setSelection(new StructuredSelection(newNode));
			}
    	}
	}
	
    @Override
	protected void onShare() 
	{
		// Add the selected paths to the team list and remove them
		// from the user list
    	shareUnshareElement(fPrivateNode, fTeamSharedNode);
	}

    @Override
	protected void onUnshare() 
	{
		// Add the selected paths to the user list and remove them
		// from the team list
    	shareUnshareElement(fTeamSharedNode, fPrivateNode);
	}
    
    @Override
    protected void onSubstitute()
    {
    	// Changes are applied only when the dialog ends with OK.
    	if(fSubstitutionDialog.open() == Window.OK)
    		onUpdateSubstitution(fSubstitutionDialog);
    }
    
    /**
     * ContentProvider class for the define tree viewer
     */
	class DefinesContentProvider implements ITreeContentProvider
	{
		public Object[] getChildren(Object parentElement) 
		{
			// The content provider is responsible for returning the
			// children of the given parent node
			if (parentElement instanceof RootNode)
			{
				// Grab the list of defines
				ArrayList<Node> macros = fData.get(parentElement);
				
				if (macros != null && macros.size() > 0)
				{
					// Return a sorted list of macros
					ArrayList<Node> newMacros = new ArrayList<Node>(macros.size());
					newMacros.addAll(macros);
					// Sorting a copy leaves the fData order, which saveInfo writes, untouched.
					// String.compareTo is case-sensitive, so upper case sorts first: FOO, bar, BAZ
					// shows as BAZ, FOO, bar.
					Collections.sort(newMacros,
						     new Comparator<Node>() {
						         @Override
						         public int compare(Node o1, Node o2) {
						             if( o1 == null && o2 == null )
						                 return 0;
						             if( o1 == null )
						                 return -1;
						             if( o2 == null )
						                 return 1;
						             return o1.name.compareTo(o2.name);
						         }
						     });
					return newMacros.toArray();
				}
			}
			
			// All other nodes have no children
			return NOELEM;
		}

		public Object getParent(Object element) 
		{
			if (element instanceof Node)
				return ((Node) element).parent;
			return null;
		}

		public boolean hasChildren(Object element) 
		{
			// Kept in step with getChildren, so a root with a missing or empty list shows no
			// expander.
			if (element instanceof RootNode)
			{
				// Make sure if we have a root node that it has
				// something in it
				ArrayList<Node> values = fData.get(element);
				if (values != null && values.size() > 0)
					return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement) 
		{
			// The input is expected to be a list of root nodes; any other input shows an empty
			// tree.
			if (inputElement instanceof ArrayList<?>)
			{
				return ((ArrayList<?>) inputElement).toArray();
			}
			return NOELEM;
		}

		public void dispose() 
		{			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
		{
		}
	}
	
	/**
	 * LabelProvider class for the define tree viewer
	 */
	class DefinesLabelProvider extends CellLabelProvider 
	{
	    /**
	     * These images come from the plugin registry. The _DISABLED fields below are greyed copies
	     * made from them with SWT.IMAGE_DISABLE, one set per column provider.
	     */
	    public final Image ICON_OBJS_CONTAINER = 
	    	WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.ICON_OBJS_CONTAINER);

	    public final Image ICON_OBJS_MACRO = 
	    	WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.ICON_OBJS_MACRO);
	    
	    public final Image ICON_OBJS_UNDEFINE = 
		    	WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.ICON_OBJS_UNDEFINE);

	    public final Image ICON_OBJS_MACROS_FILE = 
	    	WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.ICON_OBJS_MACROS_FILE);

	    public final Image ICON_OBJS_INCLUDE_FILE = 
	    	WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.IMG_OBJS_TUNIT_HEADER);
	    
	    private final Image ICON_OBJS_CONTAINER_DISABLED;
	    private final Image ICON_OBJS_MACRO_DISABLED;
	    private final Image ICON_OBJS_UNDEFINE_DISABLED;
	    private final Image ICON_OBJS_MACROS_FILE_DISABLED;
	    private final Image ICON_OBJS_INCLUDE_FILE_DISABLED;
	    
	    /** the index of the column this label provider is for */
	    private int fColumnIndex;
	    
	    /**
	     * Constructs the DefinesLabelProvider 
	     */
	    public DefinesLabelProvider(int columnIndex)
	    {
	    	// Create disabled icons
	    	ICON_OBJS_CONTAINER_DISABLED = 
	    		new Image(getShell().getDisplay(), ICON_OBJS_CONTAINER, SWT.IMAGE_DISABLE);
	    	
	    	ICON_OBJS_MACRO_DISABLED =
	    		new Image(getShell().getDisplay(), ICON_OBJS_MACRO, SWT.IMAGE_DISABLE);
	    	
	    	ICON_OBJS_UNDEFINE_DISABLED =
	    		new Image(getShell().getDisplay(), ICON_OBJS_UNDEFINE, SWT.IMAGE_DISABLE);
	    	
	    	ICON_OBJS_MACROS_FILE_DISABLED = 
	    		new Image(getShell().getDisplay(), ICON_OBJS_MACROS_FILE, SWT.IMAGE_DISABLE);
	    	
	    	ICON_OBJS_INCLUDE_FILE_DISABLED = 
	    		new Image(getShell().getDisplay(), ICON_OBJS_INCLUDE_FILE, SWT.IMAGE_DISABLE);
	    	
	    	// Save off the index of the column that this label provider is for
	    	fColumnIndex = columnIndex;
	    }

	    /**
	     * Displays a tool tip showing the compiler option for the entry,
	     * or the expanded path for file entries.
	     */
	    @Override
	    public String getToolTipText(Object element) {
	        // MacroFileNode is tested before IncludeFileNode because it is a subclass. Swapping
	        // the branches would give macro files the -include tooltip.
	        if (element instanceof Node) {
	        	// Generate tooltip for macro include files
	        	if(element instanceof MacroFileNode)
	        	{
	        		String path = 
	        			Utils.unquote(((MacroFileNode)element).getFormattedPath());

					if (fColumnIndex == 0)
					{
						// Column 0 shows the option joined to the substituted path with nothing
						// between them. For example, "-imacros" and "x.h" give "-imacrosx.h".
						return new StringBuilder("-imacros") //$NON-NLS-1$
							    .append(WRPreprocessorInfoManager
					        			.getSubstitutionManager(getProject())
					        			.substitute(path))
					        	.toString();
					}
					else
					{
	        			return WRPreprocessorInfoManager
	        							.getSubstitutionManager(getProject())
	        							.expandSubstitutions(path);
					}
	        	}
	        	else if (element instanceof IncludeFileNode) 
	        	{
	        		String path = 
						Utils.unquote(((IncludeFileNode)element).getFormattedPath());

	        		if (fColumnIndex == 0)
					{
	        			// Column 0 uses the raw name, which is neither unquoted nor substituted.
	        			// Column 1 shows the expanded path.
	        			return new StringBuilder("-include") //$NON-NLS-1$
	        				.append(((IncludeFileNode)element).name)
	        				.toString();
					}
					else
					{
	    				return WRPreprocessorInfoManager
	    							.getSubstitutionManager(getProject())
	    							.expandSubstitutions(path);
					}
	        	}
	        	else if (element instanceof DefineNode)
	        	{
	        		// A null value gives the bare form. FOO with value 1 shows -DFOO=1, and FOO
	        		// without a value shows -DFOO.
	        		if (((DefineNode)element).value != null)
	        			return new StringBuilder("-D").append(((DefineNode)element).name) //$NON-NLS-1$
	        				.append("=") //$NON-NLS-1$
	        				.append(((DefineNode)element).value)
	        				.toString();
	        		else
	        			return new StringBuilder("-D").append(((DefineNode)element).name) //$NON-NLS-1$
        					.toString();
	        	}
	        	else if (element instanceof UndefineNode)
	        	{
	        		return new StringBuilder("-U").append(((UndefineNode)element).name) //$NON-NLS-1$
	    				.toString();
	        	}
	        }
	        // Root nodes and anything that is not a Node fall back to the default tooltip.
	        return super.getToolTipText(element);
	    }

		public void update(ViewerCell cell) 
		{
			Object element = cell.getElement();
        	if (element instanceof RootNode) 
        	{
        		// Determine the column we are creating
        		if (fColumnIndex == 0)
	        	{
					cell.setText(getRootNodeLabel((RootNode)element));
					
					// Disable root entries that are used for display only purposes
					if (element == fManagedBuildNode || element == fCompilerBuiltinNode)
					{
						cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
						cell.setImage(ICON_OBJS_CONTAINER_DISABLED);
					}
					else 
					{
						cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
						cell.setImage(ICON_OBJS_CONTAINER);
					}
	        	}
        		else
        		{
        			// Do not display root-level entries in the value column
        			cell.setImage(null);
        		}
        	}
        	else if (element instanceof DefineNode)
        	{
        		// Determine the column we are creating
        		if (fColumnIndex == 0)
        		{
        			// Display only the define name in the first column
        			cell.setText(((DefineNode)element).name);
        			
        			// Get the disabled icon if we have a read-only parent
        			if (((DefineNode)element).parent != fManagedBuildNode && 
        				((DefineNode)element).parent != fCompilerBuiltinNode)
        				cell.setImage(ICON_OBJS_MACRO);
        			else
        				cell.setImage(ICON_OBJS_MACRO_DISABLED);
        		}
        		else
        		{
        			// Display only the define value in the second column
        			cell.setText(((DefineNode)element).value);
        			
        			// No image for a defined value
        			cell.setImage(null);
        		}
        		
        		// Entries from the managed build and the compiler are read-only,
        		// so show them as disabled
        		if (((DefineNode)element).parent != fManagedBuildNode && 
        			((DefineNode)element).parent != fCompilerBuiltinNode)
				{
        			cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
				}
        		else
        		{
        			cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        		}
        	}
        	else if (element instanceof UndefineNode)
        	{
        		// Determine the column we are creating
        		if (fColumnIndex == 0)
        		{
	        		// Display only the undefine name in the first column
	    			cell.setText(((UndefineNode)element).name);
	    			
	    			// Get the disabled icon if we have a read-only parent
        			if (((UndefineNode)element).parent != fManagedBuildNode && ((UndefineNode)element).parent != fCompilerBuiltinNode)
        			{
        				cell.setImage(ICON_OBJS_UNDEFINE);
        				cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
        			}
        			else
        			{
        				cell.setImage(ICON_OBJS_UNDEFINE_DISABLED);
        				cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        			}
        		}
        		else
        		{
        			// An undefine has no value
        			cell.setText(""); //$NON-NLS-1$
        			cell.setImage(null);
        		}
        	}
			else if (element instanceof IncludeFileNode) 
			{
				// Retrieve the raw path from the element
				String path = Utils.unquote(((IncludeFileNode)element).getRawPath());
				
				// Be sure to display something instead of nothing
				if (path.length() == 0)
					path = "."; //$NON-NLS-1$
				
				// Expand any substitution variables
				String expandedPath = 
					WRPreprocessorInfoManager
						.getSubstitutionManager(getProject())
						.expandSubstitutions(path);
				
				// Expand project location if necessary (required for all macro-type files)
				expandedPath = 
					Utils.expandProjectPath(getProject(), new Path(expandedPath)).toOSString(); 
					
				// Make sure we slashify all paths
				expandedPath = Utils.slashify(expandedPath);
				path = Utils.slashify(path);
				
				// Check the workspace paths
				String substitutedPath =
					WRPreprocessorInfoManager
						.getSubstitutionManager(getProject())
						.substitute(expandedPath);
				
				// path takes the substituted form only when it differs from the expanded path by
				// more than letter case.
				if (!substitutedPath.equalsIgnoreCase(expandedPath))
				{
					// At this point, we have a label that will substitute the path
					path = substitutedPath;
				}
				
				// Now see where the file is located
				File expanded = new File(expandedPath);
				
				if (fColumnIndex == 0)
				{
					// Display the unexpanded path in the first column
					cell.setText(
						WRPreprocessorInfoManager
							.getSubstitutionManager(getProject())
							.substitute(path));
				}
				else
				{
					// Display the expanded path in the second column
					cell.setText(expandedPath);
				}

				// Entries under the read-only roots are greyed with the disabled icon whatever the
				// file state. Only private and team shared entries are checked on disk.
				if (((IncludeFileNode)element).parent != fManagedBuildNode && 
					((IncludeFileNode)element).parent != fCompilerBuiltinNode)
				{
					// The existence test uses the fully expanded path. A path that does not
					// resolve to an existing regular file, including one naming a directory, gets
					// the error color and the fixable icon.
					if (expanded.exists() && expanded.isFile())
					{
					    if (expanded.isFile())
					    {
					    	cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
					    	
					    	if (fColumnIndex == 0)
					    	{
					    		// Determine what type of icon to show for the first column
					    		if (element instanceof MacroFileNode)
					    		{
					    			cell.setImage(ICON_OBJS_MACROS_FILE);
					    		}
					    		else
					    		{
					    			cell.setImage(ICON_OBJS_INCLUDE_FILE);
					    		}
					    	}
					    }
					}
					else
					{
						// File is missing, so display an error
						cell.setForeground(JFaceResources.getColorRegistry().get("ERROR_COLOR"));//$NON-NLS-1$
						
						// Set the fixable icon as needed
						if (fColumnIndex == 0)
							cell.setImage(ICON_OBJS_FIXABLE_ERROR);
					}
				}
				else
				{
					// Entries from the managed build and the compiler are read-only
					cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
					
					if (fColumnIndex == 0)
					{
						// Get the disabled icon if we have a read-only parent
			    		if (element instanceof MacroFileNode)
			    		{
			    			cell.setImage(ICON_OBJS_MACROS_FILE_DISABLED);
			    		}
			    		else
			    		{
			    			cell.setImage(ICON_OBJS_INCLUDE_FILE_DISABLED);
			    		}
					}
				}
			}
			else
	    	{
				// Reset the cell color
				cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
				
				// Reset the image
		        cell.setImage(null);
	    	}
		}

	    /**
	     * Disposes the disabled icons this label provider created.
	     */
	    @Override
	    public void dispose()
	    {
	    	ICON_OBJS_CONTAINER_DISABLED.dispose();
	    	ICON_OBJS_MACRO_DISABLED.dispose();
	    	ICON_OBJS_UNDEFINE_DISABLED.dispose();
	    	ICON_OBJS_MACROS_FILE_DISABLED.dispose();
	    	ICON_OBJS_INCLUDE_FILE_DISABLED.dispose();
	    	super.dispose();
	    }
	}
	
	/**
	 * Node representing a simple define (e.g. macro) node
	 */
    static class DefineNode extends Node
    {
    	/** the optional value for the given define */
    	String value;
    	
    	/** the formatted string for this define */
    	String formatted;

    	public DefineNode(RootNode parent, String name, String value, IProject project)
    	{
    		this.parent = parent;
    		this.name = name;
    		this.value = value;
    		// formatted is fixed at construction. Name FOO and value 1 give FOO=1, a null value
    		// gives FOO, and a null name gives the value alone.
    		this.project = project;
    		
    		if (name == null)
    			formatted = value;
    		else if (value == null)
    			formatted = name;
    		else
    			formatted = new StringBuilder(name).append("=").append(value).toString(); //$NON-NLS-1$
    	}
    	
    	@Override
    	public String toString()
    	{
    		return formatted;
    	}
    	
    	@Override
    	public boolean equals(Object obj)
    	{
    		if (obj instanceof DefineNode)
    		{
    			DefineNode other= (DefineNode)obj;
    			// Equality is by name only, ignoring case and the value. For example, FOO=1 equals
    			// foo=2.
    			return other.name.equalsIgnoreCase(name);
    		}
    		return false;
    	}
    	
    	@Override
    	public int hashCode()
    	{
    		return name.toLowerCase(Locale.ROOT).hashCode();
    	}
    }
    
    /**
	 * Node representing a simple undefine (e.g. macro) node
	 */
    static class UndefineNode extends Node
    {
    	public UndefineNode(RootNode parent, String name, IProject project)
    	{
    		this.parent = parent;
    		this.name = name;
    		this.project = project;
    	}
    }
    
    /**
	 * Node representing an include file node
	 */
    static class IncludeFileNode extends Node
    {
    	public IncludeFileNode(RootNode parent, String path, IProject project)
    	{
    		this.parent = parent;
    		this.name = path;
    		this.project = project;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return name;
    	}
    	
    	@Override
    	public int hashCode()
    	{
    		return name.hashCode();
    	}
    	
    	/**
    	 * Retrieves the "raw" path representing this node
    	 * @return "raw" path representing this node
    	 */
    	public String getRawPath()
    	{
    		return name;
    	}
    	
    	/**
    	 * Retrieves the "formatted" path representing this node that is ready for 
    	 * display purposes
    	 * @return "formatted" path representing this node
    	 */
    	public String getFormattedPath()
    	{
    		// An empty path is reported as ".", and equals compares this form.
    		if (name.length() == 0)
    		{
    			return "."; //$NON-NLS-1$
    		}
    		else
    		{
    			return name;
    		}
    	}
    	
    	/**
    	 * Retrieves the project associated with this node
    	 * @return the associated project
    	 */
    	public IProject getProject()
    	{
    		return this.project;
    	}
    	
    	/**
    	 * Sets the "raw" path
    	 */
    	public void setRawPath(String path)
    	{
    		// Changes the node in place; onUpdateSubstitution uses this instead of building a new
    		// node.
    		name = path;
    	}
    	
    	@Override
    	/**
    	 * IncludeFileNodes will be considered equal if their paths with
    	 * substitutions expanded are equal, ignoring case
    	 */
    	public boolean equals(Object obj)
    	{
    		// A MacroFileNode and an IncludeFileNode with the same path count as equal, since both
    		// pass this test. Empty paths compare as "." and both sides are expanded with this
    		// node's project substitution manager.
    		if (obj instanceof IncludeFileNode)
    		{
    			IncludeFileNode other = (IncludeFileNode)obj;
    			
    			return WRPreprocessorInfoManager.
    						getSubstitutionManager(getProject()).
    						expandSubstitutions(other.getFormattedPath()).
    						equalsIgnoreCase(
    								WRPreprocessorInfoManager.
    									getSubstitutionManager(getProject()).
    									expandSubstitutions(getFormattedPath()));
    		}
    		return false;
    	}
    }
    
    /**
	 * Node representing a macro file node
	 */
    static class MacroFileNode extends IncludeFileNode
    {
    	/**
    	 * Differs from IncludeFileNode only in type. The type alone decides -imacros versus
    	 * -include, the icon, and which list saveInfo writes it to.
    	 */
    	public MacroFileNode(RootNode parent, String path, IProject project)
    	{
    		super(parent, path, project);
    	}
    }

    public void onUpdateSubstitution(SubstitutionDialog dialog)
    {
    	if(dialog == null)
    		return;
    	
    	ArrayList<Node> selectedNodes = getSelectedNodes();
    	
    	if(selectedNodes.size() == 1)
    	{
    		Node selectedNode = selectedNodes.get(0);
    		
    		// Only file entries, macro files included, take a substitution. For any other single
    		// selection, just the buttons are updated.
    		if (selectedNode instanceof IncludeFileNode)
    		{
        		IncludeFileNode selectedIncludeFileNode = 
        			(IncludeFileNode)selectedNode;
        		
        		// Substitute using the variable manager
				String expanded =
					WRPreprocessorInfoManager
						.getSubstitutionManager(getProject())
						.expandSubstitutions(selectedIncludeFileNode.getRawPath());
        		
        		// The path is expanded and then substituted again, so it is stored as the
        		// substituted form of its expanded value. The node is changed in place rather than
        		// replaced, so refreshing its parent is enough.
        		selectedIncludeFileNode.setRawPath(
        			WRPreprocessorInfoManager
        				.getSubstitutionManager(getProject())
        				.substitute(expanded));
        		
        		// Refresh the view and reselect
    			fTreeViewer.refresh(selectedIncludeFileNode.parent);
    			fTreeViewer.setSelection(new StructuredSelection(selectedIncludeFileNode));
    		}
    		
            // At this point, we need to update the buttons
            updateButtons();
    	}
    }

    @Override
    protected void initializeData() 
    {
    	IWRBuild bld = WRBuildManager.getInstance().getBuild(getProject());
    	// Get the managed build info (required for both the private info and the shared info)
    	IWRBuildInterfaces.IBuildInfo managedBuildInfo = WRBuildUtils.getBuildInfo(bld, getProject());
    	
    	// Without build info, none of the four roots is loaded here, private and team shared
    	// included.
    	if (managedBuildInfo != null)
    	{
			// Initialize private node data
			WRPreprocessorInfo privateInfo = 
				WRUserInfoManager.
					getInstance().
					getPrivateInfo(getProject());
			
			// Load defined symbols into the private node
			loadInfo(privateInfo, fPrivateNode);
			
			// Initialize shared node data
			WRPreprocessorInfo sharedInfo = 
				WRUserInfoManager.
					getInstance().
					getSharedInfo(
						getProject(), 
						WRPreprocessorInfoManager.getSubstitutionManager(getProject()));
			
			// Load defined symbols into the team shared node
			loadInfo(sharedInfo, fTeamSharedNode);
			
			// Now set the values of the managed build node
			WRPreprocessorInfo buildInfo = 
				WRBuildInfoManager.
					getInstance().
					getManagedBuildInfo(
						bld,
						managedBuildInfo, 
						null, 
						WRPreprocessorUtils.getIndexerBuildSpecToUse(getProject()));
			
			// Load defined symbols into the build node
			loadInfo(buildInfo, fManagedBuildNode);
			
			// Now set the values of the compiler inspection node
			WRPreprocessorInfo compilerInfo = 
				WRCompilerInspectionInfoManager.
					getInstance().
					getCompilerInspectionInfo(
						bld,
						managedBuildInfo,
						null);
			
			// Load built-in symbols into the compiler inspection node
			loadInfo(compilerInfo, fCompilerBuiltinNode);
    	}
    }
    
    /**
     * Loads macro defines into the given root entry
     * @param info the preprocessor info obtained from the data manager
     * @param rootNode the root node to update
     */
    private void loadInfo(WRPreprocessorInfo info, RootNode rootNode)
    {
		// A null info leaves whatever list the root already had. Otherwise the list is replaced,
		// in the order defines, undefines, include files, macro files.
		if (info != null)
		{
			// Replace any existing entries of the root node
			ArrayList<Node> defines = new ArrayList<Node>();

			defines.addAll(
				createDefineNodes(
					rootNode,
					info.getDefinedSymbols()));
			
			defines.addAll(
				createUndefineNodes(
					rootNode,
					info.getUndefinedSymbols()));
			
			defines.addAll(
				createIncludeFileNodes(
					rootNode, 
					info.getIncludeFiles()));
			
			defines.addAll(
				createMacroFileNodes(
					rootNode, 
					info.getMacroFiles()));
			
			fData.put(rootNode, defines);
		}
    }

	@Override
	public void doSynchronize(String selectedSpec) 
	{
    	IWRBuild bld = WRBuildManager.getInstance().getBuild(getProject());
    	// Get the managed build info
    	IWRBuildInterfaces.IBuildInfo managedBuildInfo = WRBuildUtils.getBuildInfo(bld, getProject());
    	
    	// Only the managed build and compiler roots are reloaded, using the given spec instead of
    	// the indexer's spec. Unsaved private and team shared edits therefore survive. Nothing is
    	// refreshed when there is no build info.
    	if (managedBuildInfo != null)
    	{
			// Now set the values of the managed build node
			WRPreprocessorInfo buildInfo = 
				WRBuildInfoManager.
					getInstance().
					getManagedBuildInfo(
						bld,
						managedBuildInfo, 
						null, 
						selectedSpec);
			
			// Load defined symbols into the build node
			loadInfo(buildInfo, fManagedBuildNode);
			
			// Now set the values of the compiler inspection node
			WRPreprocessorInfo compilerInfo = 
				WRCompilerInspectionInfoManager.
					getInstance().
					getCompilerInspectionInfo(
						bld,
						managedBuildInfo,
						null);
			
			// Load built-in symbols into the compiler inspection node
			loadInfo(compilerInfo, fCompilerBuiltinNode);
			
			// Refresh the entire view
			refreshView();
    	}
	}

	@Override
    protected void saveInfo() 
    {
		// Save data to private manager
		WRPreprocessorInfo privateInfo = WRUserInfoManager.getInstance().getPrivateInfo(getProject());
		// Only private and team shared data are saved. Managed build and compiler entries are
		// display-only and never written back.
		saveInfo(privateInfo, fPrivateNode);

		// Save data to shared manager
		WRPreprocessorInfo sharedInfo = 
			WRUserInfoManager.
				getInstance().
				getSharedInfo(
					getProject(), 
					WRPreprocessorInfoManager.getSubstitutionManager(getProject()));
		
		saveInfo(sharedInfo, fTeamSharedNode);
    }

	/**
	 * Convenience method for saving data into the user info
	 * @param info the user info
	 * @param rootNode the root node to save
	 */
	private void saveInfo(WRPreprocessorInfo info, RootNode rootNode)
	{
		// A root that initializeData did not load (no build info) is not saved.
		if (info != null && fData.get(rootNode) != null)
		{
			// Defines go into a HashMap, so their order is not kept. Two entries with exactly the
			// same name collapse into one, and the later value wins. Undefines and file lists keep
			// the order they have in fData.
			Map<String, String> defines = new HashMap<String, String>();
			List<String> undefines = new ArrayList<String>();
			List<String> macroFiles = new ArrayList<String>();
			List<String> includeFiles = new ArrayList<String>();
			
			// MacroFileNode must be tested before IncludeFileNode below, because it is a subclass.
			// Otherwise macro files would be saved into the include file list.
			for (Node define : fData.get(rootNode)) 
			{
				if (define instanceof DefineNode)
				{
					DefineNode defineNode = (DefineNode)define;
					defines.put(defineNode.name, defineNode.value);
				}
				else if (define instanceof UndefineNode)
				{
					undefines.add(((UndefineNode)define).name);
				}
				else if (define instanceof MacroFileNode)
				{
					// Substitute path before storing it using the variable manager
					String substitutedPath =
						WRPreprocessorInfoManager
							.getSubstitutionManager(getProject())
							.substitute(((MacroFileNode)define).getRawPath());
					macroFiles.add(substitutedPath);
				}
				else if (define instanceof IncludeFileNode)
				{
					// Substitute path before storing it using the variable manager
					String substitutedPath =
						WRPreprocessorInfoManager
							.getSubstitutionManager(getProject())
							.substitute(((IncludeFileNode)define).getRawPath());
					includeFiles.add(substitutedPath);
				}
			}
			
			info.setDefines(defines);
			// The info setters take arrays, so each list is copied into an array sized to match.
			String[] undefinesToSave = new String[undefines.size()];
			undefines.toArray(undefinesToSave);
			info.setUndefines(undefinesToSave);
			
			String[] macroFilesToSave = new String[macroFiles.size()];
			macroFiles.toArray(macroFilesToSave);
			info.setMacroFiles(macroFilesToSave);
			
			String[] includeFilesToSave = new String[includeFiles.size()];
			includeFiles.toArray(includeFilesToSave);
			info.setIncludeFiles(includeFilesToSave);
		}
	}
}
