package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.ui.activator.WRCDTUIImageRegistry;
import com.belretec.cdt.ui.activator.WRCDTUIPlugin;
import com.belretec.cdt.ui.nls.Messages;
import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.resources.ui.substitution.IVariableSubstitutionListener;
import com.belretec.resources.ui.substitution.SubstitutionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;

/**
 * A two-column tree with four fixed root groups and a button column on the right; subclasses
 * supply the column labels, label and content providers, and button handlers.
 */
public abstract class SAAbstractPropertyTabWithTable extends
		SAAbstractPreprocessorOptionsTab implements
		IVariableSubstitutionListener {

	/** The width of each tree column. */
	private static final int WIDTH_HINT_COLUMN = 280;
	/** The width of the buttons */
	private static final int WIDTH_HINT_BUTTON = 125;

	/**
	 * RootNode & Node used as data structures for this table.
	 *
	 * If you add subclasses, don't forget to update
	 * {@link #getRootNodeLabel(RootNode)}.
	 */
	protected static class RootNode {
	}

	/** The main display */
	protected TreeViewer fTreeViewer;

	/** The control button to add a path by command-line */
	protected Button fAddFromCommandButton;
	/** The control button to remove a selected item */
	protected Button fRemoveButton;
	/** The control button to edit an item */
	protected Button fEditButton;
	/** The control button to share a path */
	protected Button fShareButton;
	/** The control button to unshare a path */
	protected Button fUnshareButton;
	/** The control button to substitute a path */
	protected Button fSubstituteButton;

	/** The model's root node for items that are only in this project */
	protected RootNode fPrivateNode = new RootNode();

	/** The model's root node for items that are shared among the team */
	protected RootNode fTeamSharedNode = new RootNode();

	/** The model's root node for items that are in the project's default build setup */
	protected RootNode fManagedBuildNode = new RootNode();

	/** The model's root node for items that are only in the compiler built-ins */
	protected RootNode fCompilerBuiltinNode = new RootNode();

	/** The order and list of nodes to display */
	private ArrayList<RootNode> fElements = new ArrayList<RootNode>();

	/** The map to hold data for each root node */
	protected HashMap<RootNode, ArrayList<Node>> fData = new HashMap<RootNode, ArrayList<Node>>();

	/** the icon for the "conflict" state */
	protected final Image ICON_OBJS_FIXABLE_ERROR;

	/**
	 * Dummy path for strings that are not local files (e.g. pre-defines etc.)
	 */
	protected final static String fcProjectPath = ".";

	/** The icon for the local project files (headers) */
	protected final Image ICON_OBJS_TUNIT_HEADER;

	/** The dialog for substitution preview */
	protected SubstitutionDialog fSubstitutionDialog = null;

	/** Class constructor */
	protected SAAbstractPropertyTabWithTable(
			SAPreprocessorOptionsPropertyPage container) {
		super(container);
		ICON_OBJS_FIXABLE_ERROR = WRCDTUIPlugin.getDefault().getImage(
				WRCDTUIImageRegistry.ICON_OBJS_FIXABLE_ERROR);
		ICON_OBJS_TUNIT_HEADER = WRCDTUIPlugin.getDefault().getImage(
				WRCDTUIImageRegistry.ICON_OBJS_TUNIT_HEADER);
	}

	/**
	 * The first call (to create the object). This needs to create the global
	 * layout of the tab, the main view and all control buttons. The model can
	 * be created also if there is no dependency with external sources of info.
	 */
	@Override
	public void createTabContents(TabFolder folder) {
		Composite usercomp = new Composite(folder, SWT.NONE);
		usercomp.setFont(folder.getFont());

		usercomp.setLayout(new GridLayout(2, false));
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));

		createContents(usercomp);

		TabItem tabItem = new TabItem(folder, SWT.NONE);
		tabItem.setText(getTabLabel());
		tabItem.setControl(usercomp);

		// Runs only after createContents, because the tree viewer and the buttons that
		// updateButtons and refreshView work on exist only from then on.
		initializeData();
		updateButtons();
		refreshView();

		// Created last, so fSubstitutionDialog is still null while initializeData and
		// updateButtons run. This tab is passed in as the substitution listener.
		fSubstitutionDialog =
				new SubstitutionDialog(getShell(), WRPreprocessorInfoManager
						.getSubstitutionManager(getProject()), this);
	}

	/**
	 * Initial creation of controls. This is called only the first time the page
	 * is populated. It'll be left to the subclasses to redefine several of the
	 * creation calls, and the order in which they're called. If extra actions
	 * must be added, the superclass method should usually be called as last
	 * step.
	 *
	 * @param usercomp
	 */
	protected void createContents(Composite usercomp) {
		Composite composite = new Composite(usercomp, SWT.NONE);

		// Two columns: the tree on the left, the button group on the right.
		GridLayout layout = new GridLayout(2, false);
		// Doubles the default gap between rows.
		layout.verticalSpacing *= 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(usercomp.getFont());

		// left part

		createMainView(composite);

		// from here on right part: buttons

		createButtons(composite);

		// fElements is the viewer input, and these roots are added in this order. createContents
		// is meant to run once; a second call would add the four roots again.
		fElements.add(fPrivateNode);
		fElements.add(fTeamSharedNode);
		fElements.add(fManagedBuildNode);
		fElements.add(fCompilerBuiltinNode);
		// setInput must come after createMainView, because that is where fTreeViewer is created.
		fTreeViewer.setInput(fElements);
	}

	/**
	 * A separator between the buttons
	 *
	 * @param composite
	 */
	private void createSeparator(Composite composite) {
		Label sep = new Label(composite, SWT.NONE);
		GridData gd;
		sep.setLayoutData(gd = new GridData());
		// An empty label used as a spacer, one cell tall in the single-column button group.
		gd.horizontalSpan = 1;
	}

	/**
	 * Creates a push button, with proper parameterization.
	 *
	 * This function allows to choose the width of the button in an automated
	 * manner. Just change WIDTH_HINT_BUTTON in order to change the width for
	 * all buttons.
	 *
	 * @param parent
	 *            The composite parent
	 * @param buttonText
	 *            The text
	 * @return A new push button
	 */
	protected Button createPushButton(Composite parent, String buttonText) {
		Button button = new Button(parent, SWT.PUSH);
		button.setFont(parent.getFont());
		button.setText(buttonText);
		setButtonLayoutData(button);
		return button;
	}

	/**
	 * Depending on settings, resize <code>button</code>
	 *
	 * @param button
	 * @return the button's layout data
	 */
	protected GridData setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		button.setLayoutData(data);
		// Set after setLayoutData; it still applies because the button holds this same GridData
		// object.
		data.widthHint = WIDTH_HINT_BUTTON;

		return data;
	}

	/**
	 * Creates the tree view and its model (the right-hand side column has to be
	 * provided in subclasses).
	 *
	 * @param composite
	 */
	protected void createMainView(Composite composite) {
		// left part
		Tree tree = new Tree(composite, SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 300;
		// Sized to about 12 rows of the tree's own item height.
		data.heightHint = tree.getItemHeight() * 12;
		tree.setLayoutData(data);
		tree.setFont(composite.getFont());

		fTreeViewer = new TreeViewer(tree);

		TreeViewerColumn column0 = new TreeViewerColumn(fTreeViewer, SWT.LEFT,
				0);
		// Only column indexes 0 and 1 are ever requested from getColumnLabel and
		// createLabelProvider.
		column0.getColumn().setText(getColumnLabel(0));
		column0.getColumn().setWidth(WIDTH_HINT_COLUMN);
		column0.setLabelProvider(createLabelProvider(0));

		TreeViewerColumn column1 = new TreeViewerColumn(fTreeViewer, SWT.LEFT,
				1);
		column1.getColumn().setText(getColumnLabel(1));
		column1.getColumn().setWidth(WIDTH_HINT_COLUMN);
		column1.setLabelProvider(createLabelProvider(1));

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		fTreeViewer.setContentProvider(createContentProvider());

		fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				SAAbstractPropertyTabWithTable.this.onSelectionChanged();
			}
		});

		// Needed so the tooltips supplied by the cell label providers are shown.
		ColumnViewerToolTipSupport.enableFor(fTreeViewer);
	}

	/**
	 * Creates the control buttons
	 *
	 * @param composite
	 */
	private void createButtons(Composite composite) {
		Composite buttonGroup = new Composite(composite, SWT.NONE);
		buttonGroup.setLayout(new GridLayout());
		buttonGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		buttonGroup.setFont(composite.getFont());

		// Subclass add buttons sit at the top of the column; createAdditionalButtons fills the
		// bottom.
		createAddButtons(buttonGroup);

		fAddFromCommandButton = createPushButton(buttonGroup,
				Messages.common_addFromCommandButton_label);
		fAddFromCommandButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				SAAbstractPropertyTabWithTable.this.onAddFromCommand();
			}
		});

		createSeparator(buttonGroup);

		fRemoveButton = createPushButton(buttonGroup,
				Messages.common_removeButton_label);
		fRemoveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				SAAbstractPropertyTabWithTable.this.onRemove();
			}
		});

		fEditButton = createPushButton(buttonGroup,
				Messages.common_editButton_label);
		fEditButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				SAAbstractPropertyTabWithTable.this.onEdit();
			}
		});

		createSeparator(buttonGroup);

		fShareButton = createPushButton(buttonGroup,
				Messages.common_shareButton_label);
		fShareButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				SAAbstractPropertyTabWithTable.this.onShare();
			}
		});

		fUnshareButton = createPushButton(buttonGroup,
				Messages.common_unshareButton_label);
		fUnshareButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				SAAbstractPropertyTabWithTable.this.onUnshare();
			}
		});

		createSeparator(buttonGroup);

		fSubstituteButton = createPushButton(buttonGroup,
				Messages.common_substituteButton_label);
		fSubstituteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				SAAbstractPropertyTabWithTable.this.onSubstitute();
			}
		});

		createSeparator(buttonGroup);

		createAdditionalButtons(buttonGroup);
	}

	/** Convenience method: standard SWT method. */
	public Shell getShell() {
		return getContainer().getShell();
	}

	/**
	 * @param node
	 * @return The displayed text
	 */
	protected String getRootNodeLabel(RootNode node) {
		// Compared by identity, so only these four instances get a label; any other RootNode gets
		// an empty string.
		if (node == fPrivateNode) {
			return Messages.SAAbstractPropertyTabWithTable_rootNode_private_label;
		}
		if (node == fTeamSharedNode) {
			return Messages.SAAbstractPropertyTabWithTable_rootNode_teamShared_label;
		}
		if (node == fManagedBuildNode) {
			return Messages.SAAbstractPropertyTabWithTable_rootNode_build_label;
		}
		if (node == fCompilerBuiltinNode) {
			return Messages.SAAbstractPropertyTabWithTable_rootNode_compilerBuiltin_label;
		}

		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the project that is being edited
	 *
	 * @return the project object
	 */
	public IProject getProject() {
		return getContainer().getProject();
	}

	/**
	 * Get the current selected build spec.
	 *
	 * If the name is the "Default" or "ActiveBuildSpec" one -- resolve into the
	 * real build name so we don't have to deal with the extra cases
	 *
	 * @return name of currently selected build spec
	 */
	protected String getBuildSpecToUse() {
		IWRBuild build = WRBuildManager.getInstance().getBuild(getProject());

		String selBuildSpec = WRPreprocessorInfoManager
				.getRawIndexerBuildSpec(getProject());

		// selBuildSpec must not be null, because equals is called on it. The three reserved names
		// resolve to concrete specs: __ActiveBuildSpec gives the build's active spec,
		// __DefaultBuildSpec gives the build info's default, and __FixedBuildSpec gives the stored
		// fixed indexer spec.
		boolean isActive =
				selBuildSpec
						.equals("__ActiveBuildSpec"); //$NON-NLS-1$
		boolean isDefault =
				selBuildSpec
						.equals("__DefaultBuildSpec"); //$NON-NLS-1$
		boolean isStoredInSlotFixed =
				selBuildSpec
						.equals("__FixedBuildSpec"); //$NON-NLS-1$

		String fixedBuildSpec;
		if ((isActive || isDefault || isStoredInSlotFixed)) {
			fixedBuildSpec =
					WRPreprocessorInfoManager.getFixedIndexerBuildSpec(getProject());
		} else {
			// Any other value is taken as a literal build spec name.
			fixedBuildSpec = selBuildSpec;
		}

		String buildSpecToUse;
		if (isActive) {
			buildSpecToUse = build.getActiveBuildSpec();
		} else if (isDefault) {
			buildSpecToUse = build.getBuildInfo().getDefaultBuildSpec();
		} else {
			buildSpecToUse = fixedBuildSpec;
		}
		return buildSpecToUse;
	}

	/**
	 * Common code to share/unshare, i.e. move paths between lists.
	 *
	 * The focus needs to be on an element displayed by the tree viewer
	 *
	 * @param sourceRootNode
	 *            The list to redirect from
	 * @param destinationRootNode
	 *            The new list where the selection is added to.
	 */
	protected void shareUnshareElement(RootNode sourceRootNode,
			RootNode destinationRootNode) {
		// Captured before the lists change, so it can be restored after the refresh below.
		IStructuredSelection selection = getSelection();
		// initialization
		ArrayList<Node> sourceChildren = fData.get(sourceRootNode);
		ArrayList<Node> destChildren = fData.get(destinationRootNode);
		// The destination list is created on first use. The source list is assumed to already be
		// in fData whenever the selected nodes belong to it.
		if (destChildren == null) {
			destChildren = new ArrayList<Node>();
		}

		// move
		ArrayList<Node> selectedNodes = getSelectedNodes();
		if (selectedNodes.size() > 0) {
			RootNode parent = getParentOfSelectedNodes(selectedNodes);
			if (parent != null) {
				// The move happens only if every selected node has the same parent and that parent
				// is the source. A mixed selection, or one from another group, changes nothing,
				// but the tree is still refreshed.
				if (parent == sourceRootNode) {
					for (Node node : selectedNodes) {
						sourceChildren.remove(node);
						destChildren.add(node);
						// Keeps the node's parent in step with the list it now sits in, so later
						// parent checks see the new group.
						node.parent = destinationRootNode;
					}
				}
			}
		}

		// store and refresh
		fData.put(sourceRootNode, sourceChildren);
		fData.put(destinationRootNode, destChildren);
		fTreeViewer.refresh();
		fTreeViewer.setSelection(selection);
	}

	/**
	 * Get the user's selection from the tree viewer
	 *
	 * @return list of <code>Node</code> elements, or empty list
	 */
	protected ArrayList<Node> getSelectedNodes() {
		// The result is never null. Root group rows are not Node instances and are dropped, so
		// selecting only group headers gives an empty list.
		ArrayList<Node> nodes = new ArrayList<Node>();

		IStructuredSelection selection = getSelection();
		if (selection != null) {

			List<?> selectedItems = selection.toList();
			for (Object selectedItem : selectedItems) {
				if (selectedItem instanceof Node) {
					nodes.add((Node) selectedItem);
				}
			}
			return nodes;
		}

		return nodes;
	}

	/**
	 * Check if all nodes are coming from the same source
	 *
	 * @param nodes
	 * @return <code>RootNode</code> if parent is common to all, or
	 *         <code>null</code>
	 */
	protected RootNode getParentOfSelectedNodes(ArrayList<Node> nodes) {
		// Returns null for an empty list or mixed parents; for example, one private node and one
		// team-shared node give null.
		RootNode parent = null;
		for (Node node : nodes) {
			if (parent == null) {
				parent = node.parent;
			} else if (parent != node.parent) {
				parent = null;
				break;
			}
		}

		return parent;
	}

	/**
	 * @return the fPrivateNode
	 */
	public RootNode getPrivateNode() {
		return fPrivateNode;
	}

	/**
	 * Generate a list of paths that were added by the compiler. This tool only
	 * checks whether a path was declared in the compile settings, not verify
	 * that it is really used.
	 *
	 * @param compilerInspectionPaths
	 * @param managedBuildPaths
	 * @return a list of paths, potentially empty but never null
	 */
	protected String[] getCompilerOnlyPaths(String[] compilerInspectionPaths,
			String[] managedBuildPaths) {
		ArrayList<String> compilerOnlyIncludePaths = new ArrayList<String>();

		// Compiler paths are compared as given, while managed paths are compared after expanding
		// substitutions. A managed entry that expands to exactly a compiler path excludes that
		// path. Order and duplicates of the remaining compiler paths are kept.
		for (String compilerIncludePath : compilerInspectionPaths) {
			boolean definedInBuild = false;
			for (String managedBuildIncludePath : managedBuildPaths) {
				String managedBuildIncludePathExpanded =
						WRPreprocessorInfoManager.getSubstitutionManager(
								getProject()).expandSubstitutions(
								managedBuildIncludePath);
				if (managedBuildIncludePathExpanded
						.equals(compilerIncludePath)) {
					definedInBuild = true;
				}
			}
			if (!definedInBuild) {
				compilerOnlyIncludePaths.add(compilerIncludePath);
			}
		}

		return compilerOnlyIncludePaths
				.toArray(new String[compilerOnlyIncludePaths.size()]);
	}

	/**
	 * Looks up the node itself, not the first node equal to it (equals compares names or expanded
	 * paths, not identity).
	 *
	 * @return the node's index in the list, or -1
	 */
	protected int indexOfNode(ArrayList<Node> nodes, Node node) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i) == node) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the selected nodes. Assumes they all have the same parent.
	 */
	protected void removeSelectedNodes() {
		ArrayList<Node> selectedNodes = getSelectedNodes();
		RootNode parent = getParentOfSelectedNodes(selectedNodes);

		// An empty or mixed selection removes nothing. Otherwise the parent's list is assumed
		// present in fData.
		if (parent != null) {
			ArrayList<Node> children = fData.get(parent);
			for (Node selectedNode : selectedNodes) {
				children.remove(selectedNode);
			}
			fData.put(parent, children);
			// Refreshes only the affected group's subtree.
			fTreeViewer.refresh(parent);
		}
	}

	/**
	 * Refresh the tree view component
	 */
	protected void refreshView() {
		// true also updates labels of existing elements, not just the structure.
		fTreeViewer.refresh(true);
	}

	/** Convenience method: standard SWT method. */
	protected ITreeContentProvider getContentProvider() {
		// Returns null before createMainView has run or after the tree is disposed, so callers
		// must check for null.
		if ((fTreeViewer != null) && (fTreeViewer.getTree() != null)
				&& (!fTreeViewer.getTree().isDisposed())) {
			return (ITreeContentProvider) fTreeViewer.getContentProvider();
		}
		return null;
	}

	/** Convenience method: standard SWT method. */
	protected IStructuredSelection getSelection() {
		// Returns null before creation, after disposal, or for a non-structured selection;
		// getSelectedNodes handles the null.
		if ((fTreeViewer != null) && (fTreeViewer.getTree() != null)
				&& (!fTreeViewer.getTree().isDisposed())) {
			ISelection selection = fTreeViewer.getSelection();
			if (selection instanceof IStructuredSelection) {
				return (IStructuredSelection) selection;
			}
		}
		return null;
	}

	/**
	 * When the selection changes.
	 *
	 * Typically forwards to {@link #updateButtons()}
	 */
	protected void onSelectionChanged() {
		updateButtons();
	}

	/**
	 * Creates the add buttons
	 *
	 * @param composite
	 */
	protected abstract void createAddButtons(Composite composite);

	/**
	 * Creates all other buttons
	 *
	 * @param composite
	 */
	protected abstract void createAdditionalButtons(Composite composite);

	/**
	 * @return the help string for this tab
	 */
	protected abstract String getHelpId();

	/**
	 * @param columnIndex
	 * @return the proper column label
	 */
	protected abstract String getColumnLabel(int columnIndex);

	/**
	 * Creates the content provider for the tree view.
	 *
	 * @return the content
	 */
	protected abstract ITreeContentProvider createContentProvider();

	/**
	 * @param columnIndex
	 * @return a label provider
	 */
	protected abstract CellLabelProvider createLabelProvider(int columnIndex);

	/** Click on the "add from command line" button */
	protected abstract void onAddFromCommand();

	/** Click on the "remove selected" button */
	protected abstract void onRemove();

	/** Click on the "edit" button */
	protected abstract void onEdit();

	/** Click on the "share" button */
	protected abstract void onShare();

	/** Click on the "unshare" button */
	protected abstract void onUnshare();

	/** Click on the "substitute" button */
	protected abstract void onSubstitute();

	/** Update the enabled/disabled state of the buttons */
	protected abstract void updateButtons();

	/*
	 * Required static dataType specifications for tree model
	 */
	static class Node {
		/**
		 * Must be one of the four root nodes and must match the fData list that holds this node;
		 * shareUnshareElement updates both together.
		 */
		RootNode parent;
		String name;
		IProject project;
	}
}
